/*
 * Separates how a database is opened from who opens it: a factory turns a name and a schema
 * callback into a helper that hands out a writable database.
 */
package sqlitehelper

import android.database.sqlite.SQLiteDatabase

interface OpenHelper {
    fun getWritableDatabase(): SQLiteDatabase
}

/** Creates a new database's schema. */
fun interface OpenHelperCallback {
    fun onCreate(db: SQLiteDatabase)
}

class OpenHelperConfiguration(val name: String?, val callback: OpenHelperCallback?)

interface OpenHelperFactory {
    fun createOpenHelper(configuration: OpenHelperConfiguration): OpenHelper
}
