/*
 * Holds the server's requested wait before the next upload, read from a JSON body.
 */
package logs

import org.json.JSONObject

import java.io.Reader

class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads the answer's JSON body; a missing wait is 0. */
        @JvmStatic
        fun parse(reader: Reader): LogResponse =
            LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0L))
    }
}
