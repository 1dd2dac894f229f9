/*
 * Checks how TroubleReport.body lays out a report for each scene, and how StallProbe's watchdog
 * judges a stall against Robolectric's shadow clock. The probe runs between begin and end, and
 * touch counts as progress.
 */
package com.jaldanor.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jaldanor.app.TroubleReport.Scene
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun generalFeedbackCarriesNoRunEvidenceAndTheWatchdogFreezesAStall() {
        val args = arrayOf("错误码: SD-H40-C2", "包版本: 1.0.0", "\"main\" RUNNABLE", "摘要", "取证")
        // The padded message shows up trimmed in the head.
        fun body(scene: Scene) = TroubleReport.body(scene, args[0], listOf("功能建议"), " 想加贴纸 ", args[1], args[2], args[3], args[4])
        val head = "用户勾选: 功能建议\n用户留言: 想加贴纸\n\n包版本: 1.0.0\n"
        // A general report leaves out the error code, summary, stack and evidence.
        assertEquals("JaldaNor 反馈（意见反馈）\n$head", body(Scene.GENERAL))
        assertEquals("错误码: SD-H40-C2\nJaldaNor 反馈（生成失败）\n$head\n===== 认人摘要 =====\n摘要\n===== 线程栈 =====\n\"main\" RUNNABLE\n\n取证",
            body(Scene.FAILED))

        StallProbe.begin()
        try {
            // The clock is set 1 s short of the abort limit, and touch restarts the count from
            // there.
            ShadowSystemClock.advanceBy(Duration.ofMillis(StallProbe.ABORT_MS - 1_000))
            StallProbe.touch() // progress keeps the run alive
            // The clock is now 1 s past the first deadline but only 2 s after the touch. The real
            // sleep gives the watchdog thread time to check.
            ShadowSystemClock.advanceBy(Duration.ofMillis(2_000))
            Thread.sleep(1_500)
            assertFalse(StallProbe.aborted)
            // A full limit with no progress passes after the touch, so the probe should abort.
            ShadowSystemClock.advanceBy(Duration.ofMillis(StallProbe.ABORT_MS))
            val deadline = System.currentTimeMillis() + 5_000
            // The abort happens on another thread, so the loop polls in real time for up to 5 s.
            while (!StallProbe.aborted && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(StallProbe.aborted)
            assertTrue(StallProbe.stallStack.contains("    at "))
            assertEquals("错误码: SD-H40-C0", StallProbe.errorCode(40))
            assertTrue("结果: 卡死中止" in StallProbe.fieldsOnly(40, app))
        } finally { StallProbe.end() }
    }
}
