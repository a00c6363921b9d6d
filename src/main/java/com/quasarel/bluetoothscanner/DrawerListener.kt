package com.quasarel.bluetoothscanner

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Sends one callback to the controller, true from onDrawerOpened and false from onDrawerClosed; the view is not used.
 */
class DrawerListener(private val controller: DrawerController) : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerOpened(drawerView: View) {
        controller.onDrawerStateChanged(true)
    }

    override fun onDrawerClosed(drawerView: View) {
        controller.onDrawerStateChanged(false)
    }
}
