/*
 * Turns values into org.json trees with per-class encoders and then writes the tree out as text.
 * Building and writing are separate: encode keeps the tree, and finish writes it, so calling
 * finish without encode writes null.
 */
package jsonencoding

import encoding.EncodingFailure

import org.json.JSONArray
import org.json.JSONObject

import java.io.Writer

/**
 * How values become JSON: an object encoder gives an object's fields, a value encoder a plain
 * value; the fallback serves any other class.
 */
class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    val fallbackEncoder: ((Any) -> Any?)?,
    val ignoreNulls: Boolean,
)

/** Encodes one value as JSON and writes it to [writer] on [finish]. */
class JsonEncoder(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val fallbackEncoder: ((Any) -> Any?)?,
    private val ignoreNulls: Boolean,
) {
    private var root: Any? = null

    fun encode(value: Any?) {
        root = toJson(value)
    }

    fun finish() {
        writer.write(root.toString())
    }

    private fun toJson(value: Any?): Any? {
        // Null becomes JSONObject.NULL, so it stays a JSON null inside arrays and objects.
        if (value == null) return JSONObject.NULL
        // Lookup uses the exact class, so a subclass does not match its parent's encoder. Object
        // encoders are tried first, then value encoders, and a value encoder's result is encoded
        // again.
        objectEncoders[value.javaClass]?.let { return toObject(it(value)) }
        valueEncoders[value.javaClass]?.let { return toJson(it(value)) }
        // Strings, numbers and booleans pass through, maps become objects, and iterables and
        // arrays become arrays. For example, listOf(1, null) gives [1,null]. Anything else goes to
        // the fallback, or throws EncodingFailure when there is no fallback.
        return when (value) {
            is String, is Number, is Boolean -> value
            is Map<*, *> -> toObject(value)
            is Iterable<*> -> JSONArray(value.map { toJson(it) })
            is Array<*> -> JSONArray(value.map { toJson(it) })
            else -> toJson(
                (fallbackEncoder ?: throw EncodingFailure("Couldn't find encoder for type " + value.javaClass.name))(value)
            )
        }
    }

    private fun toObject(fields: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, field) in fields) {
            // Keys are turned into strings. A null field is dropped only when ignoreNulls is set;
            // otherwise {a=1, b=null} gives {"a":1,"b":null} instead of {"a":1}.
            if (field != null || !ignoreNulls) json.put(key.toString(), toJson(field))
        }
        return json
    }
}
