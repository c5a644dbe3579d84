// Stand-in for androidx.sqlite (the bundled driver's AAR is not served here): a connection that
// hands on to org.xerial:sqlite-jdbc, with only the members that SongLibrary calls.
package androidx.sqlite

import java.sql.Connection

class SQLiteConnection internal constructor(private val jdbc: Connection) : AutoCloseable {
    fun prepare(sql: String): SQLiteStatement = SQLiteStatement(jdbc.prepareStatement(sql))

    override fun close() = jdbc.close()
}

/** Runs one statement, discarding any rows it returns. */
fun SQLiteConnection.execSQL(sql: String) {
    prepare(sql).use { it.step() }
}
