/*
 * Wraps a private preferences file named mosaic_mini holding the server address, credentials,
 * device type, sort flag, player flag and guide flag. Each getter falls back to a default when its
 * key is absent: Constant values for address, credentials and device type, false for the player
 * flag, 0 for sort and true for the guide. Each setter writes one key with commit, which finishes
 * the write before returning.
 */
package com.fenvitor.mosaic_mini.util

import android.content.Context
import android.content.SharedPreferences

import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Constant

class SPUtils {
    private val SP_NAME = "mosaic_mini"
    /**
     * Nullable in type but set by both constructors, so the accessors below unwrap it with !!.
     */
    var sp: SharedPreferences? = null
        private set

    /**
     * Reads through the application instance so callers need no context.
     */
    constructor() {
        sp = App.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    constructor(context: Context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    fun getServerIP(): String {
        return sp!!.getString(KEY_SERVER_IP, Constant.DEFAULT_IP)
    }

    fun setServerIP(address: String) {
        // commit writes to disk on the calling thread, so calling it from the UI thread blocks
        // until the write is done.
        sp!!.edit().putString(KEY_SERVER_IP, address).commit()
    }

    fun getUserName(): String {
        return sp!!.getString(KEY_SERVER_USERNAME, Constant.DEFAULT_USERNAME)
    }

    fun getPassWord(): String {
        return sp!!.getString(KEY_SERVER_PASSWORD, Constant.DEFAULT_PASSWORD)
    }

    fun isDefaultPlayer(): Boolean {
        return sp!!.getBoolean(KEY_PLAYER, false)
    }

    fun getDeviceType(): Int {
        return sp!!.getInt(KEY_DEVICE_TYPE, Constant.DEVICE_TYPE_UNKNOWN)
    }

    fun setDeviceType(type: Int) {
        sp!!.edit().putInt(KEY_DEVICE_TYPE, type).commit()
    }

    fun getSort(): Int {
        return sp!!.getInt(KEY_SORT, 0)
    }

    fun setSort(flag: Int) {
        sp!!.edit().putInt(KEY_SORT, flag).commit()
    }

    /**
     * Returns true until setGuide has stored false, after which it stays false.
     */
    fun needGuide(): Boolean {
        return sp!!.getBoolean(KEY_GUIDE, true)
    }

    fun setGuide() {
        sp!!.edit().putBoolean(KEY_GUIDE, false).commit()
    }

    companion object {
        val KEY_SERVER_IP = "server_ip"
        val KEY_SERVER_USERNAME = "server_username"
        val KEY_SERVER_PASSWORD = "server_password"
        val KEY_PLAYER = "player"
        val KEY_HIDDEN = "hidden"
        val KEY_SORT = "sort"  //排序标志
        val KEY_GUIDE = "guide"
        val KEY_DEVICE_TYPE = "device_type"
    }
}
