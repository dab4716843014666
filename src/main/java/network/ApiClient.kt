package network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import service.LoginApi

object ApiClient {
    /** Server root, ending in "/"; the default is stubs/server/ApiServer.java on its default port. */
    @Volatile
    var baseUrl: String = "http://127.0.0.1:8866/"

    private var cached: Pair<String, LoginApi>? = null

    /** Built for the current [baseUrl], and rebuilt after it changes. */
    val loginApi: LoginApi
        @Synchronized get() {
            val url = baseUrl
            cached?.let { (builtFor, api) -> if (builtFor == url) return api }
            return Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LoginApi::class.java)
                .also { cached = url to it }
        }
}
