/*
 * Runs a render inside a foreground service and publishes progress, state and the error text
 * through companion-level fields that the UI can observe without binding. start resets those
 * fields and launches the service. onStartCommand enters the foreground with a 0% notification and
 * runs runRender on a background scope. runRender reads its inputs from AppState, calls renderMode
 * for the vertical round and then the landscape round, and maps each round's fraction onto overall
 * progress. It ends in done or fail, each of which posts a result notification and stops the
 * service.
 */
package com.jaldanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// 前台服务：在服务中执行渲染，进度与状态通过 StateFlow 全局可见，并以系统通知展示。
// 渲染编排复用 renderMode。
class RenderService : Service() {
    enum class State { IDLE, RUNNING, DONE, FAILED }

    /**
     * The Default dispatcher keeps the render work off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    companion object {
        private const val CH_ID = "render_progress"
        private const val NOTIF_ID = 4201
        private val _progress = MutableStateFlow(0f)
        val progress: StateFlow<Float> = _progress
        private val _state = MutableStateFlow(State.IDLE)
        val state: StateFlow<State> = _state
        @Volatile var errorMsg: String? = null
            private set

        fun start(ctx: Context) {
            // State becomes RUNNING before the service even starts, so observers never see a stale
            // DONE or FAILED or an old error between calls.
            _state.value = State.RUNNING
            _progress.value = 0f
            errorMsg = null
            ctx.startForegroundService(Intent(ctx, RenderService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        // This is done immediately because a service started with startForegroundService must call
        // startForeground promptly.
        startForeground(NOTIF_ID, buildNotif(0, "正在生成专属你的直拍视频…"))
        scope.launch { runRender() }
        // If the process is killed, the system does not restart the service, so an interrupted
        // render is not resumed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun runRender() {
        // 从 AppState 读取生成参数
        val effect = AppState.effect
        val videoUri = AppState.videoUri
        val seed = AppState.subjectSeed
        if (videoUri == null || seed == null) { fail("生成信息好像丢了，请重新选一次主角"); return }
        // Cleared so that the landscape check and the final outcome reflect only errors raised
        // during this run.
        AppState.genError = null
        val both = effect == "both"

        // both 时竖屏占进度前半、横屏占后半
        if (effect == "vertical" || both) {
            renderMode(applicationContext, VideoRenderer.Mode.VERTICAL) { f -> update(if (both) f * 0.5f else f) }
        }
        // The landscape round is skipped if the vertical round has set genError.
        if (AppState.genError == null && (effect == "horizontal" || both)) {
            // For example, in both mode a landscape fraction of 0.4 maps to 0.5 + 0.2 = 0.7
            // overall.
            renderMode(applicationContext, VideoRenderer.Mode.LANDSCAPE) { f -> update(if (both) 0.5f + f * 0.5f else f) }
        }

        _progress.value = 1f
        // With no error and neither output present, the run still ends as a generic failure.
        val produced = AppState.outputVertical != null || AppState.outputHorizontal != null
        val err = AppState.genError
        when {
            err != null -> fail(err)
            produced -> done()
            else -> fail("生成没有成功，请重试")
        }
    }

    private fun update(p: Float) {
        _progress.value = p.coerceIn(0f, 1f)
        // The percentage is truncated, so 0.999 shows as 99 until the final result notification
        // replaces the progress one.
        nm().notify(NOTIF_ID, buildNotif((p * 100).toInt(), "正在生成专属你的直拍视频…"))
    }

    /**
     * The result uses id 4202, not the progress id, so it stays visible after finish removes the
     * ongoing notification.
     */
    private fun done() { _state.value = State.DONE; nm().notify(4202, doneNotif("你的直拍视频生成好啦", "点我回去看", true)); finish() }
    private fun fail(msg: String) { errorMsg = msg; _state.value = State.FAILED; nm().notify(4202, doneNotif("生成没成功", msg, false)); finish() }
    private fun finish() { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    private fun ensureChannel() {
        // Creating a channel that already exists on a later start does not add a duplicate.
        val ch = NotificationChannel(CH_ID, "视频生成", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        nm().createNotificationChannel(ch)
    }
    private fun contentIntent() = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP },
        PendingIntent.FLAG_IMMUTABLE)

    private fun baseBuilder() = Notification.Builder(this, CH_ID)
    private fun buildNotif(pct: Int, text: String): Notification =
        baseBuilder().setContentTitle("生成中 $pct%").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, pct, false).setOngoing(true).setContentIntent(contentIntent()).build()
    private fun doneNotif(title: String, text: String, ok: Boolean): Notification =
        baseBuilder().setContentTitle(title).setContentText(text)
            .setSmallIcon(if (ok) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
            .setAutoCancel(true).setContentIntent(contentIntent()).build()
}
