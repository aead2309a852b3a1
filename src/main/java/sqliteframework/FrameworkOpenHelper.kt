/*
 * Adapts the platform's SQLiteOpenHelper to the OpenHelper interface and lets a callback create
 * the schema. The version is fixed at 1, so a database created here never needs onUpgrade.
 */
package sqliteframework

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import sqlitehelper.OpenHelper
import sqlitehelper.OpenHelperCallback

import java.io.File

/**
 * An SQLite database of version 1, in the no-backup directory when asked; a corrupt one is deleted
 * and made anew only when [allowDataLossOnRecovery] is set.
 */
class FrameworkOpenHelper(
    context: Context,
    name: String,
    private val callback: OpenHelperCallback,
    useNoBackupDirectory: Boolean,
    val allowDataLossOnRecovery: Boolean,
) : SQLiteOpenHelper(
    context,
    if (useNoBackupDirectory) File(context.noBackupFilesDir, name).path else name,
    null,
    1,
    { db -> if (allowDataLossOnRecovery) File(db.path).delete() else throw IllegalStateException("Database ${db.path} is corrupt") },
), OpenHelper {
    override fun onCreate(db: SQLiteDatabase) {
        // The platform calls this only for a database with no schema version yet, inside its own
        // transaction.
        callback.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
