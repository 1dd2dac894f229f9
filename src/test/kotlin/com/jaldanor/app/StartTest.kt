package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as a user meets it: MainActivity on a fresh install. Also the README's start command
 * (`mvn -q test -Dtest=StartTest`): it writes what shows to target/start-*.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallShowsTheNoticeThenHome() {
        rule.onNodeWithText("温馨提示").assertExists()
        show("start-notice")
        rule.onNodeWithText("同意并继续").performClick()
        rule.onNodeWithText("＋ 导入视频").assertExists()
        show("start-home")
        // the next start reads the stored choice: home at once
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("＋ 导入视频").assertExists()
        rule.onNodeWithText("温馨提示").assertDoesNotExist()
    }

    private fun show(name: String) {
        rule.waitForIdle()
        // each window's own root view, dialog windows included (captureToImage draws a dialog's window blank here)
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, node ->
            val view = (node.root as ViewRootForTest).view.rootView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(bmp)) }
            File("target/$name-$i.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("[$name] " + texts.joinToString(" | "))
    }
}

/**
 * Past the beta's cutoff the app shows only the expiry page; its button and Back leave. The check stays as
 * it is: the app's classes are instrumented so that their clock is Robolectric's, which the test moves on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jaldanor.app"])
class BetaExpiredStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launchAtCutoff(): ActivityScenario<MainActivity> {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        SystemClock.setCurrentTimeMillis(ctx.getString(R.string.beta_expiry_ms).toLong())
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun pastTheCutoffOnlyTheExpiryPageShowsAndItsButtonOrBackLeaves() {
        launchAtCutoff().use { s ->
            rule.onNodeWithText("内测已结束").assertExists()
            rule.onNodeWithText("温馨提示").assertDoesNotExist()
            rule.onNodeWithText("退出").performClick()
            s.onActivity { assertTrue(it.isFinishing) }
        }
        launchAtCutoff().use { s ->
            Espresso.pressBackUnconditionally()
            s.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
