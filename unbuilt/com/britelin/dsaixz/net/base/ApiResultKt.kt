/*
 * Extension helpers for reading success data from an ApiResult.
 */
package com.britelin.dsaixz.net.base

/**
 * 当ApiResult为[ApiResult.Success]并且携带的数据为空的时候返回false
 */
fun ApiResult<*>.hasData(): Boolean {
    // Loading and Error both give false.
    return this is ApiResult.Success<*> && data != null
}

/**
 * 获取当前请求的结果，当请求失败或者返回空的时候，返回给定的默认值
 */
fun <T> ApiResult<T>.getOrDefault(defaultValue: T): T {
    // Also falls back on a null payload, e.g. Success(null).getOrDefault(5) returns 5.
    return (this as? ApiResult.Success<T>)?.data ?: defaultValue
}
