/*
 * Parses the text form of A2DP codec status and codec configs into CodecInfo values, calls A2DP
 * and device methods by reflection, and classifies BtProperty records by name and manufacturer
 * substrings. The describe functions use a regex to pull a bracketed list out of the status text,
 * split it into entries, pass each entry to parseCodecDetails, and join the codec names. The
 * reflection helpers look up a method by name on the A2DP or device class and invoke it, turning a
 * thrown Exception into null, false, -1 or an unfinished OperationResult. refineAudioDeviceType
 * and classifyDeviceType overwrite deviceType and deviceGroup in place, checking fixed lists in
 * order so that the first match wins.
 */
@file:JvmName("BluetoothUtils")

package app.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothCodecStatus
import android.bluetooth.BluetoothDevice
import com.quasarel.bluetoothscanner.hosts.BtProperty
import com.quasarel.bluetoothscanner.hosts.DeviceGroups
import com.quasarel.bluetoothscanner.hosts.DeviceTypes
import java.lang.reflect.Method
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Lists the names of the selectable codecs. An empty input, or one without the marker, gives an
 * empty string.
 */
fun describeSelectableCapabilities(statusToString: String): String {
    if (statusToString.isEmpty()) {
        return ""
    }

    var selectableCapabilities = ""
    // The greedy group runs to the last closing bracket in the whole string, so it takes
    // everything after the marker up to that bracket.
    val pathPattern: Pattern = Pattern.compile("mCodecsSelectableCapabilities:\\[(.*)\\]")
    val pathMatcher: Matcher = pathPattern.matcher(statusToString)
    if (pathMatcher.find()) {
        if (pathMatcher.group().isNotEmpty() && pathMatcher.groupCount() >= 1) {
            // Splitting on "}," cuts the list into one piece per codec. Each piece keeps its own
            // fields, which parseCodecDetails then splits on commas.
            val capsA = pathMatcher.group(1).split("},")
            for (ca in capsA) {
                selectableCapabilities += "${parseCodecDetails(ca).codecName}, "
            }
        }
    }
    // Each name is appended with ", ". For two codecs A and B the text is "A, B, ", trim makes it
    // "A, B," and trimEnd removes the final comma to give "A, B".
    return selectableCapabilities.trim().trimEnd(',')
}

/**
 * Does the same as describeSelectableCapabilities for the local capabilities list, and joins the
 * names the same way.
 */
fun describeLocalCapabilities(statusToString: String): String {
    if (statusToString.isEmpty()) {
        return ""
    }

    var localCapabilities = ""
    // Anchoring on the following selectable marker stops the capture at the bracket just before
    // that marker. The text matches only when the local list comes directly before the selectable
    // list.
    val pathPattern: Pattern = Pattern.compile("mCodecsLocalCapabilities:\\[(.*)\\],mCodecsSelectableCapabilities")
    val pathMatcher: Matcher = pathPattern.matcher(statusToString)
    if (pathMatcher.find()) {
        if (pathMatcher.group().isNotEmpty() && pathMatcher.groupCount() >= 1) {
            val capsA = pathMatcher.group(1).split("},")
            for (ca in capsA) {
                localCapabilities += "${parseCodecDetails(ca).codecName}, "
            }
        }
    }
    return localCapabilities.trim().trimEnd(',')
}

/**
 * Returns the details of the current codec config, or a CodecInfo with four empty strings when the
 * text is empty or the pattern does not match.
 */
fun parseCodecDetailsFromStatus(statusToString: String): CodecInfo {
    if (statusToString.isEmpty()) {
        return CodecInfo("", "", "", "")
    }

    // The captured inner text is passed straight to parseCodecDetails, which reads its
    // comma-separated key entries.
    val pattern: Pattern = Pattern.compile("\\{mCodecConfig:\\{(.*)\\},mCodecsLocalCapabilities")
    val matcher: Matcher = pattern.matcher(statusToString)
    if (matcher.find()) {
        if (matcher.group().isNotEmpty() && matcher.groupCount() >= 1) {
            return parseCodecDetails(matcher.group(1))
        }
    }

    return CodecInfo("", "", "", "")
}

/**
 * Returns null when either argument is null or when the lookup or the call throws.
 */
fun getCodecStatus(a2dp: BluetoothA2dp?, device: BluetoothDevice?): BluetoothCodecStatus? {
    if (a2dp == null || device == null) {
        return null
    }

    try {
        val codecStatusMethod: Method = Class.forName("android.bluetooth.BluetoothA2dp").getMethod("getCodecStatus", device.javaClass)
        // If invoke returns null, the non-null cast throws, and the catch below turns that into
        // null as well.
        return codecStatusMethod.invoke(a2dp, device) as BluetoothCodecStatus

    } catch (ex: Exception) {
        ex.printStackTrace()
        return null
    }
}

/**
 * With a null argument the result stays unfinished, unsuccessful and without an error. After a
 * call that completes, isFinished is true and isSuccessful carries the returned Boolean.
 */
fun connectA2dp(a2dp: BluetoothA2dp?, device: BluetoothDevice?): OperationResult {
    val result = OperationResult(false, false, null)
    if (a2dp == null || device == null) {
        return result
    }

    try {
        val connectMethod = Class.forName("android.bluetooth.BluetoothA2dp").getMethod("connect", device.javaClass)
        // getMethod matches on device.javaClass, the runtime class of the device, so the lookup
        // depends on that exact parameter type.
        result.isSuccessful = connectMethod.invoke(a2dp, device) as Boolean
        result.isFinished = true
        return result

    } catch (ex: Exception) {
        result.isFinished = false
        // An exception leaves isSuccessful false and attaches the exception, so callers can tell a
        // thrown failure apart from a call that returned false.
        result.setError(ex)
        ex.printStackTrace()
        return result
    }
}

/**
 * Mirrors connectA2dp with the disconnect method and reports the outcome the same way.
 */
fun disconnectA2dp(a2dp: BluetoothA2dp?, device: BluetoothDevice?): OperationResult {
    val result = OperationResult(false, false, null)
    if (a2dp == null || device == null) {
        return result
    }

    try {
        val disconnectMethod = Class.forName("android.bluetooth.BluetoothA2dp").getMethod("disconnect", device.javaClass)
        result.isSuccessful = disconnectMethod.invoke(a2dp, device) as Boolean
        result.isFinished = true
        return result

    } catch (ex: Exception) {
        result.isFinished = false
        result.setError(ex)
        ex.printStackTrace()
        return result
    }
}

/**
 * Returns true once the reflective call returns without throwing. It does not report whether the
 * preference took effect.
 */
fun setCodecConfigPreference(
    a2dp: BluetoothA2dp?,
    device: BluetoothDevice?,
    preferredCodecType: Int,
    sampleRate: Int,
    bitsPerSample: Int
): Boolean {
    if (a2dp == null || device == null) {
        return false
    }

    try {
        // The requested codec gets the highest priority and stereo mode. The four trailing
        // codec-specific values are all zero.
        val inputConfig = BluetoothCodecConfig(
            preferredCodecType,
            BluetoothCodecConfig.CODEC_PRIORITY_HIGHEST,
            sampleRate,
            bitsPerSample,
            BluetoothCodecConfig.CHANNEL_MODE_STEREO,
            0,
            0,
            0,
            0
        )

        val setCodecConfigMethod =
            Class.forName("android.bluetooth.BluetoothA2dp").getMethod(
                "setCodecConfigPreference",
                device.javaClass,
                BluetoothCodecConfig::class.java
            )
        setCodecConfigMethod.invoke(a2dp, device, inputConfig)
        return true

    } catch (ex: Exception) {
        ex.printStackTrace()
        return false

    } catch (err: NoSuchMethodError) {
        // NoSuchMethodError is an Error, not an Exception, so the clause above does not catch it
        // and it needs its own branch.
        err.printStackTrace()
        return false
    }
}

/**
 * Fills the four CodecInfo fields from comma-separated "key...(value)" entries. A field whose key
 * never appears stays an empty string.
 */
fun parseCodecDetails(codecDetails: String): CodecInfo {

    if (codecDetails.isEmpty()) {
        return CodecInfo("", "", "", "")
    }

    var sampleRate = ""
    var bitsPerSample = ""
    var channelMode = ""
    var codecName = ""

    // The input is split on every comma, so a value that contains a comma breaks apart and only
    // its first part is read.
    val codecDetailsItems = codecDetails.split(",")
    // Captures the first parenthesised text that has no nested parentheses. For example,
    // "mSampleRate:x(48000)" gives "48000".
    val valueRegex = Pattern.compile("\\(([^()]*)\\)")
    // Takes everything after "codecName:" up to the end of the item. Because items are split on
    // commas, this is up to the next comma.
    val codecNameRegex = Pattern.compile("codecName:(.*)")
    for (cdi in codecDetailsItems) {

        // item key found
        if (cdi.contains("mSampleRate")) {
            // The key checks are not exclusive, and a later item that matches a key overwrites the
            // value from an earlier one.
            val valueMatcher: Matcher = valueRegex.matcher(cdi)
            if (valueMatcher.find()) {
                if (valueMatcher.group().isNotEmpty() && valueMatcher.groupCount() >= 1) {
                    sampleRate = valueMatcher.group(1)
                }
            }
        }

        if (cdi.contains("mBitsPerSample")) {
            val valueMatcher: Matcher = valueRegex.matcher(cdi)
            if (valueMatcher.find()) {
                if (valueMatcher.group().isNotEmpty() && valueMatcher.groupCount() >= 1) {
                    bitsPerSample = valueMatcher.group(1)
                }
            }
        }

        if (cdi.contains("mChannelMode")) {
            val valueMatcher: Matcher = valueRegex.matcher(cdi)
            if (valueMatcher.find()) {
                if (valueMatcher.group().isNotEmpty() && valueMatcher.groupCount() >= 1) {
                    channelMode = valueMatcher.group(1)
                }
            }
        }

        // The name has no parentheses, so it uses its own regex and skips the empty-match check
        // used for the other fields.
        if (cdi.contains("codecName")) {
            val valueMatcher: Matcher = codecNameRegex.matcher(cdi)
            if (valueMatcher.find()) {
                if (valueMatcher.groupCount() >= 1) {
                    codecName = valueMatcher.group(1)
                }
            }
        }
    }

    return CodecInfo(sampleRate, bitsPerSample, channelMode, codecName)
}

/**
 * Returns a manufacturer label when the name contains one of the listed keywords. The groups are
 * checked in order and the first hit wins. An empty name or no hit gives "".
 */
fun guessManufacturer(name: String): String {
    if (name.isEmpty()) {
        return ""
    }

    // Both the name and the keyword are lowercased with Locale.US, so the substring test ignores
    // case.
    if ((listOf("Huawei")).any { name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }){
        return "HUAWEI TECHNOLOGIES"
    }

    if ((listOf("Amazfit", "Mi Box", "Mi Band", "Mi Portable", "Mi Sport", "Mi Youth", "Mi Bluetooth", "Mi Pocket")).any { name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }){
        return "Xiaomi Communications"
    }

    if ((listOf("[LG]")).any { name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }){
        return "LG Electronics"
    }

    return ""
}

/**
 * Changes only devices already typed as AUDIO_VIDEO_HEADSET. For example, "My Buds Pro" lowercases
 * to a name containing "buds" and becomes AUDIO_VIDEO_EARBUDS. Any other device is left as it is.
 */
fun refineAudioDeviceType(btDevice: BtProperty) {
    if (btDevice.deviceType == DeviceTypes.AUDIO_VIDEO_HEADSET) {
        // This list is checked before the "buds" check, so a name that matches both becomes an
        // earphone.
        if ((listOf("Momentum 3", "Momentum 4")).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
            btDevice.deviceType = DeviceTypes.AUDIO_VIDEO_EARPHONE
            btDevice.deviceGroup = DeviceGroups.AUDIO_VIDEO_GROUP
            return
        }

        if ((listOf("buds")).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
            btDevice.deviceType = DeviceTypes.AUDIO_VIDEO_EARBUDS
            btDevice.deviceGroup = DeviceGroups.AUDIO_VIDEO_GROUP
            return
        }
    }
    return
}

/**
 * Sets deviceType and deviceGroup from name keywords first and from manufacturer keywords after
 * that, returning on the first match. A device that matches nothing keeps its existing type and
 * group.
 */
fun classifyDeviceType(btDevice: BtProperty) {
    // no name
    if (btDevice.name.isEmpty()) {
        // A device without a name is reclassified only when it is dual-mode and its manufacturer
        // contains the listed vendor string. No name keyword is tested in this case.
        if (btDevice.powerProtocolType == BluetoothDevice.DEVICE_TYPE_DUAL && btDevice.manufacturer.lowercase(Locale.US).contains("apple")) {
            btDevice.deviceType = DeviceTypes.SMART_BOX
            btDevice.deviceGroup = DeviceGroups.COMPUTER_GROUP
            return
        }

        return
    }

    // Wearables
    // bands
    if ((listOf(
            "Huawei Band",
            "Huawei TalkBand",
            "Honor Band",
            "Polar Loop",
            "MoveBand",
            "VivoFit",
            "Mi Band",
            "Fitbit Flex",
            "bracelet",
            "Polar a370",
            "Charge",
            "vívofit",
            "Smart Band",
            "plus hr",
            "msmt",
            "alta hr",
            "vívosmart"
        )).any {
            btDevice.name.lowercase(
                Locale.US
            ).contains(it.lowercase(Locale.US))
        }) {
        btDevice.deviceType = DeviceTypes.WEARABLE_BAND
        btDevice.deviceGroup = DeviceGroups.WEARABLE_GROUP
        return
    }
    // some watches
    if ((listOf(
            "Gear Sport",
            "GearFit",
            "FitBit",
            "Apple watch",
            "Amazfit",
            "Watch",
            "Steel HR",
            "Polar",
            "Forerunner",
            "Vivomove",
            "Vivoactive",
            "fenix",
            "versa",
            "ionic",
            "vívoactive",
            "vívomove",
            "charlie",
            "Instinct"
        )).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        // The band list is tested before this one, so "Smart Band Watch" contains "smart band" and
        // ends as WEARABLE_BAND even though it also contains "watch".
        btDevice.deviceType = DeviceTypes.WEARABLE_WATCH
        btDevice.deviceGroup = DeviceGroups.WEARABLE_GROUP
        return
    }

    // smart tv
    if ((listOf("webos", "[TV]")).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.AUDIO_VIDEO_SMART_TV
        btDevice.deviceGroup = DeviceGroups.AUDIO_VIDEO_GROUP
        return
    }

    // apple stuff
    if ((listOf("Apple TV")).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.SMART_BOX
        btDevice.deviceGroup = DeviceGroups.COMPUTER_GROUP
        return
    }

    // laudspeakers
    if ((listOf("bose", "LG CM", "LG CJ", "LG OM", "LG XBOOM", "LG RL4", "LG OK", "Jbl")).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.AUDIO_VIDEO_LOUDSPEAKER
        btDevice.deviceGroup = DeviceGroups.AUDIO_VIDEO_GROUP
        return
    }

    // garmin GPS
    if ((listOf(
            "edge",
            "drive",
            "etrex",
            "zumo",
            "gpsmap",
            "rider"
        )).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.GPS
        btDevice.deviceGroup = DeviceGroups.COMPUTER_GROUP
        return
    }

    // Health
    if ((listOf("SmartBP", "Checkme")).any { btDevice.name.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.HEALTH_GENERIC
        btDevice.deviceGroup = DeviceGroups.HEALTH_GROUP
        return
    }

    // Smart home - Custom
    if (btDevice.manufacturer.isEmpty()) {
        // The remaining checks look only at the manufacturer, so an empty manufacturer stops here
        // with the device unchanged.
        return
    }

    // The manufacturer is matched by case-insensitive substring, the same way as the name checks
    // above.
    if ((listOf("GD Midea", "Air-Condition", "GREE")).any { btDevice.manufacturer.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.AIR_CONDITIONER
        btDevice.deviceGroup = DeviceGroups.CUSTOM_SMART_HOME_GROUP
        return
    }

    // Printers
    if ((listOf("Xerox")).any { btDevice.manufacturer.lowercase(Locale.US).contains(it.lowercase(Locale.US)) }) {
        btDevice.deviceType = DeviceTypes.IMAGING_PRINTER
        btDevice.deviceGroup = DeviceGroups.PERIPHERAL_GROUP
        return
    }

    return
}

/**
 * Returns true only when the device has a name and a manufacturer, is already in
 * AUDIO_VIDEO_GROUP, and one of the name and manufacturer pairs below matches. The group check
 * means the result depends on whether classifyDeviceType or refineAudioDeviceType ran first.
 */
fun isEarbudsDevice(btDevice: BtProperty): Boolean {
    if (btDevice.name.isEmpty() || btDevice.manufacturer.isEmpty()) {
        return false
    }

    // Must be BT audio/video device group
    if (btDevice.deviceGroup != DeviceGroups.AUDIO_VIDEO_GROUP) {
        return false
    }

    // Xiomi, Mi True Wireless Earphones, ...
    val xiomiRegex = listOf<Regex>(
        Regex("Mi True Wireless Earphones"),
        Regex("Mi True Wireless.*_R"),
        Regex("Redmi Airdots_R")
    )

    // Regex.matches needs the whole name to match and is case-sensitive, unlike the lowercase
    // substring tests elsewhere. A name with extra trailing text fails a pattern that does not end
    // in ".*".
    for (xr in xiomiRegex) {
        if (xr.matches(btDevice.name)) {
            // Only the manufacturer side is lowercased, so this substring check ignores case while
            // the name check does not.
            if (btDevice.manufacturer.lowercase(Locale.US)
                    .contains("dongguan".lowercase(Locale.ROOT))
            ) {
                return true
            }
        }
    }

    // Plantronics
    val plantronicsRegex = listOf<Regex>(
        Regex("PLT.*")
    )

    for (pr in plantronicsRegex) {
        if (pr.matches(btDevice.name)) {
            if (btDevice.manufacturer.lowercase(Locale.US)
                    .contains("plantronics".lowercase(Locale.ROOT))
            ) {
                return true
            }
        }
    }

    // Galaxy Buds
    val galaxyBudsRegex = listOf<Regex>(
        Regex("Galaxy Buds.*")
    )

    for (gbr in galaxyBudsRegex) {
        if (gbr.matches(btDevice.name)) {
            if (btDevice.manufacturer.lowercase(Locale.US)
                    .contains("Samsung Electronics".lowercase(Locale.ROOT))
            ) {
                return true
            }
        }
    }

    // Sony
    val sonyRegex = listOf<Regex>(
        Regex("SRS-XB.*")
    )

    for (sr in sonyRegex) {
        if (sr.matches(btDevice.name)) {
            if (btDevice.manufacturer.lowercase(Locale.US)
                    .contains("Sunitec Enterprise".lowercase(Locale.ROOT))
            ) {
                return true
            }
        }
    }

    return false
}

/**
 * Returns false when origDevice is null or the reflective lookup or call throws, so false also
 * covers "unknown".
 */
fun isDeviceConnected(btDeviceProperty: BtProperty): Boolean {
    if (btDeviceProperty.origDevice == null) {
        return false
    }

    try {
        val isConnectedMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("isConnected")
        // This is a no-argument method, so invoke takes only the target device.
        return isConnectedMethod.invoke(btDeviceProperty.origDevice) as Boolean

    } catch (ex: Exception) {
        ex.printStackTrace()
        return false
    }
}

/**
 * Returns -1 when origDevice is null or the reflective call throws, and otherwise returns the
 * value the device method returned.
 */
fun getBatteryLevel(btDeviceProperty: BtProperty): Int {
    if (btDeviceProperty.origDevice == null) {
        return -1
    }

    try {
        val getBatteryLevelMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("getBatteryLevel")
        // If the method returned null, the cast to Int throws, and that case also ends in -1.
        return getBatteryLevelMethod.invoke(btDeviceProperty.origDevice) as Int

    } catch (ex: Exception) {
        ex.printStackTrace()
        return -1
    }
}

/**
 * isSuccessful holds the encryption flag, and isFinished tells whether the call completed.
 * Together they separate "not encrypted" from "could not be read".
 */
fun getEncryptionStatus(btDeviceProperty: BtProperty): OperationResult {
    val result = OperationResult(false, false, null)
    if (btDeviceProperty.origDevice == null) {
        return result
    }

    try {
        val isEncryptedMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("isEncrypted")
        // Unlike connectA2dp, isSuccessful here means the link is encrypted, not that an operation
        // succeeded.
        result.isSuccessful = isEncryptedMethod.invoke(btDeviceProperty.origDevice) as Boolean
        result.isFinished = true
        return result

    } catch (ex: Exception) {
        result.isFinished = false
        result.setError(ex)
        ex.printStackTrace()
        return result
    }
}

/**
 * Returns the Boolean from the reflective call, or false for a null argument or a thrown
 * exception.
 */
fun setActiveDevice(a2dp: BluetoothA2dp?, device: BluetoothDevice?): Boolean {
    if (a2dp == null || device == null) {
        return false
    }

    try {
        val setActiveDeviceMethod: Method = Class.forName("android.bluetooth.BluetoothA2dp").getMethod("setActiveDevice", device.javaClass)
        return setActiveDeviceMethod.invoke(a2dp, device) as Boolean

    } catch (ex: Exception) {
        ex.printStackTrace()
        return false
    }
}

/**
 * With a null a2dp the result is status false, a null device and an empty message.
 */
fun getActiveDeviceInfo(a2dp: BluetoothA2dp?): ConnectResult {
    var status = false
    var device: BluetoothDevice? = null
    var errMessage = ""
    if (a2dp == null) {
        return ConnectResult(status, device, errMessage)
    }

    try {
        val activeDeviceMethod: Method = Class.forName("android.bluetooth.BluetoothA2dp").getMethod("getActiveDevice")
        // status becomes true whenever the call completes, even when it returns a null device. So
        // a true status with a null device means the call worked but returned no device.
        device = activeDeviceMethod.invoke(a2dp) as BluetoothDevice?
        status = true

    } catch (ex: Exception) {
        ex.printStackTrace()
        // message may be null, and toString on a null String? gives the text "null" instead of an
        // empty string.
        errMessage = ex.message.toString()
    }
    return ConnectResult(status, device, errMessage)
}

/**
 * Maps the indexes 0 to 4 to fixed values, and any other input to 0.
 */
fun sampleRateValue(sampleRateInt: Int): Int {
    return when (sampleRateInt) {
        0 -> 328
        1 -> 250
        2 -> 352
        3 -> 576
        4 -> 990
        else -> 0
    }
}

/**
 * Turns a codec type constant into a display name. An unlisted type keeps its number, so 9 becomes
 * "UNKNOWN CODEC(9)".
 */
fun codecTypeName(codecType: Int): String {
    return when (codecType) {
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC -> "SBC"
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC -> "AAC"
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX -> "aptX"
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD -> "aptX HD"
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC -> "LDAC"
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_INVALID -> "INVALID CODEC"
        else -> "UNKNOWN CODEC($codecType)"
    }
}

/**
 * Joins the codec names parsed from each config's toString text. A null array gives "".
 */
fun describeCodecs(codecs: Array<BluetoothCodecConfig>?): String {
    var codecsString = ""
    if (codecs == null) {
        return codecsString
    }
    try {
        for (codec in codecs) {
            // Each config goes through the same text parser as the status strings, so the name
            // comes from the "codecName:" entry in its toString output.
            val codecDetails = parseCodecDetails(codec.toString())
            codecsString += "${codecDetails.codecName}, "
        }
        return codecsString.trim().trimEnd(',')

    } catch (ex: Exception) {
        ex.printStackTrace()
        // After an exception the partial string is returned untrimmed, so it can still end in ",
        // ".
        return codecsString
    }
}
