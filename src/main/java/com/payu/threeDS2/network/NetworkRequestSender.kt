/*
 * Sends one HTTP request per sendRequest call through OkHttp and reports the result to an
 * ApiResponseListener on the Android main thread. sendRequest checks its input, builds either a
 * form-encoded POST or a query-string GET, stores the call and enqueues it.
 * ResponseCallbackHandler then reads the body on OkHttp's thread and posts the outcome to the main
 * looper, using isJsonResponse to choose between success and error.
 */
package com.payu.threeDS2.network

import android.os.Handler
import android.os.Looper
import com.payu.threeDS2.interfaces.listeners.ApiResponseListener
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class NetworkRequestSender {

    /**
     * Holds the call most recently enqueued by sendRequest; each new request replaces it.
     */
    private var call: Call? = null

    fun sendRequest(
        httpMethod: HttpMethod,
        payUNetworkData: ApiRequest,
        payUAsyncTaskResponse: ApiResponseListener
    ) {
        // A POST with a null or empty body is rejected with code 1 before any client is built, so
        // nothing reaches the network.
        if (httpMethod == HttpMethod.Post) {
            if (payUNetworkData.body.isNullOrEmpty()) {
                payUAsyncTaskResponse.onError(1, "Request body missing")
                return
            }
        }
        val endPoint = payUNetworkData.url
        if (endPoint.isNullOrEmpty()) {
            payUAsyncTaskResponse.onError(1, "API endpoint path missing")
            return
        }

        // A new client with 10-second connect, write and read timeouts is built for every request;
        // a timeout is reported through onFailure.
        val networkClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()


        val mediaType = "application/x-www-form-urlencoded".toMediaType()
        val request = Request.Builder().apply {
            addHeader("accept", "application/json")
            if (httpMethod == HttpMethod.Post) {
                post(payUNetworkData.body!!.toRequestBody(mediaType))
                url(endPoint)
            } else {
                var queryString = ""
                // Each pair is appended as key=value& and the trailing & is then dropped, e.g.
                // {a=1, b=2} gives a=1&b=2 and the URL endpoint?a=1&b=2; keys and values are used
                // exactly as given.
                payUNetworkData.queryParams?.forEach { (key, value) -> queryString += "$key=$value&" }
                queryString = queryString.dropLast(1)
                url("$endPoint?$queryString")
            }

            // Caller headers are added after the default accept header.
            payUNetworkData.headers?.forEach { (key, value) ->
                addHeader(key, value)
            }
        }.build()
        val call = networkClient.newCall(request)
        this.call = call
        call.enqueue(ResponseCallbackHandler(payUAsyncTaskResponse, this))
    }

    /**
     * Any parse failure is caught and yields false, including a null response that makes the !!
     * throw, so only text that parses as a JSON object counts.
     */
    private fun isJsonResponse(response: String?): Boolean {
        return try {
            JSONObject(response!!)
            true
        } catch (jsonException: Exception) {
            false
        }
    }

    internal class ResponseCallbackHandler(
        private val payUAsyncTaskResponse: ApiResponseListener,
        private val requestSender: NetworkRequestSender
    ) : Callback {
        /**
         * Every transport failure becomes the same code 1 message, delivered on the main thread.
         */
        override fun onFailure(call: Call, e: IOException) {
            Handler(Looper.getMainLooper()).post {
                payUAsyncTaskResponse.onError(1, "Something went wrong, please try again")
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // The body is read here on OkHttp's worker thread because string() does I/O; only the
            // finished string is handed to the main thread.
            val res = response.body?.string()
            Handler(Looper.getMainLooper()).post {
                // Order matters: 504 is tested before the general >= 500 check so it keeps its own
                // code, and below 500 a body that is not a JSON object is still reported as error
                // 500.
                if (response.code == 504)
                    payUAsyncTaskResponse.onError(504, "Gateway timeout.")
                else if (response.code >= 500)
                    payUAsyncTaskResponse.onError(500, "Something went wrong, please try again")
                else if (requestSender.isJsonResponse(res)) {
                    payUAsyncTaskResponse.onSuccess(if (res.isNullOrEmpty()) "" else res)
                } else
                    payUAsyncTaskResponse.onError(500, "Something went wrong, please try again")
            }
        }
    }
}
