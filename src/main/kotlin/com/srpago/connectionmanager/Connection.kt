/*
 * Sends JSON HTTP requests with HttpURLConnection and hands back Gson-parsed results.
 * makeConnection runs each request on one background thread shared by every Connection, and builds
 * the outcome there as a closure. It then posts that closure to the main thread. A 2xx body is
 * parsed into the caller's class. Any other status becomes a ConnectionError with that status and
 * the body's "message" field, or the raw body. A thrown exception becomes code 0.
 */
package com.srpago.connectionmanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * POST is the only method that writes a body.
 */
enum class ConnectionMethod { GET, POST }

class ConnectionRequest(val endPoint: String, val method: ConnectionMethod, val body: Any?) {
    /** Connect and read timeout, in milliseconds. */
    var timeout: Int = 30000
    /**
     * Replaced as a whole by each assignment; each pair is sent as a request property.
     */
    var headers: Map<String, String> = emptyMap()
}

/**
 * code is the HTTP status, or 0 when no response arrived; reason may be null.
 */
class ConnectionError(val code: Int, val reason: String?)

interface ConnectionListener {
    fun <R : Serializable> onSuccessResponse(response: R)
}

interface ConnectionErrorListener {
    fun onErrorResponse(connectionError: ConnectionError)
}

/**
 * Sends requests to [baseUrl], or to the app's manifest meta-data "sr_pago_api_url" when it is set.
 * The calls run in order on one background thread; the listeners are called on the main thread.
 */
class Connection(context: Context, baseUrl: String) {
    /**
     * The meta-data lookup is null-safe, so an app without meta-data keeps the given URL.
     */
    private val baseUrl: String = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("sr_pago_api_url") ?: baseUrl

    fun <R : Serializable> makeConnection(
        request: ConnectionRequest,
        responseClass: Class<R>,
        listener: ConnectionListener,
        errorListener: ConnectionErrorListener
    ) {
        executor.execute {
            // The outcome is built here as a closure and posted to the main thread at the end, so
            // neither listener runs on the background thread.
            val answer: () -> Unit = try {
                val connection = URL(baseUrl + request.endPoint).openConnection() as HttpURLConnection
                connection.requestMethod = request.method.name
                connection.connectTimeout = request.timeout
                connection.readTimeout = request.timeout
                request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (request.method == ConnectionMethod.POST) {
                    connection.doOutput = true
                    // The body goes through Gson; a null body becomes the text null.
                    connection.outputStream.use { it.write(gson.toJson(request.body).toByteArray()) }
                }
                // Reading responseCode sends the request and blocks this thread up to the
                // timeouts.
                val status = connection.responseCode
                val ok = status in 200..299
                // An error status without a body gives a null errorStream, so text falls back to
                // "".
                val text = (if (ok) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (ok) {
                    // The semicolon ends this statement, so the next line's braces form the
                    // closure returned by this branch instead of a trailing lambda passed to
                    // fromJson.
                    val response = gson.fromJson(text, responseClass);
                    { listener.onSuccessResponse(response) }
                } else {
                    // Example: a body of {"message":"declined"} gives reason "declined". A
                    // non-JSON body, or JSON without "message", makes the lookup throw, and the
                    // whole body is used as the reason.
                    val message = runCatching { JsonParser.parseString(text).asJsonObject.get("message").asString }
                        .getOrDefault(text);
                    { errorListener.onErrorResponse(ConnectionError(status, message)) }
                }
            } catch (e: Exception) {
                { errorListener.onErrorResponse(ConnectionError(0, e.message)) }
            }
            // A new Handler on the main looper per request; the listeners run on the main thread
            // in the order the requests finished.
            Handler(Looper.getMainLooper()).post(answer)
        }
    }

    /**
     * Shared by every Connection, so all requests queue on the same thread.
     */
    private companion object {
        val gson = Gson()
        /**
         * One thread runs requests one at a time in submission order; a request that waits out its
         * 30000 ms timeouts delays all later ones.
         */
        val executor = Executors.newSingleThreadExecutor()
    }
}
