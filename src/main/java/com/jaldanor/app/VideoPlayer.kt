package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

// 成片页的原位播放器：系统 MediaPlayer 画到 TextureView 上，循环播放；点按暂停/继续。
// 导航动画结束后才起播；blocked 时不播，点按只回调 onBlockedPlay；离开前台时暂停。

/** 成片的显示宽高比（按 rotation 转正）；读不出为 0。 */
fun videoAspect(path: String): Float {
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(path)
        fun meta(k: Int) = mmr.extractMetadata(k)?.toIntOrNull() ?: 0
        val w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val rot = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        if (w <= 0 || h <= 0) 0f else if (rot % 180 != 0) h.toFloat() / w else w.toFloat() / h
    } catch (_: Exception) {
        0f
    } finally {
        runCatching { mmr.release() }
    }
}

@Composable
fun VideoPlayer(
    path: String,
    modifier: Modifier,
    transitionSettled: Boolean,
    overlay: Bitmap?,
    onPosition: (Int) -> Unit,
    onBlockedPlay: () -> Unit,
    blocked: Boolean,
) {
    var prepared by remember { mutableStateOf(false) }
    // 用户点了暂停就不再自动起播
    var paused by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    val player = remember(path) {
        MediaPlayer().apply {
            isLooping = true
            setOnPreparedListener { prepared = true }
            runCatching { setDataSource(path); prepareAsync() }
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }

    // 离开前台暂停（作为用户暂停处理，回来不自动续播）
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, player) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE && player.isPlaying) { player.pause(); playing = false; paused = true }
        }
        owner.lifecycle.addObserver(observer)
        VideoPlayerObserverDisposeEffect(owner, observer)
    }

    LaunchedEffect(prepared, transitionSettled, blocked, paused) {
        if (prepared && transitionSettled && !blocked && !paused) { player.start(); playing = true }
        else if (blocked && player.isPlaying) { player.pause(); playing = false }
    }
    val currentOnPosition by rememberUpdatedState(onPosition)
    LaunchedEffect(playing) {
        while (playing) { currentOnPosition(player.currentPosition); delay(200) }
    }

    Box(modifier.semantics { contentDescription = "成片播放" }.clickable {
        when {
            blocked -> onBlockedPlay()
            playing -> { player.pause(); playing = false; paused = true }
            else -> paused = false
        }
    }) {
        AndroidView(
            factory = { c ->
                TextureView(c).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { player.setSurface(Surface(st)) }
                        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { runCatching { player.setSurface(null) }; return true }
                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // 样式预览帧盖在视频上
        overlay?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        if (!playing) Text("▶", color = Color.White, fontSize = 34.sp, modifier = Modifier.align(Alignment.Center))
    }
}
