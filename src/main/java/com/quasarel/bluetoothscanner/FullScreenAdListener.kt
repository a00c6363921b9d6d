package com.quasarel.bluetoothscanner

import h3.k_2

/**
 * Both overrides only pass the call to the activity; this listener keeps no state.
 */
class FullScreenAdListener(private val activity: MainActivity): k_2() {
    override fun b() {
        activity.triggerRefresh()
    }

    override fun e() {
        activity.setFileExporter(null)
    }
}
