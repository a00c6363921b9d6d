/*
 * Robolectric tests for UserDefinedDeviceTypeActivity, reached either from a scanned row's
 * customization dialog or opened directly. waitUntil steps the main looper while background work
 * finishes, and open, pickImage and save use it to wait out dialogs and button states. The first
 * test adds, edits and deletes a type and checks what PreferenceLists and AppPreferences hold
 * after each step. The second checks the missing-name and missing-image refusals.
 */
package com.quasarel.bluetoothscanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.finddevice.DeviceInfo
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import com.quasarel.bluetoothscanner.preferences.PreferenceLists
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * User-defined device types, opened from a row's customization dialog: add with a name and
 * an image from the picker, use as unknown, edit, delete.
 */
@RunWith(RobolectricTestRunner::class)
class UserDefinedDeviceTypeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 5 s of wall time. Each round advances the main looper's clock by 20 ms and
     * sleeps 10 ms, so work on other threads can post its results back; otherwise it fails with
     * "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The intent the customization dialog of a found device's row starts. */
    private fun intentFromRow(): Intent {
        // Both permissions are granted before MainActivity is built, so its permission checks
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The shadow adapter is switched on, so the main screen sees Bluetooth as enabled.
        shadowOf(adapter).setEnabled(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sends the system found-device broadcast with one remote device and an RSSI of -60, sent
        // as a Short, as a scan would.
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort())
        )
        val list = main.contentMainBinding.lvScannedDevices
        // The row is added asynchronously, so the test waits for the list to get a child.
        waitUntil { list.childCount > 0 }
        // The first row's customization button opens an AlertDialog, whose add button then starts
        // the type screen.
        list.getChildAt(0).findViewById<View>(R.id.btnConnectedDevicesCustomization).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.btnAddUserDefinedDeviceType).performClick()
        // Robolectric records the started intent instead of launching it; the caller builds the
        // activity from it.
        return shadowOf(main).nextStartedActivity
    }

    /**
     * The default intent opens the screen directly, without going through a scanned row.
     */
    private fun open(intent: Intent = Intent(app, UserDefinedDeviceTypeActivity::class.java)): UserDefinedDeviceTypeActivity {
        val activity = Robolectric.buildActivity(UserDefinedDeviceTypeActivity::class.java, intent).setup().get()
        // Assumes setup has shown a dialog and waits for it to close; getLatestDialog() would be
        // null if none had been shown.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        return activity
    }

    /** Clicks the image, then answers the picker with a PNG file. */
    private fun pickImage(activity: UserDefinedDeviceTypeActivity) {
        activity.findViewById<ImageView>(R.id.iwUserDefinedImage).performClick()
        // The image click asks for a picker through startActivityForResult with
        // ACTION_GET_CONTENT.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val png = File(app.cacheDir, "picked.png")
        // Writes a real 8x8 PNG, so the screen gets a file it can decode.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the recorded request with RESULT_OK and a file URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val add = activity.findViewById<Button>(R.id.btnUserDefinedDeviceTypeAdd)
        // The add button is enabled only once the picked image has been taken in, which happens
        // after the click returns.
        waitUntil { add.isEnabled }
    }

    /**
     * The same button adds or, while editing, updates; afterwards the test waits for the dialog to
     * close.
     */
    private fun save(activity: UserDefinedDeviceTypeActivity) {
        activity.findViewById<Button>(R.id.btnUserDefinedDeviceTypeAdd).performClick()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Rows are the children of the runtime-filled layout, in display order.
     */
    private fun rows(activity: UserDefinedDeviceTypeActivity): List<View> {
        val list = activity.findViewById<LinearLayout>(R.id.layoutRunTimeLoadedUserDefinedDeviceTypeList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.tvDeviceTypeName).text.toString()

    @Test
    fun addUseAsUnknownEditAndDeleteAType() {
        val activity = open(intentFromRow())
        assertTrue(rows(activity).isEmpty())

        pickImage(activity)
        activity.findViewById<EditText>(R.id.etUserDefinedTypeName).setText("Smart lamp")
        activity.findViewById<Switch>(R.id.switchUserDefinedImageUseAsUknown).isChecked = true
        save(activity)
        // single() fails unless exactly one type is stored.
        val stored = PreferenceLists.loadUserDefinedDeviceTypes(activity).single()
        assertEquals("Smart lamp", stored.name)
        val image = File(stored.imagePath)
        // The image is stored as a file inside the app's files directory, not at the picked cache
        // file.
        assertTrue(image.exists() && image.path.startsWith(activity.filesDir.path))
        // With the switch on, the type's image path becomes the use-as-unknown path.
        assertEquals(stored.imagePath, AppPreferences(activity).useAsUnknownPath)
        assertEquals(listOf("Smart lamp"), rows(activity).map { name(it) })
        assertEquals(View.VISIBLE, rows(activity)[0].findViewById<View>(R.id.tvDeviceSelectedAsUnknownImage).visibility)

        // Edit fills the same form with the type's current values.
        rows(activity)[0].findViewById<View>(R.id.btnUserDefinedDeviceTypeEdit).performClick()
        val nameField = activity.findViewById<EditText>(R.id.etUserDefinedTypeName)
        assertEquals("Smart lamp", nameField.text.toString())
        nameField.setText("Desk lamp")
        save(activity)
        val edited = PreferenceLists.loadUserDefinedDeviceTypes(activity).single()
        // The UUID is unchanged, so the edit replaced the type rather than adding one.
        assertEquals(stored.uuid, edited.uuid)
        assertEquals("Desk lamp", edited.name)
        assertEquals(listOf("Desk lamp"), rows(activity).map { name(it) })

        // Deleting removes the stored type, its row and its image file, and clears the
        // use-as-unknown path to "".
        rows(activity)[0].findViewById<View>(R.id.btnUserDefinedDeviceTypeDelete).performClick()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(PreferenceLists.loadUserDefinedDeviceTypes(activity).isEmpty())
        assertTrue(rows(activity).isEmpty())
        assertFalse(image.exists())
        assertEquals("", AppPreferences(activity).useAsUnknownPath)
    }

    @Test
    fun aTypeNeedsANameAndAnImage() {
        // Seeds one stored type named "Lamp" with image path /tmp/lamp.png; the path need not
        // exist.
        PreferenceLists.saveUserDefinedDeviceTypes(app, arrayListOf(DeviceInfo("Lamp", "/tmp/lamp.png", "lamp")))
        val activity = open()
        pickImage(activity)
        // An image but no name: a toast reports the name error and the stored list is unchanged.
        save(activity)
        assertEquals(activity.getString(R.string.user_defined_device_type_error_name), ShadowToast.getTextOfLatestToast())
        fun stored() = PreferenceLists.loadUserDefinedDeviceTypes(activity).map { it.name to it.imagePath }
        assertEquals(listOf("Lamp" to "/tmp/lamp.png"), stored())

        // An edit refused for an empty name stays an edit, and keeps the type's own image, not
        // the one picked before.
        rows(activity)[0].findViewById<View>(R.id.btnUserDefinedDeviceTypeEdit).performClick()
        val nameField = activity.findViewById<EditText>(R.id.etUserDefinedTypeName)
        nameField.setText("")
        save(activity)
        // The button keeps its update label, showing the screen is still in edit mode.
        assertEquals(activity.getString(R.string.btn_update_charts), activity.findViewById<Button>(R.id.btnUserDefinedDeviceTypeAdd).text.toString())
        nameField.setText("Floor lamp")
        save(activity)
        // The saved edit keeps /tmp/lamp.png, not the image picked earlier.
        assertEquals(listOf("Floor lamp" to "/tmp/lamp.png"), stored())

        val other = open()
        other.findViewById<EditText>(R.id.etUserDefinedTypeName).setText("Lamp")
        // Clicked directly, with a name but no image: the image error toast shows and still only
        // one type is stored.
        other.findViewById<Button>(R.id.btnUserDefinedDeviceTypeAdd).performClick()
        assertEquals(activity.getString(R.string.user_defined_device_type_error_image), ShadowToast.getTextOfLatestToast())
        assertEquals(1, PreferenceLists.loadUserDefinedDeviceTypes(activity).size)
    }
}
