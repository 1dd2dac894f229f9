/*
 * Builds the home screen: a header with import, settings and membership actions, then the saved
 * works in rows of two, with a select mode for batch deletion and a long-press menu that leads to
 * a rename dialog. Works load off the main thread into one list state. The rename path reloads
 * that list, and the delete routine receives it together with the selection state. Importing a
 * video and opening a work both reset AppState, write the fields the next screen reads, and only
 * then navigate, so those writes must come before navigate.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：品牌与导入、作品库（打开 / 长按重命名 / 选择后删除）、协议入口与备案页脚。 */
@Composable
fun HomeScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val store = LocalCommercial.current
    val scope = rememberCoroutineScope()
    // Starts empty and is filled by the effect below, so the first frames render no cards at all.
    val works = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
    // Separates "not loaded yet" from "loaded and empty", so the empty placeholder appears only
    // after the first load finishes instead of flashing during it.
    var loaded by remember { mutableStateOf(false) }
    val selectMode = remember { mutableStateOf(false) }
    // Selection is kept as a set of work ids. The header toggle, the cards and the delete routine
    // all share it, and every toggle of select mode clears it.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Pairs the long-pressed work with the card's screen bounds, which anchor the rename menu;
    // null means no menu is shown.
    var menuFor by remember { mutableStateOf<Pair<WorkItem, Rect>?>(null) }
    // The work whose rename dialog is open. Choosing the menu item moves the work from menuFor to
    // here.
    var renaming by remember { mutableStateOf<WorkItem?>(null) }
    // Re-runs each time home re-enters composition, so a work made meanwhile shows up.
    LaunchedEffect(Unit) {
        works.value = withContext(Dispatchers.IO) { loadWorksForHome(ctx) }
        loaded = true
    }
    // 系统视频选择器：选中的视频作为新一组的原片，进入导入页
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The reset runs before the URIs are written so it cannot undo them. Raw and working
            // URIs both start as the picked file; ImportScreen later treats a videoUri that
            // differs from the raw one as a cut clip.
            AppState.reset()
            AppState.rawVideoUri = uri
            AppState.videoUri = uri
            nav.navigate("import")
        }
    }
    // The whole page scrolls as one column, so the grid is built from plain Rows rather than a
    // lazy grid, and every card is composed even when off screen.
    Column(
        Modifier.fillMaxSize().background(SD.bg).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
    ) {
        HomeBrandAndImport(
            trailingAction = {
                HomeHeaderActions(
                    isMember = store.unlocked,
                    onMembership = { store.openMembership() },
                    onSettings = { nav.navigate("settings") { launchSingleTop = true } },
                )
            },
            onImport = { picker.launch("video/*") },
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("我的作品", Modifier.weight(1f), color = SD.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The toggle shows only when at least one work exists. Clearing the selection on every
            // toggle means a new select mode starts with nothing checked and cancelling drops the
            // picks.
            if (works.value.isNotEmpty()) TextButton(onClick = {
                selectMode.value = !selectMode.value
                selected.value = emptySet()
            }) { Text(if (selectMode.value) "取消" else "选择", color = SD.accentDeep, fontSize = 14.sp) }
        }
        Spacer(Modifier.height(8.dp))
        // Gated on loaded so the still-empty list during the first load does not show the empty
        // placeholder.
        if (loaded && works.value.isEmpty()) HomeEmptyWorks()
        // chunked(2) makes rows of two. For example, five works give rows [1,2], [3,4] and [5].
        works.value.chunked(2).forEach { pair ->
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // In select mode a tap toggles this work's id in the set; otherwise it opens the
                // work. A long press passes the card's current screen bounds up to anchor the
                // menu.
                pair.forEach { w ->
                    WorkCard(
                        w, Modifier.weight(1f), selectMode.value, w.id in selected.value,
                        onClick = {
                            if (!selectMode.value) openWork(w, nav)
                            else selected.value = if (w.id in selected.value) selected.value - w.id else selected.value + w.id
                        },
                        onLongPress = { menuFor = w to it },
                    )
                }
                // A lone card in the last row is paired with an equal-weight spacer, so it keeps
                // half the width instead of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // The label shows the live selection count, and the button is shown even at zero. The set
        // is copied to a list at tap time, so the routine gets the selection as it was when
        // tapped.
        if (selectMode.value) {
            PrimaryButton("删除所选（${selected.value.size}）") {
                scope.launch { deleteSelected(selected.value.toList(), ctx, works, selectMode, selected) }
            }
        }
        Spacer(Modifier.height(12.dp))
        HomeAgreementsLink()
        HomeIcpFooter()
    }
    // Drawn after the Column so the menu sits above the page. Picking the rename item closes the
    // menu and opens the dialog for the same work.
    menuFor?.let { (w, anchor) ->
        WorkRenameMenu(anchor, onDismiss = { menuFor = null }) { menuFor = null; renaming = w }
    }
    // The dialog is prefilled with the custom name, or empty when there is none. onSave runs
    // renameWork on IO. The last lambda closes the dialog and reloads the works on IO, so the grid
    // shows the new name.
    renaming?.let { w ->
        WorkRenameDialog(
            w.customName.orEmpty(),
            onDismiss = { renaming = null },
            onSave = { withContext(Dispatchers.IO) { renameWork(ctx, w, it) } },
        ) {
            renaming = null
            scope.launch { works.value = withContext(Dispatchers.IO) { loadWorksAfterRename(ctx) } }
        }
    }
}

// 从作品进入成片页：带上作品的成片与效果，不带原片（成片页据 fromWork 不再提供生成）。
private fun openWork(w: WorkItem, nav: NavHostController) {
    // The reset comes first, then the work's id, effect and output paths are written. A missing
    // vertical or horizontal output leaves that path null.
    AppState.reset()
    AppState.fromWork = true
    AppState.workId = w.id
    AppState.effect = w.effect
    AppState.outputVertical = w.vertical?.path
    AppState.outputHorizontal = w.horizontal?.path
    nav.navigate("preview")
}

@Composable
private fun WorkCard(
    w: WorkItem,
    modifier: Modifier,
    selecting: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
    onLongPress: (Rect) -> Unit,
) {
    // bounds holds the card's latest screen rectangle from each layout pass, so a long press
    // reports where the card is now. It stays Rect.Zero until the first layout.
    val view = LocalView.current
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // 封面：缓存 → cover.jpg → 成片的海报帧
    val cover by produceState<Bitmap?>(CoverCache.get(w.id), w.id) {
        if (value == null) value = withContext(Dispatchers.IO) {
            // Tries the stored cover first, then a poster frame from the vertical output, and uses
            // the horizontal output only when there is no vertical one. If every source fails,
            // cover stays null and only the box background shows.
            loadCover(w) ?: (w.vertical ?: w.horizontal)?.let { loadPoster(it.path) }
        }
    }
    // A long press is ignored while selecting, so the rename menu cannot open during selection;
    // plain taps always reach onClick.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(SD.soft)
            .onGloballyPositioned { bounds = workBoundsOnScreen(it, view) }
            .combinedClickable(onLongClick = { if (!selecting) onLongPress(bounds) }, onClick = onClick)
    ) {
        // A fixed 3:4 frame keeps cards aligned whether or not a cover has loaded; Crop fills it
        // without letterboxing.
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f).background(SD.line)) {
            cover?.let {
                Image(it.asImageBitmap(), null, Modifier.fillMaxSize().testTag("work_cover_${w.id}"), contentScale = ContentScale.Crop)
            }
            // The check circle appears only in select mode: filled accent with a tick when
            // checked, translucent white otherwise.
            if (selecting) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(8.dp).size(22.dp).clip(CircleShape)
                        .background(if (checked) SD.accent else Color.White.copy(alpha = .85f)),
                    contentAlignment = Alignment.Center,
                ) { if (checked) Text("✓", color = Color.White, fontSize = 13.sp) }
            }
        }
        WorkCaptionRow(w)
    }
}
