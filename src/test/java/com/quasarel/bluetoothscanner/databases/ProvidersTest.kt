/*
 * Robolectric tests of two content providers through the app's ContentResolver. One provider holds
 * seen devices and the other holds scan records. Each test inserts rows, reads them back with
 * column, and checks the ordering, single-row URIs, updates and deletes. The last test checks that
 * unmatched URIs, and inserts on a row URI, throw IllegalArgumentException.
 */
package com.quasarel.bluetoothscanner.databases

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val seen = MyContentProvider.getContentUri()
    private val scans = ScanDatabaseContentProvider.getContentUri()

    /**
     * Every value is put as a String, so timestamps are passed as text too.
     */
    private fun values(vararg pairs: Pair<String, String>) = ContentValues().apply { pairs.forEach { put(it.first, it.second) } }

    /** The column read from every row the query returns, in order. */
    private fun column(uri: Uri, column: String, selection: String? = null, args: Array<String>? = null) =
        resolver.query(uri, null, selection, args, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(column)) else null }.toList()
        }

    @Test
    fun seenDevicesAreQueriedInsertedUpdatedAndDeletedByUri() {
        // toString().toLong() succeeds only if the returned URI is just the new row's number.
        val first = resolver.insert(seen, values("mac" to "00:11:22:33:44:55"))!!.toString().toLong()
        val second = resolver.insert(seen, values("mac" to "00:11:22:33:44:66"))!!.toString().toLong()
        // Rows come back newest insert first: 66 before 55.
        assertEquals(listOf("00:11:22:33:44:66", "00:11:22:33:44:55"), column(seen, "mac"))
        assertEquals(listOf("00:11:22:33:44:55"), column(ContentUris.withAppendedId(seen, first), "mac"))

        // An update through a row URI changes exactly that one row.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(seen, second), values("mac" to "AA:BB:CC:DD:EE:FF"), null, null))
        assertEquals(listOf("AA:BB:CC:DD:EE:FF"), column(seen, "mac", "mac = ?", arrayOf("AA:BB:CC:DD:EE:FF")))
        assertEquals(1, resolver.delete(seen, "mac = ?", arrayOf("00:11:22:33:44:55")))
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(seen, second), null, null))
        assertEquals(emptyList<String>(), column(seen, "mac"))
    }

    @Test
    fun scannedDevicesAreListedNewestFirstAndARowUriGivesOne() {
        resolver.insert(scans, values("KEY_TIMESTAMP" to "1000", "KEY_DEVICE_BT_ADDRESS" to "00:11:22:33:44:55"))
        val other = resolver.insert(scans, values("KEY_TIMESTAMP" to "1000", "KEY_DEVICE_BT_ADDRESS" to "00:11:22:33:44:66"))!!
        val later = resolver.insert(scans, values("KEY_TIMESTAMP" to "2000", "KEY_DEVICE_BT_ADDRESS" to "00:11:22:33:44:55"))!!
        // Listed by timestamp descending: 2000, then both 1000 rows.
        assertEquals(listOf("2000", "1000", "1000"), column(scans, "KEY_TIMESTAMP"))
        assertEquals(listOf("00:11:22:33:44:66"),
            column(ContentUris.withAppendedId(scans, other.toString().toLong()), "KEY_DEVICE_BT_ADDRESS"))

        val row = ContentUris.withAppendedId(scans, later.toString().toLong())
        assertEquals(1, resolver.update(row, values("KEY_DEVICE_NAME" to "Buds"), null, null))
        assertEquals(listOf("Buds"), column(scans, "KEY_DEVICE_NAME", "KEY_DEVICE_BT_ADDRESS = ? AND KEY_TIMESTAMP = ?",
            arrayOf("00:11:22:33:44:55", "2000")))
        // The selection matches both 1000 rows, so two are deleted.
        assertEquals(2, resolver.delete(scans, "KEY_TIMESTAMP = ?", arrayOf("1000")))
        assertEquals(listOf("2000"), column(scans, "KEY_TIMESTAMP"))
    }

    @Test
    fun unknownUrisAreRefused() {
        // Extra path segments match neither the table nor the row pattern.
        val other = Uri.withAppendedPath(seen, "x/y")
        assertThrows(IllegalArgumentException::class.java) { resolver.query(other, null, null, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.update(other, values("mac" to "m"), null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(other, null, null) }
        // Rows are added to the table, never to a row URI.
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(ContentUris.withAppendedId(scans, 1), values("KEY_TIMESTAMP" to "1")) }
    }
}
