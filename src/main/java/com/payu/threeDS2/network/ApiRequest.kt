package com.payu.threeDS2.network

/**
 * One gateway call for NetworkRequestSender: the URL, the POST body, and the query params and headers
 * of a GET. When the system property "payu.gateway.url" is set (for example http://127.0.0.1:8091), it
 * replaces the scheme and host of every URL set here.
 */
class ApiRequest {
    var url: String? = null
        set(value) {
            val gateway = System.getProperty("payu.gateway.url")
            // Only the scheme and host are replaced, and the path and query stay. An empty
            // property is ignored. The property is read when url is assigned, not when the request
            // is sent.
            field = if (value == null || gateway.isNullOrEmpty()) value else value.replace(ORIGIN, gateway)
        }
    var body: String? = null
    var queryParams: HashMap<String, String>? = null
    var headers: HashMap<String, String>? = null

    private companion object {
        val ORIGIN = Regex("^https?://[^/]+")
    }
}
