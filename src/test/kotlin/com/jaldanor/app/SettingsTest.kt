/*
 * One long test walks MainActivity screen by screen, and each step starts from the screen the
 * previous one left. Robolectric shadows play the outside world. The package manager gets
 * resolvers, the activity queue is read for started intents, and content-resolver streams stand in
 * for picked files. The connectivity manager is switched offline, and the clipboard and
 * AppState.toastMsg are read back after copy actions.
 */
package com.jaldanor.app

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * From the app's start (MainActivity, the commerce stand-in answering): the version offer's download, the
 * crown's membership panel (exchange, purchase guide), then the gear's settings pages one after another.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    /**
     * This is created during construction, before the rule launches MainActivity for the test, so
     * the app finds it at start.
     */
    private val store = CommerceStandIn.store()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Registers a handler in another package, so the package manager resolves the intent to it.
     */
    private fun answer(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Handler" } },
    )
    /**
     * Waits up to 20 s for text that appears asynchronously, matched as a substring.
     */
    private fun shows(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Robolectric removes the intent from its started-activity queue as it reads it. Each call
     * therefore sees the next start, given as action and data string.
     */
    private fun opened() = shadowOf(app).nextStartedActivity.let { it.action to it.dataString }
    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    @Test fun versionDownloadThenMembershipThenEachSettingsPage() {
        // Answering the version offer with its download button starts a view intent for the
        // offered package.
        rule.enterHome("前往下载")
        assertEquals(Intent.ACTION_VIEW to "https://download.example.com/jaldanor/JaldaNor-1.1.0.apk", opened()) // stubs/version.json

        // membership: a malformed code, then a well-formed one the stand-in cannot activate; the purchase guide
        rule.onNodeWithContentDescription("会员入口").performClick()
        // The two prices are separated by an ideographic space (U+3000), not an ASCII one.
        rule.onNodeWithText("首发优惠价 ¥38\u3000原价 ¥58").assertExists() // the offer shows while locked
        rule.onNodeWithText("兑换授权码").performScrollTo().performClick()
        val field = rule.onNode(hasSetTextAction())
        // This code fails the format check before any activation is tried.
        field.performTextInput("ABCD-1234")
        rule.onNodeWithText("兑换并解锁").performScrollTo().performClick()
        rule.onNodeWithText("授权码格式不正确，请核对后重试").assertExists()
        // This 16-letter code passes the format check, so the flow reaches activation, which
        // reports that it is not ready.
        field.performTextClearance(); field.performTextInput("abcdefghjkmnpqrs")
        rule.onNodeWithText("兑换并解锁").performScrollTo().performClick()
        shows("激活服务暂未就绪，请稍后重试")
        rule.onNodeWithText("重新兑换").assertExists()
        // The failed activation leaves the store locked.
        assertFalse(store.unlocked)
        back()
        rule.onNodeWithText("如何购买授权码").performScrollTo().performClick()
        shows("购买步骤")
        rule.onNodeWithText("重装应用后，在同一台手机上再次兑换同一个授权码即可恢复。").assertExists()
        back()
        // offline, the guide says so when opened again
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With the default network inactive, the guide's next opening shows the offline message.
        // The network is switched back on straight afterwards so that later steps see a
        // connection.
        network.setDefaultNetworkActive(false)
        rule.onNodeWithText("如何购买授权码").performScrollTo().performClick()
        shows("网络未连接")
        network.setDefaultNetworkActive(true)
        back()
        rule.onNodeWithContentDescription("关闭").performClick()
        // Closing the panel removes its unlock text from the screen.
        rule.onNodeWithText("永久解锁").assertDoesNotExist()

        // about: the record number opens the record site
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("关于 JaldaNor").performClick()
        rule.onNodeWithText("京ICP备2026048075号-1A").performClick()
        // The record number's link starts a view intent for the record site.
        assertEquals(Intent.ACTION_VIEW to "https://beian.miit.gov.cn", opened())
        back()

        // general feedback: a mail app takes the report (Robolectric resolves the share itself, not its mailto selector)
        clearFileProviderCache()
        answer(Intent(Intent.ACTION_SEND).setType("text/plain"))
        rule.onNodeWithText("意见反馈").performClick()
        rule.onNodeWithText("功能建议").performClick()
        rule.onNodeWithText("使用问题").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("想要慢放")
        rule.onNodeWithText("发到我们的邮箱").performClick()
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream must be a content URI under the app's fileprovider authority that
        // names the report file.
        val report = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = TroubleReport.reportFile(app)
        assertEquals("com.jaldanor.app.fileprovider" to file.name, report.authority to report.lastPathSegment)
        val text = file.readText()
        // Both ticked categories and the typed message must appear in the written report.
        assertTrue(text, "用户勾选: 功能建议、使用问题" in text && "用户留言: 想要慢放" in text)

        // legal information: each document opens and scrolls to its end
        rule.onNodeWithText("法律信息").performClick() // handed over, the page closed back to the list
        for (document in LegalDocument.entries) {
            rule.onNodeWithText("《${document.title}》").performClick()
            val last = app.assets.open(document.asset).bufferedReader().use { it.readLines() }.last { it.isNotBlank() }
            // Scrolls the document's scrollable node until its last non-blank asset line is on
            // screen.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(last))
            rule.onNodeWithText(last).assertIsDisplayed()
            // The match is limited to a back button inside a dialog, so the page's own back button
            // behind it is not clicked.
            rule.onNode(hasContentDescription("返回") and hasAnyAncestor(isDialog())).performClick()
        }

        // open-source notices: the text, then the source ZIP to a picked file, then to one that can't be written
        val written = ByteArrayOutputStream()
        // The first picked URI collects the exported bytes in memory.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://picked/source.zip"), written)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.parse("content://picked/full.zip")) {
            // The second picked URI throws an IOException on the first byte, which drives the
            // export's failure message.
            object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        }
        // Taps export, takes the create-document request the activity started for a result, and
        // answers it with RESULT_OK and the chosen URI. It then waits for the outcome text.
        fun export(to: String, result: String) {
            rule.onNodeWithText("导出源码包 ZIP").performClick()
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(to)))
            shows(result)
        }
        rule.onNodeWithText("开源协议").performClick()
        shows("Apache License")
        export("content://picked/source.zip", "源码包已保存")
        // The saved bytes must equal the SOURCE_ARCHIVE asset byte for byte.
        assertArrayEquals(app.assets.open(OpenSourceNotices.SOURCE_ARCHIVE).use { it.readBytes() }, written.toByteArray())
        export("content://picked/full.zip", "导出失败")
        rule.onNodeWithText("关闭").performClick()
        back()

        // contact: copy the accounts and the WeChat id; the group entry, first without WeChat, then with it
        rule.onNodeWithText("联系我们").performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Returns the first item of the primary clip as text.
        fun copied() = clipboard.primaryClip!!.getItemAt(0).text.toString()
        rule.onNodeWithContentDescription("复制小红书账号").performClick()
        // Each copy both fills the clipboard and sets the toast text in AppState.
        assertEquals("example_user_a" to "小红书账号已复制", copied() to AppState.toastMsg)
        rule.onNodeWithContentDescription("复制抖音账号").performClick()
        assertEquals("example_user_b" to "抖音账号已复制", copied() to AppState.toastMsg)
        rule.onNodeWithText("添加售后微信").performClick()
        assertEquals(SupportContact.WECHAT_ID, copied())
        // From here, starting an intent that nothing resolves throws. With no handler for the
        // group entry yet, the app must show groupFallbackMessage.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("复制交流群入口").performClick()
        assertEquals(SupportContact.groupFallbackMessage, AppState.toastMsg)
        answer(Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")))
        // Clearing the toast lets the last assertion prove that the second tap shows none.
        AppState.toastMsg = null
        rule.onNodeWithText("复制交流群入口").performClick()
        assertEquals(Intent.ACTION_VIEW to "weixin://", opened())
        assertEquals(SupportContact.WECHAT_GROUP_ENTRY to null, copied() to AppState.toastMsg)
    }
}
