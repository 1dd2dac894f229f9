package com.jaldanor.app

 // 一个可用版本：版本号、版本名、下载地址与更新说明。
 data class VersionOffer(
     val versionCode: Int,
     val versionName: String,
     val downloadURL: String,
     val releaseNotes: String,
 )
