/*
 * Acts as a one-argument function whose mode picks the work: forward a JSON web message to the
 * activity, render collection or type-projection items as text, append strings to a list, or fetch
 * a regex match group by index.
 */
package app.runtime

import android.util.Log
import com.ixrelia.androidapp.MainActivity
import kotlin.reflect.KTypeProjection
import org.json.JSONException
import org.json.JSONObject

class MessageHandler(val mode: Int, val target: Any?): Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (mode) {

            0 -> {
                val activity = target as MainActivity
                val message = p1 as String
                try {
                    val jsonObject = JSONObject(message)
                    // The whole raw message, not just the name, is passed on, and only when
                    // eventName is present and a string; bad JSON is logged and dropped.
                    if (jsonObject.has("eventName") && jsonObject.get("eventName") is String) {
                        val eventName = jsonObject.get("eventName").toString()
                        activity.dispatchEvent(eventName, message)
                    }
                } catch (e: JSONException) {
                    Log.e("vegasAppLog", "messageLiveData: " + e.message, e)
                }
            }
            1 -> {
                // A collection containing itself prints a placeholder instead of recursing.
                if (p1 === target) return "(this Collection)"
                return p1.toString()
            }
            2 -> {
                val item = p1 as String
                (target as ArrayList<String>).add(item)
            }
            3 -> return (p1 as KTypeProjection).toString()
            else -> {
                val intValue = p1 as Int
                return (target as MatchGroupCollection)[intValue]
            }
        }
        return Unit
    }
}
