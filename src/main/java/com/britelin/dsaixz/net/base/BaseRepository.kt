/*
 * Base for repositories: exposes the login API and a helper that runs a suspending call on IO and
 * reports its data or exception on the main thread.
 */
package com.britelin.dsaixz.net.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient
import service.LoginApi

abstract class BaseRepository {
        val store: LoginApi = ApiClient.loginApi

        fun <T> makeApiCall(
            call: suspend () -> BaseResponse<T>,
            onResult: (Result<T?>) -> Unit
        ) {
            // A new standalone scope per call, so it is not cancelled with any caller lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = call()
                    withContext(Dispatchers.Main) {
                        onResult(Result.success(response.data))
                    }
                } catch (cause: Exception) {
                    withContext(Dispatchers.Main) {
                        onResult(Result.failure(cause))
                    }
                }
            }
        }
}
