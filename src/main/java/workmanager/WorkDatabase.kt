/*
 * Keeps work specs and their dependency edges in a SQLite file named work.db, whose two tables are
 * created by the configuration's callback. WorkDatabase builds the helper and hands itself to the
 * two DAOs, which call db() again for every query or statement. Transactions use the usual begin,
 * mark-successful and end calls, each made on whatever db() returns.
 */
package workmanager

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import app.tasks.DispatchHandler
import core.WorkState

import sqlitehelper.OpenHelperConfiguration

/** Work specs with their states, and which work depends on which. */
class WorkDatabase(context: Context) {
    private val helper = DispatchHandler(0, context).createOpenHelper(
        OpenHelperConfiguration("work.db") { db ->
            db.execSQL("CREATE TABLE WorkSpec (id TEXT PRIMARY KEY, state INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE Dependency (work_spec_id TEXT NOT NULL, prerequisite_id TEXT NOT NULL)")
        }
    )
    val workSpecDao = WorkSpecDao(this)
    val dependencyDao = DependencyDao(this)

    /**
     * Every DAO goes through this call, so they all read and write through the one helper built
     * above.
     */
    fun db(): SQLiteDatabase = helper.getWritableDatabase()

    /** Opens the database before a transaction. */
    fun open() {
        db()
    }

    fun beginTransaction() = db().beginTransaction()

    fun setTransactionSuccessful() = db().setTransactionSuccessful()

    fun endTransaction() = db().endTransaction()
}

class WorkSpecDao(val database: WorkDatabase) {
    val setCancelledStatement = CancelStatement(database)

    fun getState(id: String): WorkState? =
        database.db().rawQuery("SELECT state FROM WorkSpec WHERE id=?", arrayOf(id)).use {
            // State is stored as the WorkState ordinal, so reordering the enum entries would
            // change what stored rows mean; an unknown id gives null rather than throwing.
            if (it.moveToFirst()) WorkState.entries[it.getInt(0)] else null
        }
}

/** The statement that marks the work bound as argument 1 cancelled. */
class CancelStatement(private val database: WorkDatabase) {
    fun acquire(): SQLiteStatement {
        // Parameter 2 is the state and parameter 1 the id; the state is bound here, so a caller
        // binds only the id to 1 before executing.
        val statement = database.db().compileStatement("UPDATE WorkSpec SET state=?2 WHERE id=?1")
        statement.bindLong(2, WorkState.CANCELLED.ordinal.toLong())
        return statement
    }

    /**
     * Closing the statement means each acquire compiles a fresh one, and every acquire needs its
     * own release.
     */
    fun release(statement: SQLiteStatement) {
        statement.close()
    }
}

class DependencyDao(val database: WorkDatabase) {
    fun getDependentIds(id: String): List<String> =
        database.db().rawQuery("SELECT work_spec_id FROM Dependency WHERE prerequisite_id=?", arrayOf(id)).use {
            val ids = ArrayList<String>()
            // Collects each work spec that names this id as its prerequisite; an id with no
            // dependents gives an empty list.
            while (it.moveToNext()) ids.add(it.getString(0))
            ids
        }
}
