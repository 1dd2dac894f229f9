package com.jaldanor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The works library's rules; home's jobs run from the app's start in AppFlowTest.
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun renameTrimsAndRefusesAndListSkipsFolderWithoutMeta() {
        File(WorksStore.dir(ctx, "a").apply { mkdirs() }, WorksStore.META).writeText(JSONObject().put("createdAt", 1L).toString())
        WorksStore.dir(ctx, "half").mkdirs()
        assertEquals(listOf("a"), WorksStore.list(ctx).map { it.id })
        // 30 graphemes of two code points each fit; a 31st does not; a blank name clears the name
        assertTrue(WorksStore.rename(ctx, "a", " ${"👍🏽".repeat(30)} "))
        assertEquals("👍🏽".repeat(30), WorksStore.list(ctx).single().customName)
        assertFalse(WorksStore.rename(ctx, "a", "👍🏽".repeat(31)))
        assertTrue(WorksStore.rename(ctx, "a", "   "))
        assertEquals(null, WorksStore.list(ctx).single().customName)
        assertFalse(WorksStore.rename(ctx, "missing", "名字"))
    }
}
