/*
 * Keeps the app's content behind a consent dialog until the stored choice reads as accepted, and
 * shows the legal documents that dialog links to. PrivacyNoticeGate reads the choice from
 * PrivacyNoticeStore, draws WelcomeNotice over a backdrop, and changes its in-memory choice only
 * after store.record succeeds. A link in the notice swaps the notice for LegalDocumentsDialog
 * showing one document, and closing it brings the notice back. HomeAgreementsLink opens the same
 * dialog as a list of every document, and LegalParagraph renders each asset line with a few
 * markdown-like markers.
 */
package com.jaldanor.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Walks the ContextWrapper chain to find the hosting Activity and closes its task.
fun exitPrivacyNotice(context: Context) {
    // The sequence ends at the first context that is not a ContextWrapper; if none along the chain
    // is an Activity, the call does nothing.
    generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
        ?.finishAndRemoveTask()
}

@Composable
fun PrivacyNoticeGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on the application context, so the store is only rebuilt if that object changes.
    val store = remember(context.applicationContext) { PrivacyNoticeStore(context.applicationContext) }
    // The stored choice is read once when this state is created, and afterwards changes only
    // through onChoice below; it is plain remember, so after recreation it is read from the store
    // again.
    var choice by remember { mutableStateOf(store.read()) }
    // Saveable, so the declined wording survives recreation, while saveError below resets to
    // false.
    var declinedThisVisit by rememberSaveable { mutableStateOf(false) }
    // Held as the enum name because a String can be saved; it is turned back into a LegalDocument
    // with valueOf.
    var openedDocument by rememberSaveable { mutableStateOf<String?>(null) }
    var saveError by remember { mutableStateOf(false) }
    // The early return means that once accepted, neither the backdrop nor any notice dialog is
    // composed.
    if (choice == NoticeChoice.ACCEPTED) {
        content()
        return
    }
    HomeNoticeBackdrop()
    // While a document is open the notice is not composed at all; clearing openedDocument on close
    // brings the notice back with its state unchanged.
    openedDocument?.let { LegalDocument.valueOf(it) }?.let { document ->
        LegalDocumentsDialog(document, onClose = { openedDocument = null })
        return
    }
    WelcomeNotice(
        declined = declinedThisVisit,
        saveError = saveError,
        onExit = { exitPrivacyNotice(context) },
        onDocument = { openedDocument = it.name },
        onChoice = { selected ->
            runCatching { store.record(selected) }
                .onSuccess {
                    choice = selected
                    // Any selection other than DECLINED clears the declined wording.
                    declinedThisVisit = selected == NoticeChoice.DECLINED
                    saveError = false
                }
                .onFailure { saveError = true }
        },
    )
}

/**
 * Modal consent dialog that never dismisses itself; every outcome goes out through onExit,
 * onDocument or onChoice.
 */
@Composable
private fun WelcomeNotice(
    declined: Boolean,
    saveError: Boolean,
    onExit: () -> Unit,
    onDocument: (LegalDocument) -> Unit,
    onChoice: (NoticeChoice) -> Unit,
) {
    // The empty onDismissRequest together with these flags means back presses and outside taps do
    // nothing, so only the buttons move the flow on.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        BoxWithConstraints(
            Modifier.fillMaxSize().safeDrawingPadding(),
            Alignment.Center,
        ) {
            // Width is five sixths of the space capped at 340dp, e.g. 300dp on a 360dp-wide screen
            // and 340dp on a 480dp one; height leaves a 32dp margin.
            Column(
                Modifier.width((maxWidth * 5 / 6).coerceAtMost(340.dp))
                    .heightIn(max = maxHeight - 32.dp)
                    .clip(RoundedCornerShape(20.dp)).background(SD.bg)
                    .padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 12.dp),
            ) {
                // Weight without fill lets this text block take only what it needs, shrinking and
                // scrolling when the text is too tall, so the buttons below stay visible.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    Text(
                        "温馨提示",
                        modifier = Modifier.fillMaxWidth(),
                        color = SD.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 28.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The same two links sit between different leading and trailing sentences
                    // depending on whether the user has declined; each link is tagged with its
                    // document's enum name.
                    val agreementText = buildAnnotatedString {
                        append(if (declined) "如果您不同意" else "尊敬的用户，您开始使用SoloDancing舞蹈直拍前，您应充分阅读")
                        // Only the two documents every user agrees to; the member agreement is not one.
                        listOf(LegalDocument.TERMS, LegalDocument.PRIVACY).forEachIndexed { index, document ->
                            if (index > 0) append("和")
                            // The listener is remembered per callback and document so the
                            // annotated string does not get a new listener object on every
                            // recomposition.
                            withLink(
                                LinkAnnotation.Clickable(
                                    document.name,
                                    TextLinkStyles(SpanStyle(color = SD.accentDeep)),
                                    remember(onDocument, document) { LinkInteractionListener { onDocument(document) } },
                                ),
                            ) { append("《${document.title}》") }
                        }
                        append(if (declined) "，将无法使用SoloDancing舞蹈直拍。" else "。")
                    }
                    Text(
                        agreementText,
                        color = SD.ink,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                    )
                    // The description of data use only appears before the user has declined.
                    if (!declined) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "我们会在本机处理您选择的视频，并使用必要的设备信息和使用记录，为您提供作品导出、免费试用及会员服务。",
                            color = SD.ink,
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                        )
                    }
                    if (saveError) {
                        Spacer(Modifier.height(10.dp))
                        Text("暂时无法保存选择，请重试。", color = SD.accentDeep, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(18.dp))
                }
                // Removing the minimum interactive size drops the default touch-target padding so
                // the buttons sit closer; the text button sets its own 44dp minimum height.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    PrimaryButton("同意并继续", enabled = true, onClick = { onChoice(NoticeChoice.ACCEPTED) })
                    Spacer(Modifier.height(4.dp))
                    TextButton(
                        onClick = { if (declined) onExit() else onChoice(NoticeChoice.DECLINED) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    ) {
                        Text(if (declined) "退出" else "不同意", color = SD.ink, fontSize = 16.sp, lineHeight = 22.sp)
                    }
                }
            }
        }
    }
}

/**
 * Entry point that opens the document dialog in list mode; the showing flag is saveable, so an
 * open dialog survives recreation.
 */
@Composable
fun HomeAgreementsLink(enabled: Boolean = true) {
    var showing by rememberSaveable { mutableStateOf(false) }
    TextButton(
        onClick = { showing = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Text("协议与隐私说明", color = SD.accentDeep, fontSize = 13.sp)
    }
    if (showing) {
        LegalDocumentsDialog(onClose = { showing = false })
    }
}

/**
 * With singleDocument set, the dialog opens straight on that document and every close calls
 * onClose; without it, it starts on a list, closing a document returns to the list, and closing
 * the list calls onClose.
 */
@Composable
fun LegalDocumentsDialog(
    singleDocument: LegalDocument? = null,
    onClose: () -> Unit,
) {
    // The initial value only matters on first composition; later it is changed by list taps and by
    // closing a document.
    var openedDocument by rememberSaveable { mutableStateOf(singleDocument?.name) }
    val current = openedDocument?.let { LegalDocument.valueOf(it) }
    fun closeDocumentOrDialog() {
        if (singleDocument == null && current != null) openedDocument = null else onClose()
    }
    // Dismiss requests, the back handler and the top bar all go through closeDocumentOrDialog, so
    // every close path behaves the same way.
    Dialog(onDismissRequest = ::closeDocumentOrDialog, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler(onBack = ::closeDocumentOrDialog)
        Surface(Modifier.fillMaxSize(), color = SD.bg) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                TopBar(current?.title ?: "协议与隐私", ::closeDocumentOrDialog)
                if (current == null) {
                    LegalDocument.entries.forEach { document ->
                        TextButton(
                            onClick = { openedDocument = document.name },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        ) {
                            Text(document.title, color = SD.ink, fontSize = 16.sp)
                        }
                    }
                } else {
                    // Keying on the document gives each one its own remembered paragraphs and list
                    // scroll state, so switching documents does not reuse the previous position.
                    key(current) {
                        val context = LocalContext.current
                        // Each non-blank line of the asset becomes one paragraph; any exception
                        // while opening or reading is replaced by a single fallback line, and use
                        // closes the reader either way.
                        val paragraphs = remember(current) {
                            runCatching {
                                context.assets.open(current.asset).bufferedReader().use { it.readLines() }
                            }.getOrDefault(listOf("暂时无法打开正文，请返回后重试。"))
                                .filter { it.isNotBlank() }
                        }
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(22.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            items(paragraphs) { LegalParagraph(it) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one asset line as selectable text, larger and semibold when it is a heading.
 */
@Composable
private fun LegalParagraph(raw: String) {
    // Any line starting with '#' counts as a heading, even when the marker below is not stripped,
    // such as "#Title" or "####  x".
    val heading = raw.startsWith("#")
    // Strips one to three '#' plus whitespace, then a leading "> ", so "## Scope" becomes "Scope".
    val text = raw.replace(Regex("^#{1,3}\\s+"), "").removePrefix("> ")
    val rendered = remember(text) {
        buildAnnotatedString {
            var cursor = 0
            // Non-greedy pairs of double asterisks become semibold spans: "a **b** c" gives "a ",
            // bold "b", then " c"; a lone "**" stays literal text.
            Regex("\\*\\*(.+?)\\*\\*").findAll(text).forEach { match ->
                append(text.substring(cursor, match.range.first))
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(match.groupValues[1]) }
                // The cursor moves past the closing asterisks so the plain text after the match is
                // appended once.
                cursor = match.range.last + 1
            }
            append(text.substring(cursor))
        }
    }
    SelectionContainer {
        Text(
            rendered,
            color = SD.ink,
            fontSize = if (heading) 18.sp else 14.sp,
            fontWeight = if (heading) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 25.sp,
        )
    }
}
