/*
 * Wraps one service API reply: the payload of type T plus message, tip, version and request id
 * strings.
 */
package com.britelin.dsaixz.net.base

/**
 * 对service下的api 结果统一基类泛型封装，T是api返回结果的content内容部分
 */

data class BaseResponse<out T>(
    val msg: String,
    val data: T,
    val tip: String,
    val version: String,
    val request_id: String
) {


    /**
     * Prints all five fields in declaration order.
     */
    override fun toString(): String {
        return "BaseResponse(msg=$msg, data=$data, tip=$tip, version=$version, request_id=$request_id)"
    }


}
