/*
 * Shows a short toast with the SecurityException message after "Error: "; a null message appears
 * as "null".
 */
package com.quasarel.bluetoothscanner

import android.widget.Toast
import app.finddevice.showToast

@Suppress("DEPRECATION")
internal class ConnectionErrorCoroutine (
    private val activity: MainActivity,
    private val error: SecurityException
){
    fun runCoroutine(){
        val errorMessage = String.format("Error: %s", error.message.toString())
        showToast(activity, errorMessage, Toast.LENGTH_SHORT)
    }
}
