// Stand-in for androidx.sqlite.driver.bundled.BundledSQLiteDriver: opens the database file
// through org.xerial:sqlite-jdbc, which bundles an SQLite with FTS5.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import java.util.Properties
import org.sqlite.JDBC

class BundledSQLiteDriver {
    fun open(fileName: String): SQLiteConnection =
        SQLiteConnection(JDBC().connect("jdbc:sqlite:$fileName", Properties()))
}
