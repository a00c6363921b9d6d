/*
 * Manages a list of user-defined device types, each with a name, an image path and a uuid, stored
 * through the PreferenceLists helpers. On creation, and after each save or delete,
 * showLoadingDialog reads the list on the IO dispatcher, and renderDeviceTypes rebuilds one row
 * per type with edit and delete actions. The form's edit state lives in view tags: the name
 * field's tag holds the uuid being edited, and the image view's tag holds that type's stored path.
 * pickedImageUri holds a newly picked image, and the save button reads all three to add a new type
 * or update the tagged one, then clears them. Picked images arrive in onActivityResult and are
 * decoded off the main thread by loadPickedImage, while the edit state and typed name survive
 * configuration changes through the saved-state bundle.
 */
package com.quasarel.bluetoothscanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.finddevice.lockPortrait
import app.finddevice.showToast
import app.finddevice.DeviceInfo
import app.finddevice.DisplayUtils
import imagepicker.ImagePicker
import app.theme.ColorTheme
import app.theme.applyColorTheme
import app.ui.binding.UserDefinedDeviceTypeBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.loadStoredHosts
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.loadUserDefinedDeviceTypes
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.removePropertiesByDeviceTypeUuid
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.removeUserDefinedDeviceType
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.saveUserDefinedDeviceTypes
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.updateUserDefinedDeviceType
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.updateUserDefinedDeviceTypeInProperties
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserDefinedDeviceTypeActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener that reads it is installed.
     */
    private lateinit var binding: UserDefinedDeviceTypeBinding
    private lateinit var appPreferences: AppPreferences

    /** Image chosen in the picker that has not been saved yet. */
    private var pickedImageUri: Uri? = null

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private companion object {
        private const val STATE_PICKED_IMAGE_URI = "STATE_PICKED_IMAGE_URI"
        private const val STATE_DEVICE_TYPE_NAME = "STATE_DEVICE_TYPE_NAME"
        private const val STATE_EDITED_UUID = "STATE_EDITED_UUID"
        private const val STATE_EDITED_IMAGE_PATH = "STATE_EDITED_IMAGE_PATH"
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The insets listener below adds the padding that edge-to-edge drawing otherwise leaves
        // out, so the two go together.
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        // Created before every setup call, because the orientation, background and unknown-type
        // checks all read it.
        appPreferences = AppPreferences(this)
        binding = UserDefinedDeviceTypeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(binding.containerLayout) { view, windowInsets ->
            applyWindowInsets(view, windowInsets)
        }

        applyPreferredOrientation()
        applyBackground()

        setupSaveButton()
        setupImagePicker(this)
        setupCancelButton()
        // Starts the first load. It runs again after every save and delete, so the list is always
        // re-read from storage rather than patched in place.
        showLoadingDialog()

        // Restore state after configuration change
        if (savedInstanceState != null) {
            // An empty name is not restored. The edited type's uuid and image path live in view
            // tags, which are saved beside it, so a save after a rotation still updates that type.
            savedInstanceState.getString(STATE_EDITED_UUID)?.let {
                binding.editTextUserDefinedTypeName.tag = it
                binding.imageUserDefined.tag = savedInstanceState.getString(STATE_EDITED_IMAGE_PATH)
                // Matches the label fillForm sets, so a rotated form still reads as edit mode.
                binding.buttonUserDefinedTypeAdd.text = getString(R.string.btn_update_charts)
            }
            val restoredName = savedInstanceState.getString(STATE_DEVICE_TYPE_NAME, "")
            if (restoredName.isNotEmpty()) {
                binding.editTextUserDefinedTypeName.setText(restoredName)
            }

            val restoredUriStr = savedInstanceState.getString(STATE_PICKED_IMAGE_URI)
            if (restoredUriStr != null) {
                pickedImageUri = Uri.parse(restoredUriStr)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persist device type name input across configuration changes
        outState.putString(STATE_DEVICE_TYPE_NAME, binding.editTextUserDefinedTypeName.text.toString())
        // A null tag is stored as a null string, so on restore the uuid block is skipped and the
        // form stays in add mode.
        outState.putString(STATE_EDITED_UUID, binding.editTextUserDefinedTypeName.tag?.toString())
        outState.putString(STATE_EDITED_IMAGE_PATH, binding.imageUserDefined.tag?.toString())
        // Persist selected image URI for restoration after configuration change
        pickedImageUri?.let {
            outState.putString(STATE_PICKED_IMAGE_URI, it.toString())
        }
    }

    // -------------------------------------------------------------------------
    // Insets / theme
    // -------------------------------------------------------------------------

    private fun applyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Padding the container by the system bar insets keeps the content out from under the
        // status and navigation bars. Returning CONSUMED stops the insets from being passed on to
        // child views.
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    private fun applyPreferredOrientation() {
        if (appPreferences.isForcePortraitMode) {
            lockPortrait(this)
        }
    }

    private fun applyBackground() {
        // Only BLACK selects the black background; every other theme value gets the dark one.
        if (appPreferences.colorTheme == ColorTheme.BLACK) {
            binding.containerLayout.setBackgroundResource(R.drawable.main_background_black)
        } else {
            binding.containerLayout.setBackgroundResource(R.drawable.main_background_dark)
        }
        applyColorTheme(binding.containerLayout, this.applicationContext, appPreferences.colorTheme)
    }

    // -------------------------------------------------------------------------
    // Loading dialog
    // -------------------------------------------------------------------------

    private fun showLoadingDialog() {
        // Inflated with a null parent because the dialog supplies its own container.
        val dialogView = layoutInflater.inflate(R.layout.layout_progress_dialog, null)

        dialogView.findViewById<TextView>(R.id.tvProgressMessage).text =
            getString(R.string.user_defined_device_type_loading)

        // The dialog is not cancelable, so back presses and outside taps cannot close it; only its
        // cancel button, set on the builder since one added after show() never appears, ends the
        // load early.
        lateinit var backgroundJob: Job
        val loadingDialog = MaterialAlertDialogBuilder(this, R.style.ProgressDialogStyle)
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton(getString(android.R.string.cancel)) { _, _ -> backgroundJob.cancel() }
            .show()

        // The job is assigned right after the dialog exists, so the cancel click refers to this
        // launch. Cancelling it stops the coroutine before renderDeviceTypes runs, leaving the
        // previously shown rows in place. Because the launch belongs to lifecycleScope, it also
        // ends when the activity is destroyed.
        backgroundJob = lifecycleScope.launch {
            val deviceTypes = withContext(Dispatchers.IO) {
                loadUserDefinedDeviceTypes(this@UserDefinedDeviceTypeActivity)
            }
            renderDeviceTypes(deviceTypes)
            // Skips dismissing a dialog that is already gone or one belonging to an activity that
            // is closing.
            if (loadingDialog.isShowing && !this@UserDefinedDeviceTypeActivity.isFinishing) {
                loadingDialog.dismiss()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------

    private fun updatePreferences(deviceTypes: ArrayList<DeviceInfo>, uuid: String) {
        // Deletes the type from the stored list, then strips it from the stored host entries. The
        // counter is lowered by the number of hosts that used the type: if two hosts used it,
        // removedCount is 2 and the counter drops by 2, and if none did it is left alone.
        removeUserDefinedDeviceType(this, deviceTypes, uuid)
        val removedCount = removePropertiesByDeviceTypeUuid(this, loadStoredHosts(this), uuid)
        if (removedCount > 0) {
            appPreferences.decrementFreeCustomizedDeviceCounter(removedCount)
        }
    }

    private fun deleteImageFile(path: String) {
        try {
            // File.delete reports a missing file by returning false rather than throwing, so only
            // errors such as a SecurityException reach the catch.
            File(path).delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Puts the form into edit mode for one type. The tags carry its uuid and current path into the
     * next save, and clearing pickedImageUri means the stored image is kept unless a new one is
     * picked.
     */
    private fun fillForm(deviceType: DeviceInfo) {
        binding.imageUserDefined.setImageDrawable(DisplayUtils.loadIconDrawable(this, deviceType.imagePath))
        binding.imageUserDefined.tag = deviceType.imagePath
        binding.editTextUserDefinedTypeName.setText(deviceType.name)
        binding.editTextUserDefinedTypeName.tag = deviceType.uuid
        pickedImageUri = null
        binding.buttonUserDefinedTypeAdd.text = getString(R.string.btn_update_charts)
        binding.switchUseAsUnknown.isChecked = isUnknownDeviceType(deviceType.imagePath)
    }

    /**
     * Compares the image path against the single stored path that marks the image used for unknown
     * devices.
     */
    private fun isUnknownDeviceType(imagePath: String): Boolean =
        appPreferences.useAsUnknownPath.contains(imagePath)

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    private fun renderDeviceTypes(deviceTypes: ArrayList<DeviceInfo>) {
        // Old rows are cleared first so repeated loads do not stack duplicate rows.
        binding.layoutLoadedDeviceTypeList.removeAllViews()
        for (deviceType in deviceTypes) {
            val itemView = layoutInflater.inflate(R.layout.user_defined_device_type_listview, null)

            // Set up the device type icon
            val deviceTypeImage = itemView.findViewById<ImageView>(R.id.iwDeviceType)
            // Set up the device type name text view
            val deviceTypeName: TextView = itemView.findViewById(R.id.tvDeviceTypeName)
            // Set up the delete button
            val deleteButton: Button = itemView.findViewById(R.id.btnUserDefinedDeviceTypeDelete)
            // Set up the edit button
            val editButton: Button = itemView.findViewById(R.id.btnUserDefinedDeviceTypeEdit)
            // Set up the icon selected as Unknown
            val iconSelectedAsUnknown : TextView = itemView.findViewById(R.id.tvDeviceSelectedAsUnknownImage)

            deleteButton.tag = deviceType.uuid
            deviceTypeName.text = deviceType.name
            deviceTypeImage.setImageDrawable(DisplayUtils.loadIconDrawable(this, deviceType.imagePath))

            binding.layoutLoadedDeviceTypeList.addView(itemView)

            // Set up delete button click listener
            deleteButton.setOnClickListener {
                // Runs in this order: delete the file, update the stored lists, clear the unknown
                // preference, then reload. The unknown check compares only the captured path, so
                // it still matches after the type has been removed from storage.
                deleteImageFile(deviceType.imagePath)
                updatePreferences(deviceTypes, deviceType.uuid)
                // If the deleted image was selected as "Unknown", we reset the preference setting
                if (isUnknownDeviceType(deviceType.imagePath)) {
                    appPreferences.setUseAsUnknownPath("")
                }
                showLoadingDialog()
            }

            // Set up device type icon click listener
            deviceTypeImage.setOnClickListener {
                fillForm(deviceType)
            }

            // Set up edit button click listener
            editButton.setOnClickListener {
                fillForm(deviceType)
            }

            // The marker appears only on the row whose image is the current unknown-device image.
            if (isUnknownDeviceType(deviceType.imagePath)) {
                iconSelectedAsUnknown.visibility = View.VISIBLE
            } else {
                iconSelectedAsUnknown.visibility = View.GONE
            }
        }
        // Applied again after the rows are added, because these views did not exist when
        // applyBackground ran.
        applyColorTheme(binding.containerLayout, this, appPreferences.colorTheme)
    }

    // -------------------------------------------------------------------------
    // Save logic
    // -------------------------------------------------------------------------

    private fun setupSaveButton() {
        binding.buttonUserDefinedTypeAdd.setOnClickListener {
            val deviceTypeName = binding.editTextUserDefinedTypeName.text.toString()
            // An empty uuid tag means add mode; a non-empty one means update the type loaded by
            // fillForm.
            var uuid = binding.editTextUserDefinedTypeName.tag?.toString() ?: ""
            // In edit mode this is the stored path from fillForm; in add mode it is empty.
            var deviceImagePath = binding.imageUserDefined.tag?.toString() ?: ""

            // A name is checked first; without one, nothing else is validated or saved.
            if (deviceTypeName.isEmpty()) {
                showToast(
                    this,
                    getString(R.string.user_defined_device_type_error_name),
                    Toast.LENGTH_SHORT
                )
            } else {
                // A new image was picked from the image picker
                val uri = pickedImageUri
                if (uri != null) {
                    // A freshly picked image takes priority over the tagged path. For example,
                    // editing a type with stored path P and picking nothing saves P again, while
                    // picking a new image saves the path ImagePicker resolves for its URI.
                    deviceImagePath = ImagePicker.getPath(this, uri)
                } else if (deviceImagePath.isEmpty()) {
                    deviceImagePath = ""
                }

                // In add mode with no picked image, the path is still empty at this point, so an
                // image is required before saving.
                if (deviceImagePath.isEmpty()) {
                    showToast(
                        this,
                        getString(R.string.user_defined_device_type_error_image),
                        Toast.LENGTH_SHORT
                    )
                } else {
                    if (uuid.isEmpty()) {
                        // A new type gets a random uuid and is appended to a freshly loaded list,
                        // which is then written back whole.
                        uuid = UUID.randomUUID().toString()
                        val newDeviceType = DeviceInfo(deviceTypeName, deviceImagePath, uuid)
                        val deviceTypes = loadUserDefinedDeviceTypes(this)
                        deviceTypes.add(newDeviceType)
                        saveUserDefinedDeviceTypes(this, deviceTypes)
                    } else {
                        // Save changes
                        updateUserDefinedDeviceType(this, loadUserDefinedDeviceTypes(this), uuid, deviceTypeName, deviceImagePath)
                        updateUserDefinedDeviceTypeInProperties(this, loadStoredHosts(this), uuid, deviceTypeName, deviceImagePath)
                    }
                    // Reset form
                    binding.editTextUserDefinedTypeName.text.clear()
                    binding.editTextUserDefinedTypeName.tag = null
                    binding.imageUserDefined.tag = null
                    binding.imageUserDefined.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.baseline_add_photo_alternate_24)
                    )
                    pickedImageUri = null
                    binding.buttonUserDefinedTypeAdd.text = getString(R.string.btn_add)

                    // If chosen Unknown option -> save
                    if (binding.switchUseAsUnknown.isChecked) {
                        // Replaces any earlier unknown-device image, since only one path is
                        // stored.
                        appPreferences.setUseAsUnknownPath(deviceImagePath)
                        // As we already saved this device type deviceImagePath becomes Unknown
                        binding.switchUseAsUnknown.isChecked = false
                    }
                    else if (isUnknownDeviceType(deviceImagePath)) { // If un-mark procedure is run
                        // Only clears the preference when this type's path was the marked one, so
                        // other types keep their mark.
                        appPreferences.setUseAsUnknownPath("")
                    }
                    // Reloads so the saved type and any changed unknown marker show in the list.
                    showLoadingDialog()
                }
            }
        }
    }

    private fun setupCancelButton() {
        binding.buttonUserDefinedTypeBack.setOnClickListener {
            finish()
        }
    }

    // -------------------------------------------------------------------------
    // Image picker
    // -------------------------------------------------------------------------

    private fun setupImagePicker(activity: Activity) {
        binding.imageUserDefined.setOnClickListener {
           // The result comes back through onActivityResult under
           // ImagePicker.REQUEST_CODE_PICK_IMAGE.
           ImagePicker.openPicker(activity)
        }
    }

    private fun loadPickedImage(activity: Activity) {
        // Decoding runs on the Default dispatcher, and the view updates after it run back on the
        // main thread in lifecycleScope. If decoding returns null, the previous image stays, but
        // the spinner is still hidden and the add button is enabled again.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.Default) {
                ImagePicker.decodeBitmap(activity, pickedImageUri!!)
            }
            if (bitmap != null) {
                binding.imageUserDefined.setImageBitmap(bitmap)
            }
            // Hide progress and show the image
            binding.imageUserDefined.visibility = View.VISIBLE
            binding.progressImageLoading.visibility = View.GONE
            // Re-enable the add button
            binding.buttonUserDefinedTypeAdd.isEnabled = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes leave the form unchanged.
        if (resultCode == RESULT_OK && requestCode == ImagePicker.REQUEST_CODE_PICK_IMAGE) {
            data?.let {

                it.data?.let { uri ->
                    pickedImageUri = uri
                    try {
                        // Show progress while loading the picked image
                        binding.imageUserDefined.visibility = View.GONE
                        binding.progressImageLoading.visibility = View.VISIBLE
                        // Disable the add button during processing
                        binding.buttonUserDefinedTypeAdd.isEnabled = false

                        loadPickedImage(this)
                    } catch (e: SecurityException) {
                        e.message?.let { message ->
                            showToast(this, message, Toast.LENGTH_SHORT)
                        }
                    }
                }
            }
        }
    }
}
