/*
 * Builds reply frames and AP records by hand to check MySocketRsp and APS parsing. It then sends
 * requests through MySocketUtil to the box on this machine and reads the replies. ask turns
 * MySocketUtil's Handler callback into a return value by waiting on a flag the handler sets; scan
 * joins ask with APS parsing. The request test changes the box's Wi-Fi name and access point, so
 * its finally clears box.mode and calls Host.box again.
 */
package com.fenvitor.mosaic_mini.util

import android.os.Handler
import android.os.Looper
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.model.tcp.AP
import com.fenvitor.mosaic_mini.model.tcp.APS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/**
 * The box's control protocol as the Wi-Fi and internet screens use it: the AP list, replies, and
 * the request frames (checked by what the box on this machine reads from them).
 */
@RunWith(RobolectricTestRunner::class)
class SocketProtocolTest {

    /**
     * A reply frame is a 16-byte header holding 3 in the first short, the command id in the second
     * and a length at byte 12, followed by the body. length defaults to the true size; a larger
     * value makes a frame shorter than it announces.
     */
    private fun reply(commandId: Int, body: ByteArray, length: Int = 16 + body.size): ByteArray {
        val bytes = ByteBuffer.allocate(16 + body.size)
        bytes.putShort(3).putShort(commandId.toShort()).putInt(12, length).position(16)
        return bytes.put(body).array()
    }

    /**
     * One AP record: an ssid byte count and the ssid, the mac text with no length byte, then
     * channel, security, encryption and password-length bytes, the password, and a connected flag.
     */
    private fun ap(ssid: String, mac: String, channel: Int, security: Int, encry: Int, password: String, connected: Int) =
            byteArrayOf(ssid.toByteArray().size.toByte()) + ssid.toByteArray() + mac.toByteArray() +
                    byteArrayOf(channel.toByte(), security.toByte(), encry.toByte(), password.length.toByte()) +
                    password.toByteArray() + byteArrayOf(connected.toByte())

    private fun fields(ap: AP) = listOf(ap.ssid, ap.mac, ap.channel, ap.securityMode, ap.encry, ap.password, ap.connect)

    @Test
    fun parsesAccessPointList() {
        // "Café 5G" is 8 UTF-8 bytes, and channel 149 is stored as the signed byte -107 yet parses
        // back as "149".
        val aps = APS(ap("Café 5G", "02:00:00:00:00:0a", 149, 2, 2, "home-pass", 1) +
                ap("Open", "02:00:00:00:00:0b", 1, 0, 0, "", 0)).parseFromBytes()
        assertEquals(listOf(listOf("Café 5G", "02:00:00:00:00:0a", "149", "2", "2", "home-pass", "1"),
                listOf("Open", "02:00:00:00:00:0b", "1", "0", "0", "", "0")), aps.map { fields(it) })
    }

    @Test
    fun parsesSuccessErrorAndShortReplies() {
        // The body's first two bytes are the result code 0; data is the rest: 3, 'a', 'b', 'c'.
        val ok = MySocketRsp.parseFromBytes(reply(0x8305, byteArrayOf(0, 0, 3, 97, 98, 99)))
        assertEquals(listOf(0x8305, 0), listOf(ok.head.commandId, ok.resultCode))
        assertArrayEquals(byteArrayOf(3, 97, 98, 99), ok.data)

        // Result bytes 1 and 0xFE give 0x01FE; then a two-byte message length of 3 precedes the
        // text.
        val error = MySocketRsp.parseFromBytes(reply(0x8201, byteArrayOf(1, 0xFE.toByte(), 0, 3) + "bad".toByteArray()))
        assertEquals(listOf(0x01FE, "bad"), listOf(error.resultCode, error.errorMsg))

        // Fewer bytes than a header, and fewer than the header announces.
        val short = MySocketRsp.parseFromBytes(reply(0x8303, ByteArray(0)).copyOf(6))
        // Six bytes, cut inside the header, still yield the command id and a result of 0.
        assertEquals(listOf(0x8303, 0), listOf(short.head.commandId, short.resultCode))
        // The header announces 40 bytes but only 22 arrive; data is what follows the result code.
        val cut = MySocketRsp.parseFromBytes(reply(0x8303, byteArrayOf(0, 0, 2, 1, 2, 3), 40))
        assertArrayEquals(byteArrayOf(2, 1, 2, 3), cut.data)
    }

    private fun ask(request: (Handler) -> Unit): MySocketRsp {
        var answer: Any? = null
        var done = false
        // The callback stores the message's obj, sets done, and returns true to mark the message
        // handled.
        request(Handler(Looper.getMainLooper()) { answer = it.obj; done = true; true })
        assertTrue(Host.waitFor(15) { done })
        return answer as MySocketRsp
    }

    /**
     * The first byte of getAps' data is skipped before the records are parsed.
     */
    private fun scan(app: App) = ask { MySocketUtil.getAps(app, it) }.data.let { APS(it.copyOfRange(1, it.size)).parseFromBytes() }

    @Test
    fun requestFramesCarryWhatTheBoxReads() {
        Host.box("ftp")
        val app = App.instance
        try {
            // The box answers the log-on frame (with its reply to that command).
            assertEquals(0x8a01, ask { MySocketUtil.login(app, it) }.head.commandId)
            assertEquals(0, ask { MySocketUtil.setWifiInfo(app, it, "Café Box", "pässwort-1") }.resultCode)
            val data = ask { MySocketUtil.getSsidAndPassword(app, it) }.data
            // Data holds the name's byte count, the name, the password's byte count and the
            // password: "Café Box" is 9 bytes, so the password's count sits at index 10.
            val nameLength = data[0].toInt()
            assertEquals(listOf("Café Box", "pässwort-1"), listOf(String(data, 1, nameLength),
                    String(data, 2 + nameLength, data[1 + nameLength].toInt())))

            val office = scan(app).first { it.ssid == "Office-WPA" }
            assertEquals(0, ask { MySocketUtil.setAPInfo(app, it, office, "office-pass") }.resultCode)
            // Exactly one access point now reports connect "1": Office-WPA, with the password just
            // set.
            assertEquals(listOf(listOf("Office-WPA", "office-pass")), scan(app).filter { it.connect == "1" }.map { listOf(it.ssid, it.password) })
        } finally {
            System.setProperty("box.mode", "")
            Host.box("ftp")
        }
    }
}
