package service

import com.britelin.dsaixz.net.base.BaseResponse
import retrofit2.http.Body
import retrofit2.http.POST

/** The app's server API; every call posts a JSON body and gets the common envelope back. */
interface LoginApi {
    /** Body of [startAnswer]: content holds "msg_type" and the prompt under "text". */
    data class RequestBody(val content: Map<String, String>, val refs: String, val model: String)

    data class LoginData(val token: String?)

    /** The answer so far; the last part ends with "|--ocne_end--|". */
    data class AnswerData(val text: String)

    /** Body: deviceId. */
    @POST("api/login")
    suspend fun login(@Body body: Map<String, String>): BaseResponse<LoginData>

    /** Body: phone. Sends a login code. */
    @POST("api/verify")
    suspend fun verifyUserStatus(@Body body: Map<String, String>): BaseResponse<Any?>

    /** Body: phone, code. On success the tip is "登录成功" and data holds "token". */
    @POST("api/loginWithCode")
    suspend fun loginWithCode(@Body body: Map<String, String>): BaseResponse<Map<String, Any>>

    /** Body: type, content, name, phone. */
    @POST("api/feedback")
    suspend fun feedback(@Body body: Map<String, String>): BaseResponse<Any?>

    /** Body: phone. Sends an unbind code if the phone is bound. */
    @POST("api/checkPhone")
    suspend fun checkPhoneStatus(@Body body: Map<String, String>): BaseResponse<Any?>

    /** Body: code. msg is "success" when the phone was unbound. */
    @POST("api/unbindPhone")
    suspend fun unbindPhone(@Body body: Map<String, String>): BaseResponse<Any?>

    @POST("api/answer/start")
    suspend fun startAnswer(@Body body: RequestBody): BaseResponse<Any?>

    @POST("api/answer/fetch")
    suspend fun fetchAnswer(): BaseResponse<AnswerData>
}
