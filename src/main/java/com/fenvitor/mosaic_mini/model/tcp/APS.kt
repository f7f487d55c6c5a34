/*
 * Splits a packed byte buffer of access-point records into AP objects, one record at a time.
 * parseFromBytes calls parseAPFromBytes until the buffer is empty. Each call reads one record from
 * the front and replaces apsBytes with the bytes after it, so the instance is used up and a second
 * parseFromBytes returns an empty list.
 */
package com.fenvitor.mosaic_mini.model.tcp

import kotlin.experimental.and

/**
 * 解析特定数据格式的AP
 * 如果带有GBK编码，可能存在编码问题
 */
class APS (private var apsBytes: ByteArray) {

    private val byteMask: Byte = 0x00FF.toByte()    //&运算的时候用的字节掩码
    /**
     * 将APS数据转换成AP的List
     * @return List<AP>
     */
    fun parseFromBytes():List<AP> {
        val aps: MutableList<AP> = mutableListOf()
        // Stops once a record's connect byte is the last byte left; a truncated record throws
        // ArrayIndexOutOfBoundsException instead.
        while (apsBytes.isNotEmpty()) {
            aps.add(parseAPFromBytes(apsBytes))
        }
        return aps
    }

    /**
     * 将某一段AP数据转换成AP
     * 并将解析了一段之后的剩余的AP数据保存回apsBytes
     * @return AP 数组里的AP获取
     */
    private fun parseAPFromBytes(bytes: ByteArray):AP {
        print("当前待处理剩余数组：")
        for (b in bytes) {
            print("$b,")
        }
        println("")
        //TODO int bytes[0] TO UBytes[0]

        //获得ssid长度
        val index_lenSSID:Int = 0   //ssid长度的位号
        val lengthSSID:Byte = bytes[index_lenSSID].and(byteMask)                       //从array里获得ssid的长度
        val bytes_ssid:ByteArray = ByteArray(lengthSSID.toInt())
        println("ssidLen=${bytes_ssid.size}")
        //获得ssid字符
        for (i_ssid:Int in bytes_ssid.indices) {
            bytes_ssid[i_ssid] = bytes[index_lenSSID + i_ssid + 1]
        }
        //获得mac地址
        val length_bytes_mac = 17
        // Each record holds an SSID length byte, the SSID, 17 MAC text bytes, then channel,
        // security mode, encryption, password length, password and connect. With an SSID length of
        // 4, the MAC starts at 5 and the channel sits at 22.
        val index_mac_s = index_lenSSID + lengthSSID + 1
        val mac = ByteArray(length_bytes_mac)
        for (i_mac: Int in mac.indices) {
            mac[i_mac] = bytes[i_mac + index_mac_s]
        }
        //获得channel 和 security
        val index_channel:Int = index_mac_s + length_bytes_mac
        val index_securityMode:Int = index_channel + 1
        val index_encry:Int = index_securityMode + 1
        //转换字节数组 为 字符串
        val ssid = String(bytes_ssid, Charsets.UTF_8)
        val mac_ptr = String(mac, Charsets.UTF_8)
        //获得单个字节
        val channel:Byte = bytes[index_channel]
        val securityMode:Byte = bytes[index_securityMode].and(byteMask)
        val encry:Byte = bytes[index_encry].and(byteMask)
        //创建AP对象，还有后续的处理！
        val ap = AP()
        ap.ssid = ssid
        ap.mac = mac_ptr
        // Masking makes the channel unsigned, so byte -1 becomes "255".
        ap.channel = (channel.toInt() and 0xFF).toString()
        ap.securityMode = securityMode.toString()
        ap.encry = encry.toString()
        //处理密码
        val index_password = index_encry + 2
        val index_lenPassword = index_encry + 1
        val password: ByteArray = ByteArray(bytes[index_lenPassword].and(byteMask).toInt())

        println("pwdLen=${password.size}")
        println("index_password_s=$index_password")

        for (i_password: Int in password.indices) {
            password[i_password] = bytes[i_password + index_password]
        }
        val index_bConnect = index_password + password.size

        ap.password = String(password, Charsets.UTF_8)
        ap.connect = (bytes[index_bConnect].and(byteMask)).toString()

        //截取剩余的字节数组！
        val arr_ptr: ByteArray = ByteArray(apsBytes.size - index_bConnect - 1)

        for (i in arr_ptr.indices) {
            arr_ptr[i] = apsBytes[i + index_bConnect + 1]
        }
        apsBytes = arr_ptr
        println("本次递归获得：$ap")
        return ap
    }
}
