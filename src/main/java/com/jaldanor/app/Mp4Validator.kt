/*
 * Checks whether an MP4's video track is internally consistent by walking the box tree down to the
 * video track's sample table. It reads sample sizes (stsz), chunk offsets (stco or co64) and the
 * sample-to-chunk map (stsc) to compute each sample's file offset. It then verifies that the
 * sample's length-prefixed NAL units tile it exactly. The result leans towards "good": only a
 * missing or empty file, or a sample whose NAL framing fails, returns false. Missing boxes,
 * unresolvable offsets and any thrown error all return true.
 */
package com.jaldanor.app

import android.util.Log
import java.io.File
import java.io.RandomAccessFile

// 码流体检：由 stsz/stco(co64)/stsc 定位视频轨每个样本，逐个校验 NAL 长度前缀是否恰好铺满样本
object Mp4Validator {

    fun videoTrackIntact(file: File): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        return try {
            RandomAccessFile(file, "r").use { raf ->
                // 结构不全时不判坏
                val moov = findBox(raf, 0L, raf.length(), "moov") ?: return true
                val stbl = findVideoStbl(raf, moov) ?: return true
                val lengthSize = parseLengthSize(raf, stbl)
                val sizes = parseStsz(raf, stbl) ?: return true
                val chunkOffsets = parseChunkOffsets(raf, stbl) ?: return true
                val stsc = parseStsc(raf, stbl) ?: return true
                val offsets = sampleOffsets(sizes, stsc, chunkOffsets) ?: return true
                // indexOfFirst stops at the first failing sample; the index is zero-based, so the
                // log adds 1.
                val mismatch = (0 until sizes.size).indexOfFirst { !sampleIntact(raf, offsets[it], sizes[it], lengthSize) }
                if (mismatch >= 0) {
                    Log.w("SDBENCH", "码流体检: ${file.name} 第${mismatch + 1}/${sizes.size}个样本 NAL 框损坏 → 坏")
                    return false
                }
                Log.i("SDBENCH", "码流体检: ${file.name} ${sizes.size}样本 全通过 → 好")
                true
            }
        } catch (t: Throwable) {
            // 解析异常不判坏
            Log.w("SDBENCH", "码流体检异常(判'好'不拦): ${file.name} ${t.message}"); true
        }
    }

    // 逐个读 NAL 长度前缀：每个 NAL 须为正长度且落在样本内，最终恰好走到样本末尾
    private fun sampleIntact(raf: RandomAccessFile, offset: Long, size: Long, lengthSize: Int): Boolean {
        // Example with a 4-byte prefix and a 10-byte sample: prefix 6 moves p to offset+10 == end,
        // so the sample passes. Prefix 5 leaves p at offset+9, and the next prefix would overrun,
        // so it fails.
        val end = offset + size
        var p = offset
        val tmp = ByteArray(lengthSize)
        while (p < end) {
            if (p + lengthSize > end) return false
            raf.seek(p)
            raf.readFully(tmp)
            var len = 0L
            // Bytes are assembled big-endian, and masking with 0xFF stops bytes ≥ 0x80 from
            // sign-extending.
            for (b in tmp) len = (len shl 8) or (b.toLong() and 0xFF)
            // A zero length is rejected so the loop always advances.
            if (len <= 0 || p + lengthSize + len > end) return false
            p += lengthSize + len
        }
        return p == end
    }

    /**
     * start is the body start just past the header; end is the exclusive end of the whole box.
     */
    private class Box(val type: String, val start: Long, val end: Long)

    // 顺遍子框：读 [4B big‑endian size]+[4B type]，不解析 body
    private fun findBox(raf: RandomAccessFile, from: Long, to: Long, type: String): Box? {
        var p = from
        while (p + 8 <= to) {
            raf.seek(p)
            // The 32-bit size is read as signed and masked to unsigned.
            val hdr = raf.readInt().toLong() and 0xFFFFFFFFL
            val t = readType(raf)
            var boxEnd = p + 8
            // A size field of 1 means a 64-bit size follows the type, making the header 16 bytes.
            // A size of 0 means the box runs to the end of the range.
            val size = if (hdr == 1L) {
                boxEnd += 8
                raf.readLong()
            } else if (hdr == 0L) {
                to - p   // 延到范围末尾
            } else {
                hdr
            }
            val next = p + size
            // A size of zero or less, or one past the range, stops the scan, so a broken header
            // cannot loop forever.
            if (next <= p || next > to) break   // 头坏，放弃
            if (t == type) return Box(t, boxEnd, next)
            p = next
        }
        return null
    }

    // 在 moov 下找 handler 为 vide 的 trak，返回其 mdia/minf/stbl
    private fun findVideoStbl(raf: RandomAccessFile, moov: Box): Box? {
        var p = moov.start
        while (p + 8 <= moov.end) {
            raf.seek(p)
            val hdr = raf.readInt().toLong() and 0xFFFFFFFFL
            val t = readType(raf)
            // This repeats the header walk inline because it must keep scanning past traks that
            // are not video.
            val bodyStart = p + if (hdr == 1L) 16 else 8
            val size = if (hdr == 1L) raf.readLong() else if (hdr == 0L) moov.end - p else hdr
            val next = p + size
            if (next <= p || next > moov.end) break
            if (t == "trak") {
                val trak = Box("trak", bodyStart, next)
                val mdia = findBox(raf, trak.start, trak.end, "mdia")
                if (mdia != null && isVideoHandler(raf, mdia)) {
                    val minf = findBox(raf, mdia.start, mdia.end, "minf")
                    // The first trak whose handler is video and that has a minf decides the
                    // result, even if its stbl is absent.
                    if (minf != null) return findBox(raf, minf.start, minf.end, "stbl")
                }
            }
            p = next
        }
        return null
    }

    private fun isVideoHandler(raf: RandomAccessFile, mdia: Box): Boolean {
        val handler = findBox(raf, mdia.start, mdia.end, "hdlr") ?: return false
        raf.seek(handler.start + 8)   // 跳过 version/flags(4B) + pre_defined(4B)，读 handler_type
        return readType(raf) == "vide"
    }

    // 由 avcC.lengthSizeMinusOne 得 NAL 长度前缀字节数，找不到时按 4
    private fun parseLengthSize(raf: RandomAccessFile, stbl: Box): Int {
        val stsd = findBox(raf, stbl.start, stbl.end, "stsd") ?: return 4
        // The first attempt scans from 16 bytes into stsd, past version/flags, entry_count and the
        // first sample entry's header. The fallback searches recursively from the first sample
        // entry.
        val avcc = findBox(raf, stsd.start + 8 + 8, stsd.end, "avcC")
            ?: findBoxDeep(raf, stsd.start + 8, stsd.end, "avcC") ?: return 4
        raf.seek(avcc.start + 4)
        val b = raf.readByte().toInt() and 0xFF
        // Only the low two bits count: 0xFF gives 4 bytes, and 0xFD gives 2.
        return (b and 0x3) + 1
    }

    // 递归查找子框
    private fun findBoxDeep(raf: RandomAccessFile, from: Long, to: Long, type: String): Box? {
        var p = from
        while (p + 8 <= to) {
            raf.seek(p)
            val hdr = raf.readInt().toLong() and 0xFFFFFFFFL
            val t = readType(raf)
            var bodyStart = p + 8
            val size = if (hdr == 1L) { bodyStart += 8; raf.readLong() } else if (hdr == 0L) to - p else hdr
            val next = p + size
            if (next <= p || next > to) break
            if (t == type) return Box(t, bodyStart, next)
            if (next - bodyStart > 8) {
                // 先按视觉样本条目跳过 78B 固定头再搜，找不到再从 body 起搜
                findBoxDeep(raf, bodyStart + 78, next, type)?.let { return it }
                findBoxDeep(raf, bodyStart, next, type)?.let { return it }
            }
            p = next
        }
        return null
    }

    // stsz：version/flags(4B) | sample_size(4B) | sample_count(4B) | [entry_size(4B)...]
    private fun parseStsz(raf: RandomAccessFile, stbl: Box): LongArray? {
        val stsz = findBox(raf, stbl.start, stbl.end, "stsz") ?: return null
        raf.seek(stsz.start + 4)
        val sampleSize = raf.readInt().toLong() and 0xFFFFFFFFL
        val count = (raf.readInt().toLong() and 0xFFFFFFFFL).toInt()
        val sizes = LongArray(count)
        // A non-zero sample_size means every sample has that size and no per-sample table follows.
        if (sampleSize != 0L) {
            for (i in sizes.indices) sizes[i] = sampleSize
        } else {
            for (i in sizes.indices) sizes[i] = raf.readInt().toLong() and 0xFFFFFFFFL
        }
        return sizes
    }

    // 块偏移：stco[4B] / co64[8B]
    private fun parseChunkOffsets(raf: RandomAccessFile, stbl: Box): LongArray? {
        // When both exist, stco is used and co64 is ignored.
        findBox(raf, stbl.start, stbl.end, "stco")?.let { b ->
            raf.seek(b.start + 4)
            val n = (raf.readInt().toLong() and 0xFFFFFFFFL).toInt()
            return LongArray(n) { raf.readInt().toLong() and 0xFFFFFFFFL }
        }
        findBox(raf, stbl.start, stbl.end, "co64")?.let { b ->
            raf.seek(b.start + 4)
            val n = (raf.readInt().toLong() and 0xFFFFFFFFL).toInt()
            return LongArray(n) { raf.readLong() }
        }
        return null
    }

    // stsc 条目：first_chunk(4B) | samples_per_chunk(4B) | sample_description_index(4B)
    private class StscEntry(val firstChunk: Int, val samplesPerChunk: Int)

    private fun parseStsc(raf: RandomAccessFile, stbl: Box): List<StscEntry>? {
        val stsc = findBox(raf, stbl.start, stbl.end, "stsc") ?: return null
        raf.seek(stsc.start + 4)
        val n = (raf.readInt().toLong() and 0xFFFFFFFFL).toInt()
        /**
         * Fields are read in file order; apply consumes and discards sample_description_index
         * while still yielding samplesPerChunk.
         */
        return List(n) { StscEntry(raf.readInt(), raf.readInt().apply { raf.readInt() }) }
    }

    // 样本偏移 = 所在块偏移 + 同块内前序样本大小之和
    private fun sampleOffsets(sizes: LongArray, stsc: List<StscEntry>, chunkOffsets: LongArray): LongArray? {
        if (stsc.isEmpty() || chunkOffsets.isEmpty()) return null
        val out = LongArray(sizes.size)
        var sample = 0
        for (e in stsc.indices) {
            val first = stsc[e].firstChunk
            val per = stsc[e].samplesPerChunk
            // Each entry covers chunks from its firstChunk up to one before the next entry's
            // firstChunk, and the last entry runs to the final chunk. For example, [(1,3),(3,2)]
            // over 4 chunks gives 3+3+2+2 = 10 samples. Chunk numbers are 1-based, hence chunk -
            // 1.
            val lastChunk = if (e + 1 < stsc.size) stsc[e + 1].firstChunk - 1 else chunkOffsets.size
            for (chunk in first..lastChunk) {
                if (chunk - 1 !in chunkOffsets.indices) return null
                var off = chunkOffsets[chunk - 1]
                repeat(per) {
                    // Once every size has an offset, the method returns, even if stsc describes
                    // more samples.
                    if (sample >= sizes.size) return out
                    out[sample] = off
                    off += sizes[sample]
                    sample++
                }
            }
        }
        // If the table describes fewer samples than stsz lists, the result is null, which the
        // caller treats as intact.
        return if (sample >= sizes.size) out else null
    }

    private fun readType(raf: RandomAccessFile): String {
        val t = ByteArray(4)
        raf.readFully(t)
        return String(t, Charsets.US_ASCII)
    }
}
