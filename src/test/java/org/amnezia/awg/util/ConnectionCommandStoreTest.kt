/*
 * Checks that ConnectionCommandStore.next records the desired state and returns a generation one
 * higher than the previous one. current and the shared preferences must then report that same
 * generation.
 */
package org.amnezia.awg.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionCommandStoreTest {
    @Test
    fun eachCommandTakesTheNextPersistedGeneration() {
        val context = RuntimeEnvironment.getApplication()
        val start = ConnectionCommandStore.next(context, true)
        assertTrue(ConnectionCommandStore.desired(context))
        val stop = ConnectionCommandStore.next(context, false)
        // For example, if start is 5, then stop is 6 and current returns 6.
        assertEquals(start + 1, stop)
        assertFalse(ConnectionCommandStore.desired(context))
        assertEquals(stop, ConnectionCommandStore.current(context))
        // The main screen reads the generation from the same preferences as a Long.
        val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        assertEquals(stop, prefs.getLong("connection_generation", 0L))
    }
}
