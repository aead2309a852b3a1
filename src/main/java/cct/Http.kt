/*
 * Value holders for one transport upload: the request that is sent, the response's status,
 * redirect and wait, and the backend's settings.
 */
package cct

import eventstore.ValueHolder

import java.net.URL

class HttpRequest(val url: URL, val apiKey: String?, val payload: Any?)

class HttpResponse(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)

/** [encoderHolder] holds the JsonEncoderConfig for request bodies. */
class TransportBackend(val readTimeout: Int, val encoderHolder: ValueHolder)
