package app.http

import java.io.InputStream

/**
 * An HTTP response: status, mime type (null sends none), body and its length in bytes (-1 when
 * unknown, then the body runs until the connection closes), and extra headers.
 */
class Response(val status: Status, val mimeType: String?, val data: InputStream?, val length: Long) {
    enum class Status(val code: Int, val description: String) {
        OK(200, "OK"),
        PARTIAL_CONTENT(206, "Partial Content"),
        NOT_FOUND(404, "Not Found"),
        RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable")
    }

    val headers = LinkedHashMap<String, String>()

    fun addHeader(name: String, value: String) {
        headers[name] = value
    }
}
