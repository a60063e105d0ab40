/*
 * Loads the native miner library and its JNI bridge once, then exposes a start that takes a
 * command line, and a stop request.
 */
package net.velvebex.hoodroid

import kotlin.jvm.JvmStatic

object MinerBridge {

    init {
        System.loadLibrary("miner")        // lib miner (NDK)
        System.loadLibrary("minerbridge")  // bridge JNI
    }

    @JvmStatic
    external fun startWithCmdline(cmdline: String): Int

    @JvmStatic
    external fun requestStop()
}
