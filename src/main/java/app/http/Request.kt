package app.http

/**
 * One HTTP request as HttpServer read it: method, uri (path without the query) and headers, whose
 * names are lower case.
 */
class Request(val method: String, val uri: String, val headers: Map<String, String>)
