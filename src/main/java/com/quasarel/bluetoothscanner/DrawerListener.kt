package com.quasarel.bluetoothscanner

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Sends one callback to the controller, true from a and false from b; the view is not used.
 */
class DrawerListener(private val controller: DrawerController) : DrawerLayout.h_2() {
    override fun a(drawerView: View) {
        controller.onDrawerStateChanged(true)
    }

    override fun b(drawerView: View) {
        controller.onDrawerStateChanged(false)
    }
}
