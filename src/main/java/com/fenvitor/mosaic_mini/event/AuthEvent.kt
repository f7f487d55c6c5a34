/*
 * Carries a connection flag, with constants naming the connected and disconnected actions.
 */
package com.fenvitor.mosaic_mini.event

class AuthEvent {
    var isConnected: Boolean = false

    companion object {
        val ACTION_CONNECTED = "action_connected"
        val ACTION_DISCONNECTED = "action_disconnected"
    }
}
