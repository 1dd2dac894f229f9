package com.jaldanor.app

// The user's answer to the notice.
internal enum class NoticeChoice { ACCEPTED, DECLINED }
