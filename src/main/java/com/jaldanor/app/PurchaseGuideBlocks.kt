/*
 * Renders guide blocks as a vertical column spaced 20 dp apart, with headings and paragraphs as
 * styled text and pictures loaded asynchronously through Coil. Each picture reserves its space up
 * front from the block's declared width and height, so the column does not shift when the image
 * arrives or fails.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

@Composable
fun PurchaseGuideBlocks(blocks: List<GuideBlock>, loader: ImageLoader? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Keying each block by its value keeps a picture's remembered request attached to its own
        // block when the list is reordered or items are inserted.
        blocks.forEach { block ->
            key(block) {
                when (block) {
                    is GuideBlock.Heading -> Text(block.text, color = SD.ink, fontSize = 18.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold)
                    is GuideBlock.Paragraph -> Text(block.text, color = SD.ink, fontSize = 16.sp, lineHeight = 27.sp)
                    is GuideBlock.Picture -> {
                        val context = LocalContext.current
                        // The request is rebuilt only when the URL or context changes, so
                        // recomposition reuses the same request object.
                        val request = remember(block.url, context) {
                            // The disk cache entry is keyed by the image URL.
                            ImageRequest.Builder(context).data(block.url).diskCacheKey(block.url).build()
                        }
                        // The aspect ratio is width divided by height as a float, so an 800 × 1200
                        // block gives about 0.667 and the box is 1.5 times as tall as it is wide.
                        // Blocks from decode have both sides at least 64, which keeps the ratio
                        // positive. The empty loading box fills that reserved area.
                        SubcomposeAsyncImage(
                            model = request,
                            contentDescription = block.alt,
                            // Without an explicit loader, the shared guide image loader is used.
                            imageLoader = loader ?: PurchaseGuideImages.get(context),
                            modifier = Modifier.fillMaxWidth().aspectRatio(block.width / block.height.toFloat()),
                            loading = { Box(Modifier.fillMaxSize()) },
                            error = { Text("图片加载失败\n${block.alt}", color = SD.sub, fontSize = 14.sp, lineHeight = 24.sp) },
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
    }
}
