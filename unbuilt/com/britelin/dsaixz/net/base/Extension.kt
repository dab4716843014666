/*
 * Turns a suspending call that returns BaseJson into an ApiResult, either as a flow or as one
 * value. Header status 0 means success, and its Content becomes the data. Any other status becomes
 * an Error carrying the header message and code, and thrown exceptions are mapped by
 * ApiException.handleException.
 */
package com.britelin.dsaixz.net.base

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

fun <T> requestAsFlow(block: suspend () -> BaseJson<T>): Flow<ApiResult<T>> = flow {
    // Loading is emitted before block runs, so collectors see it first.
    emit(ApiResult.Loading)
    val json = block()
    if (json.Header.status == 0) {
        emit(ApiResult.Success(json.Content))
    } else {
        emit(ApiResult.Error(ApiException(Throwable(json.Header.msg), json.Header.status)))
    }
}.catch {
    // Catches exceptions from upstream, including block(), and emits one Error after Loading.
    val apiException = ApiException.handleException(it)
    emit(ApiResult.Error(apiException))
}

suspend fun <T> requestAsResult(block: suspend () -> BaseJson<T>): ApiResult<T> = try {
    val json = block()
    if (json.Header.status == 0) {
        ApiResult.Success(json.Content)
    } else {
        ApiResult.Error(ApiException(Throwable(json.Header.msg), json.Header.status))
    }
} catch (t: Exception) {
    // Only Exception subclasses are caught here; other Throwables propagate to the caller.
    val apiException = ApiException.handleException(t)
    ApiResult.Error(apiException)
}
