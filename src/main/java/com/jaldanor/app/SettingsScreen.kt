/*
 * Builds the settings area as Compose screens and registers them as navigation routes. The root
 * settings list and each subpage are drawn inside one shared page scaffold. That scaffold has a
 * header with a title and a back target, a weighted body that can scroll, and an optional bottom
 * bar. Rows and cards come from two small building blocks, a rounded white group and a tappable
 * row. Back navigation always pops the nav stack. Dialog and form state is held in
 * rememberSaveable fields on each screen.
 */
package com.jaldanor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * Sentences of the about text, shown in list order by AboutScreen as separate paragraphs with a
 * 14dp gap between neighbours.
 */
val AboutIntroduction = listOf(
    "JaldaNor 是一款跳舞视频剪辑工具。",
    "开发者也是一个爱跳舞的姐妹。因为受够了手搓关键帧的折腾，索性手搓了这个工具。",
    "跳舞这么快乐的事，不该被关键帧绊住。",
    "愿你毫无负担地跳舞，跳出自信，找回对身体的掌控，享受跳舞这件小事本身。"
)

/**
 * Registers the root route and four subroutes on the same NavController. Forward moves use
 * launchSingleTop, so a second tap while a subpage is already on top does not push a duplicate
 * copy of it.
 */
fun NavGraphBuilder.settingsDestinations(nav: NavController) {
    composable("settings") {
        // The root screen gets one callback per row, each mapped to a fixed route string that must
        // match a composable registration below.
        SettingsScreen(
            onBack = { nav.popBackStack() },
            onAbout = { nav.navigate("settings/about") { launchSingleTop = true } },
            onLegal = { nav.navigate("settings/legal") { launchSingleTop = true } },
            onContact = { nav.navigate("settings/contact") { launchSingleTop = true } },
            onFeedback = { nav.navigate("settings/feedback") { launchSingleTop = true } }
        )
    }
    // Subpages only need a back action, which pops the stack and returns to the root settings
    // list.
    composable("settings/about") { AboutScreen(onBack = { nav.popBackStack() }) }
    composable("settings/legal") { LegalInformationScreen(onBack = { nav.popBackStack() }) }
    composable("settings/contact") { ContactScreen(onBack = { nav.popBackStack() }) }
    composable("settings/feedback") { GeneralFeedbackScreen(onBack = { nav.popBackStack() }) }
}

/**
 * Shared page scaffold: header first, then a body that takes all remaining height, then bottomBar
 * pinned below it. The padding, scroll and arrangement parameters only affect the body Column.
 */
@Composable
private fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    padding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
    scroll: Boolean = false,
    arrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(SD.bg)
            .safeDrawingPadding()
    ) {
        // The header is at least 44dp tall. Title and back button share one Box, so the title is
        // centred across the full width rather than in the space left of the button.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The 44dp horizontal padding matches the back button's width on both sides, so long
            // titles wrap before reaching the button and the text stays centred.
            Text(
                title,
                Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 44.dp),
                color = SD.ink,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // A 44dp square tap target at the start of the header that calls onBack.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = SD.ink) }
        }
        // weight(1f) gives the body whatever height the header and bottomBar leave. imePadding
        // shrinks it while the keyboard is open, and maxHeight then reports that reduced height.
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding()
        ) {
            // In scroll mode the padding is applied inside verticalScroll, so it scrolls with the
            // content instead of staying fixed at the edges.
            val body = if (scroll) {
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(padding)
            } else {
                // Without scrolling, the Column wraps its content but is capped at the body's
                // measured height, so it never grows past the visible area.
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .padding(padding)
            }
            Column(body, verticalArrangement = arrangement, content = content)
        }
        // Drawn outside the weighted body, so it stays fixed while the body scrolls. It defaults
        // to an empty composable.
        bottomBar()
    }
}

/**
 * clip comes before background so the white fill is painted with the 13dp rounded corners.
 */
@Composable
private fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(Color.White),
        content = content
    )
}

/**
 * Has two layouts. With no subtitle, text is the 15sp primary label. With a subtitle, text becomes
 * a 12sp muted caption, and the subtitle below it is the 14sp main line. The trailing icon has no
 * description of its own, so only contentDescription, when given, adds a spoken label.
 */
@Composable
internal fun SettingsRow(
    text: String,
    subtitle: String? = null,
    contentDescription: String? = null,
    icon: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole padded row is the touch area. The 60dp minimum
    // height includes the 19dp vertical padding. A null contentDescription falls back to a no-op
    // Modifier.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .then(contentDescription?.let { Modifier.semantics { this.contentDescription = it } } ?: Modifier)
            .heightIn(min = 60.dp)
            .padding(horizontal = 17.dp, vertical = 19.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the text column take the width left after the 12dp spacer and the 17dp
        // icon, so long labels wrap instead of pushing the icon off screen.
        Column(Modifier.weight(1f)) {
            Text(
                text,
                color = if (subtitle == null) SD.ink else SD.sub,
                fontSize = if (subtitle == null) 15.sp else 12.sp,
                lineHeight = if (subtitle == null) 22.sp else 18.sp
            )
            subtitle?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = SD.ink, fontSize = 14.sp, lineHeight = 22.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Icon(icon, contentDescription = null, Modifier.size(17.dp), tint = Color(0xFFB9B8B3))
    }
}

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAbout: () -> Unit,
    onLegal: () -> Unit,
    onContact: () -> Unit,
    onFeedback: () -> Unit
) {
    // The root list: four rows in one group, each forwarding to the callback given by
    // settingsDestinations.
    SettingsPage("设置", onBack, bottomBar = {}) {
        SettingsGroup {
            SettingsRow("关于 JaldaNor") { onAbout() }
            SettingsRow("意见反馈") { onFeedback() }
            SettingsRow("法律信息") { onLegal() }
            SettingsRow("联系我们") { onContact() }
        }
    }
}

/**
 * Scrollable about page: a logo, the introduction paragraphs, then a tappable registration notice.
 * The notice passes the context and a fixed address to openCommercialLink.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    SettingsPage(
        "关于 JaldaNor",
        onBack,
        padding = PaddingValues(start = 38.dp, top = 30.dp, end = 38.dp, bottom = 12.dp),
        scroll = true,
        arrangement = Arrangement.SpaceBetween
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Image(
                painterResource(R.drawable.member_app_logo),
                contentDescription = "JaldaNor Logo",
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(72.dp)
                    .clip(RoundedCornerShape(17.dp))
            )
            Spacer(Modifier.height(30.dp))
            // A spacer is added only before items after the first, so n sentences get n − 1 gaps.
            // For example, four sentences give three gaps, 42dp in total.
            AboutIntroduction.forEachIndexed { index, sentence ->
                if (index > 0) Spacer(Modifier.height(14.dp))
                Text(
                    sentence,
                    color = Color(0xFF666666),
                    fontSize = 14.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
        Box(
            Modifier.fillMaxWidth().padding(top = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // semantics is set before clickable and gives screen readers a longer label than the
            // visible text. The inner padding and the 44dp minimum height enlarge the touch area
            // around the small 12sp text.
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .semantics {
                        contentDescription = "备案号 京ICP备2026048075号-1A，点击打开备案查询系统"
                    }
                    .clickable(role = Role.Button) {
                        openCommercialLink(context, "https://beian.miit.gov.cn")
                    }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "京ICP备2026048075号-1A",
                    color = SD.sub,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Feedback form state is kept in rememberSaveable: the picked reasons as a list and the free-text
 * note. The form gets the reasons as a set.
 */
@Composable
fun GeneralFeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var picked by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var note by rememberSaveable { mutableStateOf("") }
    SettingsPage("意见反馈", onBack) {
        FeedbackForm(
            scene = TroubleReport.Scene.GENERAL,
            picked = picked.toSet(),
            note = note,
            onToggle = { tag ->
                picked = if (tag in picked) picked - tag else picked + tag
            },
            onNoteChange = { note = it },
            onSend = {
                if (TroubleReport.send(
                        ctx = context,
                        scene = TroubleReport.Scene.GENERAL,
                        progressPct = 0,
                        it,
                        false,
                        selectedTags = picked,
                        userNote = note
                    )
                ) onBack()
            },
            large = true
        )
    }
}

/**
 * The open document is kept as its enum name string and turned back into a LegalDocument when
 * drawn. The licenses dialog has its own flag.
 */
@Composable
fun LegalInformationScreen(onBack: () -> Unit) {
    var documentName by rememberSaveable { mutableStateOf<String?>(null) }
    var licensesOpen by rememberSaveable { mutableStateOf(false) }
    SettingsPage("法律信息", onBack) {
        SettingsGroup {
            SettingsRow("《用户协议》") { documentName = LegalDocument.TERMS.name }
            SettingsRow("《隐私政策》") { documentName = LegalDocument.PRIVACY.name }
            SettingsRow("《会员服务协议》") { documentName = LegalDocument.MEMBER.name }
            SettingsRow("开源协议") { licensesOpen = true }
        }
    }
    // Both dialogs are drawn after SettingsPage so they sit above it. Dismissing a dialog resets
    // its state, which removes it on the next recomposition. valueOf only ever sees names written
    // by the rows above.
    documentName?.let { LegalDocumentsDialog(LegalDocument.valueOf(it)) { documentName = null } }
    if (licensesOpen) OpenSourceLicenseDialog { licensesOpen = false }
}

/**
 * One card for one platform: a bold header, the screenshot image, then a copy row. The image is as
 * wide as the card, and aspectRatio sets its height to width divided by the ratio.
 */
@Composable
private fun SocialContactCard(
    platform: String,
    account: String,
    image: Int,
    aspectRatio: Float,
    onCopy: () -> Unit
) {
    SettingsGroup {
        Text(
            platform,
            Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
            color = SD.ink,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Image(
            painterResource(image),
            contentDescription = "$platform SoloDancing舞蹈直拍账号截图",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio, matchHeightConstraintsFirst = false),
            contentScale = ContentScale.Fit
        )
        // The whole row is one button with a spoken label built from the platform name. The copy
        // icon is decorative.
        Row(
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "复制${platform}账号" }
                .clickable(role = Role.Button, onClick = onCopy)
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the label span gets the muted colour. The account text falls back to the Text
            // colour given below.
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = SD.sub)) { append("${platform}号 ") }
                    append(account)
                },
                Modifier.weight(1f),
                color = SD.ink,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.width(10.dp))
            Icon(
                Icons.Outlined.ContentCopy,
                contentDescription = null,
                Modifier.size(16.dp),
                tint = Color(0xFFB9B8B3)
            )
        }
    }
}

/**
 * A row inside the surrounding group: the title with its action label below, and the QR image at
 * the end. The whole row is one button.
 */
@Composable
private fun QrContactRow(title: String, image: Int, label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 17.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = SD.ink, fontSize = 15.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(4.dp))
            Text(label, color = SD.accentDeep, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.width(12.dp))
        Image(
            painterResource(image),
            contentDescription = "${title}二维码",
            modifier = Modifier.size(76.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Every action reports its result as a string through onMessage. By default this writes
 * AppState.toastMsg, and a caller can pass a different handler.
 */
@Composable
fun ContactScreen(
    onBack: () -> Unit,
    onMessage: (String) -> Unit = { AppState.toastMsg = it }
) {
    val context = LocalContext.current
    SettingsPage("联系我们", onBack) {
        Text(
            "如需反馈问题或提出建议，欢迎通过以下方式联系我们。",
            color = SD.sub,
            fontSize = 14.sp,
            lineHeight = 24.sp
        )
        Spacer(Modifier.height(20.dp))
        // The account string shown on the card and the one handed to copyAccount are separate
        // literals, so a change must be made to both.
        SocialContactCard(
            platform = "小红书",
            account = "example_user_a",
            image = R.drawable.support_xiaohongshu,
            aspectRatio = 3.234375f,
            onCopy = {
                onMessage(SupportContact.copyAccount(context, "小红书", "example_user_a"))
            }
        )
        Spacer(Modifier.height(14.dp))
        SocialContactCard(
            platform = "抖音",
            account = "example_user_b",
            image = R.drawable.support_douyin,
            aspectRatio = 3.1724138f,
            onCopy = {
                onMessage(SupportContact.copyAccount(context, "抖音", "example_user_b"))
            }
        )
        Spacer(Modifier.height(14.dp))
        SettingsGroup {
            SettingsRow(
                text = "App Store 5 星好评，给点鼓励！",
                contentDescription = "App Store 五星好评入口仍在建设中"
            ) {
                // This row has no other action; a tap only reports a fixed message.
                onMessage("好评入口建设中")
            }
            // These two rows use the same group as the row above, so all three appear in one
            // rounded card.
            QrContactRow("反馈问题-售后微信", R.drawable.feedback_001, "添加售后微信") {
                onMessage(SupportContact.copyWeChat(context))
            }
            QrContactRow("加入交流群", R.drawable.feedback_002, "复制交流群入口") {
                // The fallback message is shown only when openWeChatGroup returns false. On
                // success nothing is reported.
                if (!SupportContact.openWeChatGroup(context)) onMessage(SupportContact.groupFallbackMessage)
            }
        }
    }
}
