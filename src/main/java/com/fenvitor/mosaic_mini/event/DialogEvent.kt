/*
 * Holds an action string for a dialog, with constants naming the show and hide actions.
 */
package com.fenvitor.mosaic_mini.event

/**
 * 描述: 对话框事件
 */
class DialogEvent {

    /** 动作 */
    var action: String? = null

    companion object {
        /** 显示 */
        val ACTION_SHOW: String = "action_show"

        /** 隐藏 */
        val ACTION_HIDE: String = "action_hide"
    }

}
