package com.quasarel.bluetoothscanner

/**
 * Told by DrawerListener when the navigation drawer opens (true) or closes (false).
 */
interface DrawerController {
    fun onDrawerStateChanged(isOpened: Boolean)
}
