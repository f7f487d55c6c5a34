/*
 * Holds a progress value, a rate, and source and target paths for one operation; the constructor
 * fills in the progress and both paths, while action and rate are set afterwards.
 */
package com.fenvitor.mosaic_mini.event

/**
 * 描述: 处理事件
 */
class ProgressEvent(p: Int, orgP: String, tarP: String) {

    /** 动作 */
    var action: String? = null

    /** 处理进度 */
    var process: Int = 0

    /** 速度 */
    var rate: Int = 0

    /** 原始路径 */
    var orgPath: String? = null

    /** 目标路径 */
    var targetPath: String? = null

    /**
     * Copies the constructor arguments into the mutable fields; rate is not among them and stays 0
     * until assigned.
     */
    init {
        process = p
        orgPath = orgP
        targetPath = tarP
    }

    override fun toString(): String {
        return "ProgressEvent(action=$action, process=$process, rate=$rate, orgPath=$orgPath, targetPath=$targetPath)"
    }
}
