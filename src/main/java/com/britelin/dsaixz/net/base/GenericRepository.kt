/*
 * Runs a stored LoginApi call through BaseRepository's makeApiCall and delivers the typed outcome
 * to a callback.
 */
package com.britelin.dsaixz.net.base

import service.LoginApi

class GenericRepository(private val apiCall: suspend (LoginApi) -> BaseResponse<*>) :
    BaseRepository() {

    // 统一的网络请求方法
    fun <T> executeApiCall(onResult: (Result<T?>) -> Unit) {
        // store comes from BaseRepository; the cast to BaseResponse<T> is erased, so T follows the
        // caller's type argument.
        makeApiCall(
            call = { apiCall(store) as BaseResponse<T> },
            onResult = onResult
        )
    }
}
