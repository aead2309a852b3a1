/*
 * A database function that, in mode 0, lists each distinct transport name in the events table as a
 * destination.
 */
package eventstore

import android.database.sqlite.SQLiteDatabase

import storage.ResultFunction
import transport.TransportDestination

/** Mode 0 loads the destinations that stored events name; other modes do nothing. */
class DeferredAction(val mode: Int) : ResultFunction {
    override fun apply(input: Any?): Any? {
        if (mode != 0) return null
        // The input must be an SQLiteDatabase. DISTINCT gives one destination per name, so two
        // rows for a and one for b give two destinations; use closes the cursor.
        return (input as SQLiteDatabase).rawQuery("SELECT DISTINCT transport_name FROM events", null).use {
            val destinations = ArrayList<TransportDestination>()
            while (it.moveToNext()) destinations.add(TransportDestination(it.getString(0)))
            destinations
        }
    }
}
