/*
 * Turns a raw server reply into a response object, also printing every byte in decimal and then
 * hex to standard output. The first 16 bytes go to the head parser, zero-padded when the reply is
 * shorter. When both the head's length_Content and the reply reach 18 bytes, bytes 16–17 hold a
 * big-endian result code. A zero code keeps bytes 18 up to the declared content length as data;
 * any other code reads a two-byte error length at 18–19 and a UTF-8 message from byte 20.
 */
package com.fenvitor.mosaic_mini.util

/**
 * socket 客户端发送请求后服务器返回的内容
 */
class MySocketRsp {

    /**
     * Assigned only by parseFromBytes; toString reads it without a check, so calling it on a bare
     * instance throws.
     */
    lateinit var head: MySocketHead

    var resultCode: Int = 0
    var errorLength: Int = 0
    var errorMsg: String? = null
    /**
     * Set only when the result code is 0 and the content runs past byte 18, which is why toString
     * checks isInitialized.
     */
    lateinit var data: ByteArray

    companion object {
        /**
         * Undoes sign extension when a signed byte becomes an Int, so 0xFF gives 255 instead of
         * -1.
         */
        private  var byteMask: Int =  0xFF
        fun parseFromBytes(bytes: ByteArray): MySocketRsp {
            for (value in bytes) {
                print("$value,")
            }
            println("")
            for (value in bytes) {
                print("${MySocketUtil.toHexString(value)},")
            }
            println("")

            val rsp = MySocketRsp()
            var head=MySocketHead.parseFromBytes(ByteArray(16) { if (it < bytes.size) bytes[it] else 0.toByte() })
            rsp.head=head

            // Capping at bytes.size keeps the data copy inside the array when the head claims more
            // than arrived.
            val contentLength = Math.min(head.length_Content, bytes.size)
            if (head.length_Content>=18 && bytes.size >= 18) {
                // Bytes 0x01, 0x02 give 1*256 + 2 = 258.
                rsp.resultCode = (bytes[16].toInt().and(byteMask)) * 256 + (bytes[17].toInt().and(byteMask))
                if (rsp.resultCode == 0) {
                    if (contentLength>18) {
                        val temp = ByteArray(contentLength - 18)
                        for (index in temp.indices) {
                            temp[index] = bytes[index + 18]
                        }
                        rsp.data = temp
                    }
                } else if (bytes.size >= 20) {
                    rsp.errorLength = (bytes[18].toInt().and(byteMask)) * 256+ (bytes[19].toInt().and(byteMask))
                    // A declared length of 50 with only 30 bytes after offset 20 copies just 30.
                    val temp = ByteArray(Math.min(rsp.errorLength, bytes.size - 20))
                    for (index in temp.indices) {
                        temp[index] = bytes[index + 20]
                    }
                    rsp.errorMsg = String(temp, Charsets.UTF_8)
                }
            }
            println("-解析得到响应-${rsp.toString()}")
            return rsp
        }
    }

    override fun toString(): String {
        return "    head:\n" +
                "      {\n" + head.toString() + "\n" +
                "      }\n" +
                "    resultCode=0x" + MySocketUtil.toHexString(resultCode,2) + "\n" +
                "    errorLength=0x" + MySocketUtil.toHexString(errorLength,2) + "\n" +
                "    errorMsg=" + errorMsg + "\n" +
                "    data=" + (if (::data.isInitialized) MySocketUtil.bytesToString(data,",") else "")
    }
}
