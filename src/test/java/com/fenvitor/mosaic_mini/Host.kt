package com.fenvitor.mosaic_mini

import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress

/**
 * The host's part that Android does on a phone: the phone's network, the services the app starts
 * and stops, the main looper turning while the app's background work runs, and the box itself.
 */
object Host {
    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** The phone joins the box's Wi-Fi: Wi-Fi is the active network, its gateway and own address are [ip]. */
    fun onBoxWifi(ip: String = Constant.DEFAULT_IP) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val address = InetAddress.getByName(ip)
        val dhcp = DhcpInfo()
        dhcp.gateway = littleEndian(address)
        dhcp.ipAddress = dhcp.gateway
        shadowOf(wifi).setDhcpInfo(dhcp)
        val info = wifi.connectionInfo ?: WifiInfo.Builder().build()
        shadowOf(info).setInetAddress(address)
        shadowOf(wifi).setConnectionInfo(info)
    }

    /** The phone is on mobile data: Wi-Fi is not the active network. */
    fun offWifi() {
        onBoxWifi()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
    }

    private fun littleEndian(address: InetAddress): Int {
        val b = address.address
        return (b[0].toInt() and 0xff) or ((b[1].toInt() and 0xff) shl 8) or
                ((b[2].toInt() and 0xff) shl 16) or ((b[3].toInt() and 0xff) shl 24)
    }

    /** Runs the services the app started and destroys the ones it stopped, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
    }

    fun service(cls: Class<*>): Service? = services[cls]?.get()

    /** Destroys every service still running, so the next test starts clean. */
    fun stopServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** Turns the main looper and runs services until [done] holds or [seconds] pass; gives done's last value. */
    fun waitFor(seconds: Int = 30, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Starts the box's servers on this machine: "smb" (SMB, FTP, HTTP, control) or "ftp" (no SMB). */
    fun box(mode: String) {
        if (System.getProperty("box.mode") == mode) return
        val process = ProcessBuilder("bash", "stubs/box/box.sh", "start", mode).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(java.io.File("target/box.log"))).start()
        check(process.waitFor() == 0) { "box.sh start $mode failed: see target/box.log" }
        System.setProperty("box.mode", mode)
    }

    val boxDir: String get() = System.getenv("BOX_DIR") ?: "/tmp/mosaic-box"
}
