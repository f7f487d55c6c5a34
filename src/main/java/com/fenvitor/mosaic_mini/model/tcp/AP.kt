/*
 * Holds one access point's fields as text, plus lookup tables for security mode and encryption in
 * which each value and its name share an index.
 */
package com.fenvitor.mosaic_mini.model.tcp

class AP {

    var ssid:           String? = null
    var mac:            String? = null
    var channel:        String? = null
    var securityMode:   String? = null
    var encry:          String? = null
    var password:       String? = null
    var connect:        String? = null

    companion object {
        /**
         * values_securityMode[i] pairs with names_securityMode[i], so "4" is SHARED; the encry
         * arrays pair the same way.
         */
        val values_securityMode = arrayOf("0", "1", "2", "3", "4")
        val names_securityMode = arrayOf("OPEN", "WPAPSK", "WAP2PSK", "WPAPSKWPA2PSK", "SHARED")
        val values_encry = arrayOf("0", "1", "2", "3")
        val names_encry = arrayOf("NONE", "TKIP", "AES", "AESTKIP")
    }

    override fun toString(): String {
        return "AP(ssid=$ssid, mac=$mac, channel=$channel, securityMode=$securityMode, encry=$encry, password=$password, connect=$connect)"
    }


}
