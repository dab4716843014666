/*
 * Models a request's state as loading, success with data, or failure with an ApiException; the
 * request helpers emit or return these values.
 */
package com.britelin.dsaixz.net.base

sealed class ApiResult<out R> {


    data class Success<out T>(val data: T) : ApiResult<T>() {
        override fun toString(): String {
            return "Success(content=$data)"
        }
    }

    data class Error(val exception: ApiException) : ApiResult<Nothing>() {
        override fun toString(): String {
            return "Error(exception=$exception)"
        }
    }

    /**
     * Loading and Error use Nothing, so covariance lets them stand for any ApiResult<T>.
     */
    object Loading : ApiResult<Nothing>()

    /**
     * Success and Error override this, so in practice it only formats Loading.
     */
    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            is Loading -> "Loading"
        }
    }
}
