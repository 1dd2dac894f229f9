/*
 * GL drawing reaches the wrapped Surface through an EGL window surface: the caller makes it
 * current, renders, optionally stamps a time, then swaps. The owning instance builds the display,
 * an ES2 context and a recordable config in init. release undoes only what this instance created,
 * then releases the Surface.
 */
package com.jaldanor.app

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.view.Surface

/**
 * EGL 窗口表面（把 GL 渲染结果送入编码器输入 Surface）。
 * shareWith 非 null：复用其 display/context/config，只新建窗口表面；仅拥有者销毁上下文。
 */
class InputSurface(private val surface: Surface, shareWith: InputSurface? = null) {
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var eglSurface = EGL14.EGL_NO_SURFACE
    private val ownsContext = shareWith == null
    private var config: EGLConfig? = null

    init {
        if (shareWith == null) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // version receives the major number at index 0 and the minor number at index 1.
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            val n = IntArray(1)
            // RGB888、ES2 可渲染、可录制（供 MediaCodec 输入面使用）
            val attribs = intArrayOf(EGL14.EGL_RED_SIZE,8,EGL14.EGL_GREEN_SIZE,8,EGL14.EGL_BLUE_SIZE,8,
                EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,EGLExt.EGL_RECORDABLE_ANDROID,1,EGL14.EGL_NONE)
            // Only one matching config is requested, and configs[0] serves both the context and
            // the window surface.
            EGL14.eglChooseConfig(display,attribs,0,configs,0,1,n,0)
            config = configs[0]
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION,2,EGL14.EGL_NONE), 0)
            eglSurface = EGL14.eglCreateWindowSurface(display,configs[0],surface, intArrayOf(EGL14.EGL_NONE),0)
        } else {
            // These handles are copied once; releasing the owner does not reset them here.
            display = shareWith.display
            context = shareWith.context
            config = shareWith.config
            eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        }
    }
    fun makeCurrent() { EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context) }
    /**
     * setPresentationTime must come before this call, because the timestamp applies to the frame
     * that the swap posts.
     */
    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, eglSurface)
    /** 给当前帧设置呈现时间戳（纳秒）。 */
    fun setPresentationTime(ns: Long) { EGLExt.eglPresentationTimeANDROID(display, eglSurface, ns) }
    fun release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            if (ownsContext) {
                // The owner unbinds the context before destroying the surface and context and
                // terminating the display.
                EGL14.eglMakeCurrent(display,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display,eglSurface); EGL14.eglDestroyContext(display,context); EGL14.eglTerminate(display)
            } else {
                EGL14.eglDestroySurface(display, eglSurface)
            }
        }
        // Handles are reset so a later release skips the EGL calls.
        display = EGL14.EGL_NO_DISPLAY; context = EGL14.EGL_NO_CONTEXT; eglSurface = EGL14.EGL_NO_SURFACE
        surface.release()
    }
}
