/*
 * Exercises ApiCache on the app's Room database through Robolectric's application context. A
 * stored body reads back, clear empties the cache, and past 500 entries the oldest entries are
 * dropped.
 */
package com.draroren.mamairie2026.util

import androidx.test.core.app.ApplicationProvider
import com.draroren.mamairie2026.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the API cache on the real Room database. */
@RunWith(RobolectricTestRunner::class)
class ApiCacheTest {
    private val cache = ApiCache(AppDatabase.getInstance(ApplicationProvider.getApplicationContext()))

    @Test
    fun readsBackClearsAndKeepsThe500Newest() = runBlocking {
        cache.clear()
        cache.put("https://x/a", """{"data":[1]}""")
        assertEquals("""{"data":[1]}""", cache.get("https://x/a"))
        cache.clear()
        assertNull(cache.get("https://x/a"))

        // The pauses give k0 and k1 earlier times than the rest. With 502 entries, these two are
        // the ones dropped to keep 500.
        cache.put("k0", "0"); Thread.sleep(5)
        cache.put("k1", "1"); Thread.sleep(5)
        for (i in 2..501) cache.put("k$i", "$i")
        assertNull(cache.get("k0"))
        assertNull(cache.get("k1"))
        assertNotNull(cache.get("k2"))
        assertEquals("501", cache.get("k501"))
    }
}
