/*
 * Initializes Detector with the context, then returns the boxes it detects in the bitmap.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap

suspend fun detectBoxes(ctx: Context, bmp: Bitmap): List<Box> {
    Detector.init(ctx)
    return Detector.detect(bmp)
}
