/*
 * Builds the Compose UI for the membership flow. It covers a crown button that opens the flow, a
 * bottom sheet that offers the permanent unlock, and full-screen dialog pages for redeeming a
 * code, the purchase guide and a success screen, plus a new-version prompt. Every screen reads and
 * drives the shared store from LocalCommercial. MembershipHost chooses what to show from
 * store.memberPage, and the pages move between each other through store.showMemberPage or
 * returnToPreviousMemberPage instead of keeping their own navigation. The typed code is saveable
 * state held in MembershipHost and handed down to the pages. Outbound links go through
 * openCommercialLink, which reports failures by setting AppState.toastMsg instead of throwing.
 */
package com.jaldanor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Returns true only when the URL passes CommercialLinks.isSafeHTTPS and startActivity did not
 * throw. In either failure case it sets AppState.toastMsg to a user-facing message and returns
 * false, so callers need no error handling of their own.
 */
fun openCommercialLink(ctx: Context, url: String): Boolean {
    if (!CommercialLinks.isSafeHTTPS(url)) {
        AppState.toastMsg = "暂时无法打开此链接，请稍后重试"
        return false
    }
    // runCatching turns any exception from startActivity into opened = false, for example when no
    // app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity,
    // because starting an activity from such a context requires a new task.
    val opened = runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
    if (!opened) {
        AppState.toastMsg = "无法打开浏览器，请稍后重试"
        return false
    }
    return true
}

/**
 * Reads the unlock flag from the current store, so callers only supply enabled and onClick.
 */
@Composable
fun MembershipIcon(enabled: Boolean = true, onClick: () -> Unit) {
    val store = LocalCommercial.current
    MembershipCrown(store.unlocked, enabled, onClick)
}

/**
 * Draws a crown inside a 44 dp touch target. Both the tint and the accessibility description
 * switch on unlocked: SD.sub when unlocked, SD.accent otherwise.
 */
@Composable
fun MembershipCrown(unlocked: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val tint = if (unlocked) SD.sub else SD.accent
    IconButton(onClick = onClick, modifier = Modifier.size(44.dp), enabled = enabled) {
        Canvas(Modifier.size(22.dp).semantics { contentDescription = if (unlocked) "已激活永久会员" else "会员入口" }) {
            // The path is laid out on a 24-unit grid, and scaling by size/24 around the origin
            // maps it onto the 22 dp canvas. For example, at 2.75 px per dp the canvas is 60.5 px,
            // so each grid unit becomes about 2.52 px.
            scale(size.width / 24f, size.height / 24f, Offset.Zero) {
                val c = Path().apply {
                    moveTo(5.4f, 20.2f); lineTo(4.2f, 8.2f); lineTo(8.0f, 11.6f)
                    lineTo(12.0f, 5.4f); lineTo(16.0f, 11.6f); lineTo(19.8f, 8.2f)
                    lineTo(18.6f, 20.2f); close()
                }
                // The path is filled and then stroked with a round join, which softens the crown's
                // points and makes it slightly larger than the fill alone; the stroke width of 1.3
                // is in grid units.
                drawPath(c, tint)
                drawPath(c, tint,
                    style = Stroke(1.3f, join = StrokeJoin.Round))
                // The three dots sit above the left, middle and right peaks of the path (x 4.2,
                // 12.0 and 19.8), and the middle one is slightly larger.
                drawCircle(tint, 1.75f, Offset(4.2f, 6.6f))
                drawCircle(tint, 1.95f, Offset(12.0f, 3.9f))
                drawCircle(tint, 1.75f, Offset(19.8f, 6.6f))
            }
        }
    }
}


/**
 * Draws nothing while store.memberPage is null. PANEL shows the sales sheet, and any other page
 * opens a full-screen dialog whose body switches again on memberPage. The code state is declared
 * before the early return, so it is remembered whichever page is showing. That lets ExchangePage
 * keep the typed code when the user visits the purchase guide and comes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipHost() {
    val store = LocalCommercial.current
    var code by rememberSaveable { mutableStateOf("") }
    val page = store.memberPage ?: return
    // Back press returns to the previous member page rather than closing the flow. It is disabled
    // while an activation runs, so a redeem in progress cannot be left with the back key, and taps
    // outside never dismiss the dialog.
    if (page != MemberPage.PANEL) {
        Dialog(
            onDismissRequest = { store.returnToPreviousMemberPage() },
            properties = DialogProperties(
                dismissOnBackPress = !store.activating,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // usePlatformDefaultWidth = false together with fillMaxSize lets the Surface cover the
            // whole window, so these pages read as full screens rather than a floating box.
            Surface(Modifier.fillMaxSize(), color = SD.bg) {
                Column(Modifier.fillMaxSize()) {
                    // The purchase title is used only for PURCHASE; every other dialog page shares
                    // the redeem title. The back arrow is disabled while activating, matching the
                    // dialog's back-press rule.
                    MemberNavigation(
                        if (store.memberPage == MemberPage.PURCHASE) "如何购买授权码" else "兑换授权码",
                        !store.activating,
                    ) { store.returnToPreviousMemberPage() }
                    // Branches on the live store.memberPage. Any non-PANEL value other than
                    // EXCHANGE and PURCHASE falls through to ExchangeSuccess, whose callback
                    // empties the saved code.
                    when (store.memberPage) {
                        MemberPage.EXCHANGE -> ExchangePage(code) { code = it }
                        MemberPage.PURCHASE -> PurchaseGuidePage()
                        else -> ExchangeSuccess { code = "" }
                    }
                }
            }
        }
        // Returning here keeps the sheet and the legal-document dialog out of composition while a
        // dialog page is shown.
        return
    }
    // Holds the LegalDocument constant's name, which is converted back with valueOf below; null
    // means no document is open. Because it is declared after the early return, it is dropped
    // whenever a dialog page replaces the panel.
    var legalDocument by rememberSaveable { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded makes the sheet open at full height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping the sheet away calls closeMembership, the same call as the close button, so both
    // leave the membership flow entirely rather than stepping back a page.
    ModalBottomSheet(onDismissRequest = { store.closeMembership() }, sheetState = sheetState, shape = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp), containerColor = Color.White, dragHandle = { CapsuleRule() }) {
            // The Box lets the close button overlay the scrolling content at the top-end corner.
            Box {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp).padding(bottom = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MemberLogo()
                    Spacer(Modifier.height(14.dp))
                    Text("永久解锁", color = SD.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("告别手搓关键帧，毫无负担去跳舞", color = SD.sub, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(20.dp))
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                            .background(SD.bg).padding(16.dp),
                    ) {
                        // Each title's list position also picks its icon, because FeatureSymbol
                        // draws a different glyph for indexes 0, 1, 2 and anything higher.
                        // Reordering these strings therefore changes which glyph goes with which
                        // line.
                        listOf(
                            "不限次数剪辑并保存",
                            "智能跟随无需手搓",
                            "自动打码 & 自动挡脸",
                            "一次解锁所有高级功能",
                        ).forEachIndexed { i, title ->
                            Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                FeatureSymbol(i)
                                Spacer(Modifier.width(14.dp))
                                Text(title, color = SD.ink, fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold)
                            }
                        }
                        HorizontalDivider(color = SD.line)
                        Spacer(Modifier.height(12.dp))
                        Text("使用说明", color = SD.sub, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(
                            "1. 未付费版本支持免费导出 8 次\n2. 权益绑定本机，同机重装可用原码恢复",
                            color = SD.sub,
                            fontSize = 11.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(Modifier.height(16.dp))

                    // The price banner is shown only while locked.
                    if (!store.unlocked) {
                        val offer = "首发优惠价 ¥38\u3000原价 ¥58"
                        // Splits the offer text where the original-price marker begins. The part
                        // before it gets ink colour and semibold weight, and the rest keeps the
                        // Text's sub colour. indexOf returns -1 when the marker is absent, and
                        // take(-1) throws, so the marker must stay in the literal.
                        val originalIndex = offer.indexOf("原价")
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(color = SD.ink, fontWeight = FontWeight.SemiBold)) {
                                    append(offer.take(originalIndex))
                                }
                                append(offer.drop(originalIndex))
                            },
                            color = SD.sub,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(SD.soft).padding(11.dp),
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    // Enabled only while locked; once unlocked it becomes a disabled label. A
                    // click clears any stale activation message before opening the redeem page.
                    PrimaryButton(
                        if (store.unlocked) "✓ 已解锁终身会员" else "兑换授权码",
                        !store.unlocked,
                    ) {
                        store.clearActivationMessage()
                        store.showMemberPage(MemberPage.EXCHANGE)
                    }
                    // Unlocked users get a same-device restore link that opens EXCHANGE, since
                    // restoring means re-entering the original code. Locked users are sent to the
                    // purchase guide instead.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton({
                            store.clearActivationMessage()
                            store.showMemberPage(
                                if (store.unlocked) MemberPage.EXCHANGE else MemberPage.PURCHASE,
                            )
                        }, contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text(if (store.unlocked) "同机恢复购买" else "如何购买授权码", fontSize = 11.sp)
                        }
                        Text(" · ", color = SD.sub, fontSize = 11.sp)
                        // These names must match LegalDocument constants, because
                        // LegalDocument.valueOf below throws on any other string.
                        TextButton({ legalDocument = "TERMS" },
                            contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text("用户协议", fontSize = 11.sp)
                        }
                        Text(" · ", color = SD.sub, fontSize = 11.sp)
                        TextButton({ legalDocument = "PRIVACY" },
                            contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text("隐私协议", fontSize = 11.sp)
                        }
                    }
                }
                // Sits at the top end above the scrolling column and leaves the flow the same way
                // a swipe does.
                IconButton({ store.closeMembership() }, Modifier.align(Alignment.TopEnd).padding(end = 10.dp)) {
                    Icon(Icons.Outlined.Close, "关闭", tint = SD.ink)
                }
            }
    }
    // Composed at host level after the sheet, so the document dialog appears over the panel. Its
    // dismiss callback resets the state to null.
    legalDocument?.let { kind ->
        LegalDocumentsDialog(LegalDocument.valueOf(kind)) { legalDocument = null }
    }
}

/**
 * A 56 dp rounded logo shared by the panel and the redeem page.
 */
@Composable
private fun MemberLogo() {
    Image(
        painter = painterResource(R.drawable.member_app_logo),
        contentDescription = "Solo Dancing",
        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)),
    )
}

/**
 * Draws one stroked glyph in a 38 dp tinted tile. The padding comes after the background, so the
 * Canvas draws into the inner 20 dp square, and its 24-unit grid is scaled to that square.
 */
@Composable
private fun FeatureSymbol(index: Int) {
    Canvas(
        Modifier.size(38.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFFFEEDF))
            .padding(9.dp)
    ) {
        scale(size.width / 24f, size.height / 24f, Offset.Zero) {
            val path = Path().apply {
                // The index chooses the glyph. 0 is a loop crossing itself at the centre, 1 is a
                // large and a small four-point star, 2 is a diagonal slash over open curves, and
                // any other value is a rounded box with an open arc above it.
                when (index) {
                    0 -> {
                        moveTo(12f, 12f)
                        cubicTo(9f, 7f, 4f, 6f, 3f, 11f)
                        cubicTo(2f, 16f, 7f, 19f, 12f, 12f)
                        cubicTo(17f, 5f, 22f, 8f, 21f, 13f)
                        cubicTo(20f, 18f, 15f, 17f, 12f, 12f)
                    }
                    1 -> {
                        moveTo(12f, 4f)
                        lineTo(14f, 10f)
                        lineTo(20f, 12f)
                        lineTo(14f, 14f)
                        lineTo(12f, 20f)
                        lineTo(10f, 14f)
                        lineTo(4f, 12f)
                        lineTo(10f, 10f)
                        close()
                        // moveTo starts a second, smaller closed star near the top-left corner,
                        // separate from the first contour.
                        moveTo(4f, 2f)
                        lineTo(4.5f, 4f)
                        lineTo(7f, 5f)
                        lineTo(4.5f, 5.5f)
                        lineTo(4f, 8f)
                        lineTo(3.5f, 5.5f)
                        lineTo(1f, 5f)
                        lineTo(3.5f, 4.5f)
                        close()
                    }
                    2 -> {
                        moveTo(3f, 3f)
                        lineTo(21f, 21f)
                        // Each moveTo begins a separate open contour, so these curves are stroked
                        // as independent lines with no closing segments.
                        moveTo(10f, 5f)
                        cubicTo(16f, 4f, 21f, 12f, 21f, 12f)
                        lineTo(18f, 16f)
                        moveTo(6f, 6f)
                        cubicTo(3f, 8f, 1f, 12f, 1f, 12f)
                        cubicTo(5f, 18f, 10f, 21f, 16f, 18f)
                        moveTo(9f, 9f)
                        cubicTo(6f, 13f, 11f, 18f, 15f, 15f)
                    }
                    else -> {
                        moveTo(6f, 11f)
                        lineTo(16f, 11f)
                        quadraticBezierTo(18f, 11f, 18f, 13f)
                        lineTo(18f, 19f)
                        quadraticBezierTo(18f, 21f, 16f, 21f)
                        lineTo(6f, 21f)
                        quadraticBezierTo(4f, 21f, 4f, 19f)
                        lineTo(4f, 13f)
                        quadraticBezierTo(4f, 11f, 6f, 11f)
                        // The arc starts at x 9 on the box's top edge and ends at x 19, beyond the
                        // box's right edge at 18, so it stays open on that side.
                        moveTo(9f, 11f)
                        lineTo(9f, 7f)
                        cubicTo(9f, 1f, 18f, 1f, 19f, 6f)
                        moveTo(11f, 15f)
                        lineTo(11f, 17f)
                    }
                }
            }
            // Every glyph is only stroked, never filled, so the open contours in glyph 2 and the
            // default glyph produce no filled areas. Round caps and joins soften the line ends.
            drawPath(
                path,
                SD.accent,
                style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/**
 * A top bar with an optional back button at the start and a centred title. The title's 52 dp
 * padding on both sides keeps long text clear of the 48 dp back button, and it stays centred even
 * when showBack is false.
 */
@Composable
fun MemberNavigation(
    title: String,
    enabled: Boolean,
    showBack: Boolean = true,
    back: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        if (showBack) {
            TextButton(back, Modifier.align(Alignment.CenterStart).size(48.dp), enabled = enabled) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = SD.ink)
            }
        }
        Text(
            title,
            color = SD.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 52.dp),
        )
    }
}

/**
 * The caller owns the code and receives edits through changeCode, while progress and errors come
 * from store.activating and store.activationMessage. The submit button launches store.activate in
 * this composable's coroutine scope, and that scope is cancelled when the page leaves composition.
 */
@Composable
fun ExchangePage(code: String, changeCode: (String) -> Unit) {
    val store = LocalCommercial.current
    val scope = rememberCoroutineScope()
    val message = store.activationMessage
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(28.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            MemberLogo()
            Spacer(Modifier.height(24.dp))
            Text("一次购买，永久使用", color = SD.ink, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(
                "输入购买后收到的授权码。\n首次兑换需要联网，同机恢复也在这里完成。",
                color = SD.sub, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 23.sp,
            )
        }
        Spacer(Modifier.height(36.dp))
        Text("授权码", color = SD.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // Each edit clears the previous activation message, which also drops the error outline,
        // since isError follows message. The field is locked while activating.
        OutlinedTextField(
            value = code,
            onValueChange = { changeCode(it); store.clearActivationMessage() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !store.activating,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            isError = message != null,
            placeholder = { Text("请输入授权码") },
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = SD.line,
            ),
        )
        // One line covers three states in priority order: the error message, then a progress hint
        // while activating, then a reminder that the code binds to this phone. The minimum height
        // stops the layout jumping when the text length changes.
        Text(
            message ?: if (store.activating) "正在核验授权码，请稍候…" else "授权码会绑定当前手机，请确认在要使用的手机上兑换。",
            color = if (message != null) MaterialTheme.colorScheme.error else SD.sub,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 12.dp).heightIn(min = 36.dp),
        )
        Spacer(Modifier.height(20.dp))
        // Disabled for blank or whitespace-only codes and during activation. The code is passed
        // exactly as typed, with no trimming done here.
        Button(
            onClick = { scope.launch { store.activate(code) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !store.activating && code.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SD.ink,
                disabledContainerColor = SD.line,
                disabledContentColor = SD.sub,
            ),
            contentPadding = PaddingValues(vertical = 14.dp),
        ) {
            // The spinner appears beside the label only during activation, so the button keeps its
            // width and position.
            if (store.activating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = SD.sub,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Uses the same priority as the hint line: activating first, then a retry label
            // whenever a message is present, then the default.
            Text(
                when {
                    store.activating -> "正在兑换…"
                    message != null -> "重新兑换"
                    else -> "兑换并解锁"
                },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Leads to the purchase guide and is locked during activation, like the back button.
        TextButton(
            { store.showMemberPage(MemberPage.PURCHASE) },
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            enabled = !store.activating,
        ) {
            Text("还没有授权码？在线购买", fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(18.dp))
        HorizontalDivider(color = SD.line)
        Spacer(Modifier.height(22.dp))
        Text("同机重装：输入原授权码恢复", color = SD.sub, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text("请保留订单和授权码。换手机不属于同机恢复。", color = SD.sub, fontSize = 12.sp)
    }
}

/**
 * Confirmation page. Its done button first clears the caller's saved code and then switches to
 * PANEL, so the redeemed code is not left in the field the next time the redeem page opens.
 */
@Composable
fun ExchangeSuccess(clearCode: () -> Unit) {
    val store = LocalCommercial.current
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(80.dp))
        val check = Icons.Outlined.Check
        // Has no content description because the heading below carries the meaning. Clipping a 76
        // dp box with a 38 dp corner radius turns the tinted tile into a circle.
        Icon(check, null, Modifier.size(76.dp).clip(RoundedCornerShape(38.dp))
            .background(Color(0xFFFFEEDF)).padding(20.dp), tint = SD.accent)
        Spacer(Modifier.height(24.dp))
        Text("兑换成功", color = SD.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("永久会员已解锁", color = SD.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(18.dp))
        Text("现在可以不限次数剪辑并保存。\n同机重装时，输入原授权码即可恢复。",
            color = SD.sub, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
        Spacer(Modifier.height(44.dp))
        PrimaryButton("完成") { clearCode(); store.showMemberPage(MemberPage.PANEL) }
    }
}

/**
 * LaunchedEffect(Unit) asks the store to refresh the guide once each time this page enters
 * composition, and the page then renders from guideState. While loading or idle, any guide already
 * held stays visible, and a loading label appears only when there is none yet.
 */
@Composable
fun PurchaseGuidePage() {
    val store = LocalCommercial.current
    LaunchedEffect(Unit) { store.refreshGuide() }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when (store.guideState) {
            GuideState.LOADING, GuideState.IDLE -> {
                val g = store.guide
                if (g == null) {
                    Text("加载中", color = SD.sub, fontSize = 14.sp)
                } else {
                    PurchaseGuideText(g)
                }
            }
            // Distinguishes a network failure from other failures, then adds a fixed line telling
            // the user where to follow news.
            GuideState.FAILED -> {
                Text(
                    if (store.guideFailure == GuideFailure.NETWORK) "网络未连接" else "加载失败",
                    color = SD.sub,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                )
                Text(
                    "最新资讯请关注小红书@ExampleStudio。",
                    color = SD.sub,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                )
            }
            // When the state is READY but the guide is null, nothing is drawn.
            GuideState.READY -> store.guide?.let { PurchaseGuideText(it) }
        }
    }
}

/**
 * Handles two formats. A non-null blocks list is passed whole to PurchaseGuideBlocks, and every
 * other field is ignored. Otherwise the page is built from the intro, enabled channels,
 * instructions and notice, each skipped when blank or empty.
 */
@Composable
fun PurchaseGuideText(guide: PurchaseGuide) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start) {
        val blocks = guide.blocks
        if (blocks != null) {
            PurchaseGuideBlocks(blocks)
        } else {
            if (guide.intro.isNotBlank()) {
                Text(
                    guide.intro,
                    color = SD.ink,
                    fontSize = 16.sp,
                    lineHeight = 27.sp,
                )
            }
            // Disabled channels are removed from the list entirely rather than shown greyed out.
            guide.channels.filter { it.enabled }.forEach { channel ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        channel.name,
                        color = SD.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (channel.description.isNotBlank()) {
                        Text(
                            channel.description,
                            color = SD.sub,
                            fontSize = 14.sp,
                            lineHeight = 24.sp,
                        )
                    }
                }
            }
            // The empty-state line appears only when the intro is blank and no channel is enabled.
            // Instructions or a notice can still follow it.
            if (guide.channels.none { it.enabled } && guide.intro.isBlank()) {
                Text("暂无购买渠道资讯。", color = SD.sub, fontSize = 14.sp)
            }
            if (guide.instructions.isNotEmpty()) {
                // The instruction lines are joined with newlines into one Text, so they share a
                // single style and line height.
                Text(
                    guide.instructions.joinToString("\n"),
                    color = SD.sub,
                    fontSize = 14.sp,
                    lineHeight = 26.sp,
                )
            }
            if (guide.notice.isNotBlank()) {
                Text(guide.notice, color = SD.sub, fontSize = 13.sp, lineHeight = 23.sp)
            }
        }
    }
}
/**
 * Calls store.checkVersion once per store instance and shows the dialog only while
 * store.versionOffer is non-null. Every button and outside dismissal calls dismissVersion. The
 * download button also opens offer.downloadURL through openCommercialLink, which shows a toast
 * when the link is rejected or no app opens it.
 */
@Composable
fun CommercialVersionPrompt() {
    val store = LocalCommercial.current
    val ctx = LocalContext.current
    LaunchedEffect(store) { store.checkVersion() }
    val offer = store.versionOffer ?: return
    AlertDialog(
        onDismissRequest = { store.dismissVersion() },
        confirmButton = {
            TextButton({
                // Dismissing before opening the link means the prompt closes even when
                // openCommercialLink fails.
                store.dismissVersion()
                openCommercialLink(ctx, offer.downloadURL)
            }) {
                Text("前往下载")
            }
        },
        dismissButton = { TextButton({ store.dismissVersion() }) { Text("稍后再说") } },
        title = { Text("发现新版本 ${offer.versionName}") },
        text = { Text(offer.releaseNotes) },
    )
}

/** 面板顶部的拖动把手：一枚小胶囊。 */
@Composable
private fun CapsuleRule() {
    // A 36 by 4 dp bar with a 2 dp corner radius, so its ends are fully rounded. The sheet uses it
    // in place of the default drag handle.
    Box(
        Modifier.padding(top = 10.dp, bottom = 6.dp).size(36.dp, 4.dp)
            .clip(RoundedCornerShape(2.dp)).background(SD.line)
    )
}
