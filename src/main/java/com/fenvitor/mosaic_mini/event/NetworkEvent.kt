/*
 * Holds an action string for a network search, with constants naming the normal and UDP search
 * actions.
 */
package com.fenvitor.mosaic_mini.event

/**
 * 描述: 搜索网络事件
 */
class NetworkEvent {

    /** 动作 */
    var action: String? = null

    companion object {

        /** 正常情况下搜索 */
        val ACTION_NORMAL: String = "action_normal"

        /** UDP搜索 */
        val ACTION_UDP: String = "action_udp"
    }
}
