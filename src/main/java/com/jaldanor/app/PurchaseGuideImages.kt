/*
 * Lazily builds one shared Coil ImageLoader for purchase-guide images. It caches up to 20 MiB on
 * disk in its own cache subdirectory regardless of HTTP cache headers, and its OkHttp client
 * follows no redirects and allows 8 seconds to connect or read and 16 seconds for a whole call.
 */
package com.jaldanor.app

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object PurchaseGuideImages {
    @Volatile private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader =
        loader ?: synchronized(this) {
            // The second null check under the lock stops two racing first callers from each
            // building a loader.
            loader ?: create(context).also { loader = it }
        }

    internal fun create(
        context: Context,
        client: OkHttpClient = OkHttpClient(),
    ): ImageLoader {
        val applicationContext = context.applicationContext
        return ImageLoader.Builder(applicationContext)
            .diskCache {
                DiskCache.Builder()
                    .directory(File(context.cacheDir, "purchase-guide-images"))
                    .maxSizeBytes(20L * 1024 * 1024)
                    .build()
            }
            .respectCacheHeaders(false)
            .okHttpClient {
                client.newBuilder()
                    .followSslRedirects(false)
                    .followRedirects(false)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .callTimeout(16, TimeUnit.SECONDS)
                    .build()
            }
            .build()
    }
}
