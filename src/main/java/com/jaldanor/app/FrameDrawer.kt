package com.jaldanor.app

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * GLES2 画一帧：从解码器的 OES 纹理按裁窗取样，叠聚光/虚化/提亮、旁人马赛克，再贴挡脸贴纸。
 * 须在 EGL 上下文 current 的线程上创建与使用。
 */
class FrameDrawer {
    /** 一帧要画的东西，坐标均为源画面归一化坐标（左上原点）。 */
    class Frame(
        val crop: FloatArray,              // x0, y0, w, h
        val spots: List<FloatArray>,       // 清晰/提亮区 cx, cy, rx, ry（ry<=0 为竖带）
        val blur: Float,                   // 区外虚化半径（源像素），0 = 不虚化
        val dim: Float, val bright: Float, // 区外/区内亮度倍率
        val masks: List<FloatArray>,       // 马赛克椭圆 cx, cy, rx, ry
        val sticker: FloatArray?,          // x, y, 半宽, 半高
        val fillOutside: Boolean,          // 裁窗超出画面的部分用虚化填充
    )

    private val quad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0) }
    private val stickerQuad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    // 位图第 0 行在纹理 t=0，即贴纸上沿
    private val stickerUv: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply { put(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)); position(0) }
    private val frameProg = program(VERTEX, FRAGMENT)
    private val stickerProg = program(STICKER_VERTEX, STICKER_FRAGMENT)
    private var stickerTex = 0

    /** 解码器输出的外部纹理。 */
    val oesTex: Int = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0].also {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, it)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    fun draw(texMatrix: FloatArray, f: Frame, outW: Int, outH: Int, srcW: Int, srcH: Int) {
        GLES20.glViewport(0, 0, outW, outH)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(frameProg)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex)
        GLES20.glUniform1i(loc(frameProg, "uTex"), 0)
        GLES20.glUniformMatrix4fv(loc(frameProg, "uTexM"), 1, false, texMatrix, 0)
        GLES20.glUniform4fv(loc(frameProg, "uCrop"), 1, f.crop, 0)
        GLES20.glUniform2f(loc(frameProg, "uPx"), 1f / srcW, 1f / srcH)
        val spotN = minOf(f.spots.size, 2)
        GLES20.glUniform1i(loc(frameProg, "uSpotN"), spotN)
        if (spotN > 0) GLES20.glUniform4fv(loc(frameProg, "uSpot"), spotN, flat(f.spots.take(2)), 0)
        GLES20.glUniform1f(loc(frameProg, "uBlur"), f.blur)
        GLES20.glUniform1f(loc(frameProg, "uDim"), f.dim)
        GLES20.glUniform1f(loc(frameProg, "uBright"), f.bright)
        val maskN = minOf(f.masks.size, MAX_MASKS)
        GLES20.glUniform1i(loc(frameProg, "uMaskN"), maskN)
        if (maskN > 0) GLES20.glUniform4fv(loc(frameProg, "uMask"), maskN, flat(f.masks.take(MAX_MASKS)), 0)
        GLES20.glUniform1f(loc(frameProg, "uMaskRect"), if (FeatureFlags.faceMaskPortraitShape) 0f else 1f)
        GLES20.glUniform1f(loc(frameProg, "uFill"), if (f.fillOutside) 1f else 0f)
        val pos = GLES20.glGetAttribLocation(frameProg, "aPos")
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        f.sticker?.let { drawSticker(it, f.crop) }
    }

    private fun drawSticker(s: FloatArray, crop: FloatArray) {
        if (stickerTex == 0) stickerTex = upload(EmojiSticker.get(RenderPlanner.STICKER_PX))
        // 源归一化坐标 → 输出 NDC（y 向上）
        val x0 = (s[0] - s[2] - crop[0]) / crop[2] * 2 - 1; val x1 = (s[0] + s[2] - crop[0]) / crop[2] * 2 - 1
        val y0 = 1 - (s[1] + s[3] - crop[1]) / crop[3] * 2; val y1 = 1 - (s[1] - s[3] - crop[1]) / crop[3] * 2
        stickerQuad.clear(); stickerQuad.put(floatArrayOf(x0, y0, x1, y0, x0, y1, x1, y1)); stickerQuad.position(0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(stickerProg)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, stickerTex)
        GLES20.glUniform1i(loc(stickerProg, "uTex"), 1)
        val pos = GLES20.glGetAttribLocation(stickerProg, "aPos")
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, stickerQuad)
        val uv = GLES20.glGetAttribLocation(stickerProg, "aUv")
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, stickerUv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    fun release() {
        GLES20.glDeleteProgram(frameProg); GLES20.glDeleteProgram(stickerProg)
        GLES20.glDeleteTextures(2, intArrayOf(oesTex, stickerTex), 0)
    }

    private fun upload(bmp: Bitmap): Int {
        val t = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        return t
    }

    private fun flat(l: List<FloatArray>) = FloatArray(l.size * 4) { l[it / 4].getOrElse(it % 4) { 0f } }
    private fun loc(p: Int, name: String) = GLES20.glGetUniformLocation(p, name)

    private fun program(vs: String, fs: String): Int {
        fun shader(type: Int, src: String) = GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, src); GLES20.glCompileShader(it)
        }
        return GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, shader(GLES20.GL_VERTEX_SHADER, vs))
            GLES20.glAttachShader(it, shader(GLES20.GL_FRAGMENT_SHADER, fs))
            GLES20.glLinkProgram(it)
            val ok = IntArray(1); GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, ok, 0)
            check(ok[0] != 0) { "GL program link failed: ${GLES20.glGetProgramInfoLog(it)}" }
        }
    }

    private companion object {
        const val MAX_MASKS = 8
        const val VERTEX = """
attribute vec2 aPos;
varying vec2 vUv;
void main() { gl_Position = vec4(aPos, 0.0, 1.0); vUv = vec2(aPos.x * 0.5 + 0.5, 0.5 - aPos.y * 0.5); }
"""
        const val FRAGMENT = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES uTex;
uniform mat4 uTexM;
uniform vec4 uCrop;
uniform vec2 uPx;
uniform int uSpotN;
uniform vec4 uSpot[2];
uniform float uBlur;
uniform float uDim;
uniform float uBright;
uniform int uMaskN;
uniform vec4 uMask[8];
uniform float uMaskRect;
uniform float uFill;
varying vec2 vUv;
vec4 tex(vec2 p) {
  vec2 q = clamp(p, 0.0, 1.0);
  return texture2D(uTex, (uTexM * vec4(q.x, 1.0 - q.y, 0.0, 1.0)).xy);
}
vec4 blurred(vec2 p, float r) {
  vec4 s = tex(p);
  for (int i = 0; i < 12; i++) {
    float a = float(i) * 0.5236;
    vec2 d = vec2(cos(a), sin(a)) * uPx * r;
    s += tex(p + d) + tex(p + d * 0.5);
  }
  return s / 25.0;
}
void main() {
  vec2 p = uCrop.xy + vUv * uCrop.zw;
  for (int i = 0; i < 8; i++) {
    if (i >= uMaskN) break;
    vec2 d = (p - uMask[i].xy) / uMask[i].zw;
    bool inside = uMaskRect > 0.5 ? (abs(d.x) < 1.0 && abs(d.y) < 1.0) : dot(d, d) < 1.0;
    if (inside) { vec2 cell = uMask[i].zw * 0.35; p = (floor(p / cell) + 0.5) * cell; }
  }
  float inSpot = 0.0;
  for (int i = 0; i < 2; i++) {
    if (i >= uSpotN) break;
    vec4 s = uSpot[i];
    float d = s.w > 0.0 ? length((p - s.xy) / s.zw) : abs(p.x - s.x) / s.z;
    inSpot = max(inSpot, 1.0 - smoothstep(0.85, 1.15, d));
  }
  vec4 c = tex(p);
  if (uSpotN > 0) {
    if (uBlur > 0.0) c = mix(blurred(p, uBlur), c, inSpot);
    c.rgb *= mix(uDim, uBright, inSpot);
  }
  bool outside = p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0;
  if (outside && uFill > 0.5) c = blurred(clamp(p, 0.0, 1.0), 24.0);
  gl_FragColor = vec4(c.rgb, 1.0);
}
"""
        const val STICKER_VERTEX = """
attribute vec2 aPos;
attribute vec2 aUv;
varying vec2 vUv;
void main() { gl_Position = vec4(aPos, 0.0, 1.0); vUv = aUv; }
"""
        const val STICKER_FRAGMENT = """
precision mediump float;
uniform sampler2D uTex;
varying vec2 vUv;
void main() { gl_FragColor = texture2D(uTex, vUv); }
"""
    }
}
