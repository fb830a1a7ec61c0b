package com.obnomex.munchenmerkur

import com.obnomex.util.FLog

/** The app's debug log line, as the Kotlin classes call it. */
fun logMsg(tag: String, msg: String) = FLog.log(tag, msg)
