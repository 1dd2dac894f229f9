/*
 * Shows the third-party license notices and lets the user export the covered source package as a
 * ZIP. A small text button opens a full-screen dialog. The dialog body loads the combined notice
 * text off the main thread and splits it into blocks for a lazy list. The export button asks the
 * system where to save the file, then writes the package on the IO dispatcher and reports the
 * outcome under the button.
 */
package com.jaldanor.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OpenSourceLicenseEntry(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 11.sp,
) {
    // rememberSaveable keeps the dialog open across configuration changes, so a rotation does not
    // close it.
    var showLicenses by rememberSaveable { mutableStateOf(false) }
    TextButton(
        onClick = { showLicenses = true },
        modifier = modifier.heightIn(min = 44.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        Text(
            text = "开源许可",
            color = Color(0xFFC2C1BC),
            fontSize = fontSize,
            softWrap = false,
            maxLines = 1,
        )
    }
    // The dialog exists only while the flag is set, so its remembered save state starts fresh each
    // time it is opened.
    if (showLicenses) {
        OpenSourceLicenseDialog(onClose = { showLicenses = false })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenSourceLicenseDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // These use plain remember, so a finished save message disappears once the dialog is closed.
    var saving by remember { mutableStateOf(false) }
    var saveResult by remember { mutableStateOf<String?>(null) }
    // The launcher returns null when the user cancels the picker; in that case nothing runs and
    // saving stays false.
    val saveSource = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip"),
    ) { target ->
        if (target != null) {
            // Setting saving before the coroutine starts disables the export button at once, which
            // blocks a second save from starting. saveSourceLicenses is what clears it.
            saving = true
            saveResult = null
            coroutineScope.launch {
                saveSourceLicenses(context, target, { saving = it }, { saveResult = it })
            }
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.White,
        ) {
            Column {
                TopAppBar(
                    title = { Text("开源许可") },
                    navigationIcon = {
                        Text(
                            modifier = Modifier
                                .clickable(onClick = onClose)
                                .padding(horizontal = 16.dp, vertical = 13.dp),
                            text = "关闭",
                            color = NoticeStyle.link,
                        )
                    },
                )
                // weight(1f) gives the notice list all the height the top bar and the export
                // controls leave free, so the button stays pinned at the bottom.
                LicenseDocumentBody(
                    context = context,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    OutlinedButton(
                        onClick = {
                            saveSource.launch(
                                "${OpenSourceNotices.SOURCE_FILENAME.substringBeforeLast('.')}-v${BuildConfig.VERSION_NAME}.zip",
                            )
                        },
                        enabled = !saving,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp),
                    ) {
                        Text(if (saving) "源码包保存中…" else "导出源码包 ZIP")
                    }
                    saveResult?.let { result ->
                        Text(
                            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                            text = result,
                            color = if (result.startsWith("导出失败")) Color(0xFF8A2630) else NoticeStyle.link,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LicenseDocumentBody(
    context: Context,
    modifier: Modifier,
) {
    // null means the notices are still loading. produceState has no keys, so the text is read once
    // each time this body enters composition.
    val document by produceState<Result<String>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { loadLicenseDocument(context) }
    }
    // The delegated property is copied into a local so it can be smart-cast after the null check.
    val documentState = document
    if (documentState == null) {
        Text(
            text = "Loading notices…",
            modifier = modifier.padding(20.dp),
            color = NoticeStyle.muted,
        )
        return
    }
    // onFailure is inline, so this return exits the whole composable and skips the list.
    documentState.onFailure {
        Text(
            text = "Unable to load notices. Please reopen this page.",
            modifier = modifier.padding(20.dp),
            color = NoticeStyle.muted,
        )
        return
    }
    // Keyed on the loaded result, so the text is split into blocks once and not on every
    // recomposition. getOrThrow cannot throw here, because failures returned above.
    val blocks = remember(documentState) {
        OpenSourceNotices.textBlocks(
            OpenSourceNotices.displayText(documentState.getOrThrow()),
        )
    }
    // SelectionContainer lets the user select and copy notice text across blocks.
    SelectionContainer(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds(),
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("license-document"),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 12.dp),
        ) {
            // Each block is one Text item, so long notices are composed lazily while the user
            // scrolls.
            items(blocks.size) { index ->
                Text(
                    text = blocks[index],
                    color = NoticeStyle.ink,
                    fontSize = 14.sp,
                    lineHeight = 23.sp,
                )
            }
            // The footer is the last item in the list, so it only appears after the final block.
            item {
                Text(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 12.dp),
                    text = "这些是本次安装包包含的公开组件许可说明和源码对应文件。",
                    color = NoticeStyle.muted,
                )
            }
        }
    }
}

/** 读全部第三方声明（合成一篇）。 */
private fun loadLicenseDocument(context: Context): Result<String> =
    runCatching { OpenSourceNotices.readAll(context) }

/** 把源码包写到用户选的位置；先清 saving，再给出结果文字（失败以「导出失败」开头）。 */
private suspend fun saveSourceLicenses(
    context: Context,
    target: android.net.Uri,
    setSaving: (Boolean) -> Unit,
    setResult: (String) -> Unit,
) {
    // Any Exception from the write, including a bad target Uri, becomes the failure message rather
    // than crashing the dialog.
    val result = try {
        withContext(Dispatchers.IO) { context.writeCoveredSources(target) }
        "源码包已保存"
    } catch (e: Exception) {
        "导出失败，请换个位置再试"
    }
    // This runs back on the caller's dispatcher after withContext returns, so the Compose state
    // setters are not called from the IO thread.
    setSaving(false)
    setResult(result)
}
