// Stand-in for androidx.sqlite.SQLiteStatement over a JDBC PreparedStatement: parameters are
// bound from 1, columns read from 0, and step() moves to the next row, running the statement on
// its first call.
package androidx.sqlite

import java.sql.PreparedStatement
import java.sql.ResultSet

class SQLiteStatement internal constructor(private val st: PreparedStatement) : AutoCloseable {
    private var started = false
    private var rows: ResultSet? = null

    fun bindText(index: Int, value: String) = st.setString(index, value)

    fun bindLong(index: Int, value: Long) = st.setLong(index, value)

    /** True while a row is there to read; false once the statement is done. */
    fun step(): Boolean {
        if (!started) {
            started = true
            rows = if (st.execute()) st.resultSet else null
        }
        return rows?.next() ?: false
    }

    fun getLong(index: Int): Long = rows!!.getLong(index + 1)

    fun getText(index: Int): String = rows!!.getString(index + 1) ?: ""

    /** Ready to run again, keeping the bound values. */
    fun reset() {
        rows?.close()
        rows = null
        started = false
    }

    override fun close() {
        rows?.close()
        st.close()
    }
}
