/*
 * Holds the mutable state of one Bluetooth device as the scanner sees it: identity, class and
 * service flags, signal, bonding, A2DP codec details, user overrides and flags about where the
 * entry came from. Every field has a plain getter and setter. The String, enum and result-object
 * setters reject null, so those fields stay non-null; bluetoothA2dp, origDevice and gatt start
 * null and accept null. copyValuesFrom overwrites a chosen subset of fields from another instance,
 * isA2dpActive derives a flag from the stored ConnectResult and mac, and compareTo orders
 * instances by mac alone.
 */
package com.quasarel.bluetoothscanner.hosts;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import app.bluetooth.ConnectResult;
import app.bluetooth.OperationResult;

@Keep
public final class BtProperty implements Comparable<BtProperty> {
    /**
     * Starts true, so a new instance counts as visible until setVisible(false); copyValuesFrom
     * leaves it untouched.
     */
    private boolean visible = true;
    /**
     * Text fields start as empty strings rather than null; their setters run
     * Intrinsics.checkNotNullParameter before storing.
     */
    private String timeStamp = "";
    /**
     * Starts false by Java default; copyValuesFrom overwrites it, but it leaves firstSeenTimeStamp
     * on the next line as it is.
     */
    private boolean isDeviceNew;
    private String firstSeenTimeStamp = "";
    private String mac = "";
    private String name = "";
    private String manufacturer = "";
    /**
     * Both enum fields start at UNKNOWN instead of null, and their setters reject null, so callers
     * can switch on them without a null check.
     */
    private DeviceTypes deviceType = DeviceTypes.UNKNOWN;
    private DeviceGroups deviceGroup = DeviceGroups.UNKNOWN;
    private boolean isOriginal;
    private int deviceClass;
    private int majorDeviceClass;
    /**
     * Starts at Short.MIN_VALUE (-32768), the smallest short, so any reading stored later compares
     * greater than or equal to the start value; copyValuesFrom never copies it.
     */
    private short rssi = Short.MIN_VALUE;
    private String uuids = "";
    private boolean serviceCapture;
    private boolean serviceAudio;
    private boolean serviceNetworking;
    private boolean serviceObjectTransfer;
    private boolean servicePositioning;
    private boolean serviceTelephony;
    private boolean serviceRendering;
    private boolean serviceInformation;
    private boolean serviceLimitedDiscoverability;
    private boolean playBeepWhenFound;
    /**
     * Starts as BOND_NONE (10); 11 and 12 are bonding and bonded.
     */
    private int bondState = BluetoothDevice.BOND_NONE;
    private boolean hideFromFutureSearch;
    private String adapterName = "";
    private String adapterAddress = "";
    /**
     * Starts at -1 and is never range-checked; setBatteryLevel stores any int.
     */
    private int batteryLevel = -1;
    /**
     * These three platform handles start null and their setters accept null, so each of their
     * getters may return null.
     */
    private BluetoothA2dp bluetoothA2dp;
    private BluetoothDevice origDevice;
    private BluetoothGatt gatt;
    /**
     * Each new instance builds its own OperationResult here; after copyValuesFrom or setEncrypted
     * the field points at the object passed in, shared with its source.
     */
    private OperationResult encrypted = new OperationResult(false, false, null);
    private boolean loadedFromBondedList;
    /**
     * Public static final int constants, so the compiler copies each value into the calling code;
     * changing one means callers must be rebuilt to see it.
     */
    public static final int COMPUTER_SMARTBOX = 272;
    public static final int COMPUTER_TABLET = 284;
    public static final int PERIPHERAL_KEYBOARD = 1344;
    public static final int PERIPHERAL_POINTING = 1408;
    public static final int PERIPHERAL_COMBO = 1472;
    public static final int IMAGING_DISPLAY = 1552;
    public static final int IMAGING_CAMERA = 1568;
    public static final int IMAGING_SCANNER = 1600;
    public static final int IMAGING_PRINTER = 1664;
    public static final int HEALTH_STEP_COUNTER = 2336;
    public static final int HEALTH_HEART_PULSE_RATE_MONITOR = 2328;
    public static final int HEALTH_PULSE_OXIMETER = 2324;
    public static final int HEALTH_KNEE_PROSTHESIS = 2352;
    public static final int HEALTH_PERSONAL_MOBILITY_DEVICE = 2364;
    private boolean deviceLoadedFromPreferences;
    private boolean deviceLoadedFromHistory;
    private boolean allFoundDeviceFiltered;
    private boolean customizedHostLimitReached;
    private boolean showDeviceInFirstPosition;
    private boolean headsetDevice;
    private boolean isA2dpDevice;
    private boolean isA2dpPlaying;
    private String action = "";
    private String lastSeenStamp = "";
    private String currentCodec = "";
    private String availableCodec = "";
    private String codecName = "";
    private String codecSampleRate = "";
    private String codecBits = "";
    private String codecChannelMode = "";
    private String userDefinedDeviceTypeName = "";
    private String userDefinedDeviceTypeImagePath = "";
    private String userDefinedDeviceTypeUuid = "";
    private String headPhoneSupportedCodecNames = "";
    private String mobilePhoneSupportedCodecNames = "";
    private int codecMaxTransferRate;
    private boolean codecChangeable;
    private boolean isNoiseReductionSupported;
    private boolean isVoiceRecognitionSupported;
    private int powerProtocolType;
    /**
     * Starts as a fresh ConnectResult built from false and null arguments; isA2dpActive reads its
     * success flag and device to form its answer.
     */
    private ConnectResult a2dpActiveDeviceInfo = new ConnectResult(false, null, "");
    private boolean connected;

    /**
     * Overwrites identity, class, service flags, bond state, power protocol, connection, timeStamp
     * and lastSeenStamp, battery, platform handles, codec-support strings, codecChangeable and the
     * encryption result with other's values. Fields it leaves alone include visible, rssi, uuids,
     * firstSeenTimeStamp, isOriginal, the adapter fields, the codec detail strings,
     * codecMaxTransferRate, the user-defined type fields and the loaded-from flags, so those keep
     * this instance's values. A null other makes the check throw before any field changes.
     */
    public final void copyValuesFrom(BtProperty other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // mac is copied first; since compareTo reads only mac, after this line the two instances
        // compare as 0.
        this.mac = other.mac;
        this.name = other.name;
        this.manufacturer = other.manufacturer;
        this.deviceType = other.deviceType;
        this.deviceGroup = other.deviceGroup;
        this.deviceType = other.deviceType;
        this.deviceClass = other.deviceClass;
        this.majorDeviceClass = other.majorDeviceClass;
        this.serviceCapture = other.serviceCapture;
        this.serviceAudio = other.serviceAudio;
        this.serviceNetworking = other.serviceNetworking;
        this.serviceObjectTransfer = other.serviceObjectTransfer;
        this.servicePositioning = other.servicePositioning;
        this.serviceTelephony = other.serviceTelephony;
        this.serviceRendering = other.serviceRendering;
        this.serviceInformation = other.serviceInformation;
        this.bondState = other.bondState;
        this.powerProtocolType = other.powerProtocolType;
        this.connected = other.connected;
        this.serviceLimitedDiscoverability = other.serviceLimitedDiscoverability;
        // timeStamp and lastSeenStamp come across, while firstSeenTimeStamp stays this instance's
        // own.
        this.timeStamp = other.timeStamp;
        this.isDeviceNew = other.isDeviceNew;
        this.lastSeenStamp = other.lastSeenStamp;
        this.batteryLevel = other.batteryLevel;
        // origDevice, gatt and encrypted are copied as references, so both instances then hold the
        // same BluetoothDevice, BluetoothGatt and OperationResult objects, and any mutation of a
        // shared object shows through both.
        this.origDevice = other.origDevice;
        this.connected = other.connected;
        this.gatt = other.gatt;
        // The codec-support name strings are copied, but currentCodec, availableCodec and the
        // codec detail strings are not, so after a copy those can still hold this instance's
        // earlier values.
        this.headPhoneSupportedCodecNames = other.headPhoneSupportedCodecNames;
        this.mobilePhoneSupportedCodecNames = other.mobilePhoneSupportedCodecNames;
        this.encrypted = other.encrypted;
        this.codecChangeable = other.codecChangeable;
    }

    public final boolean getVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getTimeStamp() {
        return this.timeStamp;
    }

    public final void setTimeStamp(String timeStamp) {
        // Like every String and object setter here, a null argument makes checkNotNullParameter
        // throw before the assignment, so the old value stays in place.
        Intrinsics.checkNotNullParameter(timeStamp, "<set-?>");
        this.timeStamp = timeStamp;
    }

    public final boolean isDeviceNew() {
        return this.isDeviceNew;
    }

    public final void setDeviceNew(boolean isDeviceNew) {
        this.isDeviceNew = isDeviceNew;
    }

    public final String getFirstSeenTimeStamp() {
        return this.firstSeenTimeStamp;
    }

    public final void setFirstSeenTimeStamp(String firstSeenTimeStamp) {
        Intrinsics.checkNotNullParameter(firstSeenTimeStamp, "<set-?>");
        this.firstSeenTimeStamp = firstSeenTimeStamp;
    }

    public final String getMac() {
        return this.mac;
    }

    /**
     * mac is the only key read by compareTo and by isA2dpActive; changing it while the instance
     * sits in a sorted set or map leaves it filed under its old position.
     */
    public final void setMac(String mac) {
        Intrinsics.checkNotNullParameter(mac, "<set-?>");
        this.mac = mac;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final String getManufacturer() {
        return this.manufacturer;
    }

    public final void setManufacturer(String manufacturer) {
        Intrinsics.checkNotNullParameter(manufacturer, "<set-?>");
        this.manufacturer = manufacturer;
    }

    public final DeviceTypes getDeviceType() {
        return this.deviceType;
    }

    /**
     * deviceType and deviceGroup are set separately; nothing here checks that the type belongs to
     * the group.
     */
    public final void setDeviceType(DeviceTypes deviceType) {
        Intrinsics.checkNotNullParameter(deviceType, "<set-?>");
        this.deviceType = deviceType;
    }

    public final DeviceGroups getDeviceGroup() {
        return this.deviceGroup;
    }

    public final void setDeviceGroup(DeviceGroups deviceGroup) {
        Intrinsics.checkNotNullParameter(deviceGroup, "<set-?>");
        this.deviceGroup = deviceGroup;
    }

    public final boolean isOriginal() {
        return this.isOriginal;
    }

    /**
     * isOriginal is not carried over by copyValuesFrom.
     */
    public final void setOriginal(boolean isOriginal) {
        this.isOriginal = isOriginal;
    }

    public final int getDeviceClass() {
        return this.deviceClass;
    }

    /**
     * Stored as given with no check; majorDeviceClass is a separate field and is neither derived
     * from nor updated with this one.
     */
    public final void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }

    public final int getMajorDeviceClass() {
        return this.majorDeviceClass;
    }

    public final void setMajorDeviceClass(int majorDeviceClass) {
        this.majorDeviceClass = majorDeviceClass;
    }

    public final short getRssi() {
        return this.rssi;
    }

    /**
     * Takes a short, so a caller holding an int reading must narrow it, and values outside
     * -32768..32767 would wrap.
     */
    public final void setRssi(short rssi) {
        this.rssi = rssi;
    }

    public final String getUuids() {
        return this.uuids;
    }

    /**
     * All service UUIDs are held as one String; this class neither parses it nor copies it in
     * copyValuesFrom.
     */
    public final void setUuids(String uuids) {
        Intrinsics.checkNotNullParameter(uuids, "<set-?>");
        this.uuids = uuids;
    }

    public final boolean getServiceCapture() {
        return this.serviceCapture;
    }

    public final void setServiceCapture(boolean serviceCapture) {
        this.serviceCapture = serviceCapture;
    }

    public final boolean getServiceAudio() {
        return this.serviceAudio;
    }

    public final void setServiceAudio(boolean serviceAudio) {
        this.serviceAudio = serviceAudio;
    }

    public final boolean getServiceNetworking() {
        return this.serviceNetworking;
    }

    public final void setServiceNetworking(boolean serviceNetworking) {
        this.serviceNetworking = serviceNetworking;
    }

    public final boolean getServiceObjectTransfer() {
        return this.serviceObjectTransfer;
    }

    public final void setServiceObjectTransfer(boolean serviceObjectTransfer) {
        this.serviceObjectTransfer = serviceObjectTransfer;
    }

    public final boolean getServicePositioning() {
        return this.servicePositioning;
    }

    public final void setServicePositioning(boolean servicePositioning) {
        this.servicePositioning = servicePositioning;
    }

    public final boolean getServiceTelephony() {
        return this.serviceTelephony;
    }

    public final void setServiceTelephony(boolean serviceTelephony) {
        this.serviceTelephony = serviceTelephony;
    }

    public final boolean getServiceRendering() {
        return this.serviceRendering;
    }

    public final void setServiceRendering(boolean serviceRendering) {
        this.serviceRendering = serviceRendering;
    }

    public final boolean getServiceInformation() {
        return this.serviceInformation;
    }

    public final void setServiceInformation(boolean serviceInformation) {
        this.serviceInformation = serviceInformation;
    }

    public final boolean getServiceLimitedDiscoverability() {
        return this.serviceLimitedDiscoverability;
    }

    public final void setServiceLimitedDiscoverability(boolean serviceLimitedDiscoverability) {
        this.serviceLimitedDiscoverability = serviceLimitedDiscoverability;
    }

    public final boolean getPlayBeepWhenFound() {
        return this.playBeepWhenFound;
    }

    /**
     * Not carried over by copyValuesFrom, so a copy keeps its own choice; the same holds for
     * hideFromFutureSearch below.
     */
    public final void setPlayBeepWhenFound(boolean playBeepWhenFound) {
        this.playBeepWhenFound = playBeepWhenFound;
    }

    public final int getBondState() {
        return this.bondState;
    }

    /**
     * Any int is accepted; nothing here limits it to the platform's bond-state constants.
     */
    public final void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public final boolean getHideFromFutureSearch() {
        return this.hideFromFutureSearch;
    }

    public final void setHideFromFutureSearch(boolean hideFromFutureSearch) {
        this.hideFromFutureSearch = hideFromFutureSearch;
    }

    public final String getAdapterName() {
        return this.adapterName;
    }

    /**
     * adapterName and adapterAddress are independent of mac and of each other, and copyValuesFrom
     * leaves both alone.
     */
    public final void setAdapterName(String adapterName) {
        Intrinsics.checkNotNullParameter(adapterName, "<set-?>");
        this.adapterName = adapterName;
    }

    public final String getAdapterAddress() {
        return this.adapterAddress;
    }

    public final void setAdapterAddress(String adapterAddress) {
        Intrinsics.checkNotNullParameter(adapterAddress, "<set-?>");
        this.adapterAddress = adapterAddress;
    }

    public final int getBatteryLevel() {
        return this.batteryLevel;
    }

    public final void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public final BluetoothA2dp getBluetoothA2dp() {
        return this.bluetoothA2dp;
    }

    /**
     * Not touched by copyValuesFrom, so a copy keeps its own A2DP handle.
     */
    public final void setBluetoothA2dp(BluetoothA2dp bluetoothA2dp) {
        this.bluetoothA2dp = bluetoothA2dp;
    }

    public final BluetoothDevice getOrigDevice() {
        return this.origDevice;
    }

    /**
     * origDevice and mac are set independently; nothing here keeps the device's address and mac in
     * step.
     */
    public final void setOrigDevice(BluetoothDevice origDevice) {
        this.origDevice = origDevice;
    }

    public final BluetoothGatt getGatt() {
        return this.gatt;
    }

    /**
     * Accepts null; copyValuesFrom shares this handle between instances.
     */
    public final void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public final OperationResult getEncrypted() {
        return this.encrypted;
    }

    /**
     * Stored by reference, so the caller and this instance hold the same object.
     */
    public final void setEncrypted(OperationResult encrypted) {
        Intrinsics.checkNotNullParameter(encrypted, "<set-?>");
        this.encrypted = encrypted;
    }

    /**
     * The loaded-from flags are independent booleans; nothing here makes them exclusive, and
     * copyValuesFrom copies none of them.
     */
    public final boolean getLoadedFromBondedList() {
        return this.loadedFromBondedList;
    }

    public final void setLoadedFromBondedList(boolean loadedFromBondedList) {
        this.loadedFromBondedList = loadedFromBondedList;
    }

    public final boolean getDeviceLoadedFromPreferences() {
        return this.deviceLoadedFromPreferences;
    }

    public final void setDeviceLoadedFromPreferences(boolean deviceLoadedFromPreferences) {
        this.deviceLoadedFromPreferences = deviceLoadedFromPreferences;
    }

    public final boolean getDeviceLoadedFromHistory() {
        return this.deviceLoadedFromHistory;
    }

    public final void setDeviceLoadedFromHistory(boolean deviceLoadedFromHistory) {
        this.deviceLoadedFromHistory = deviceLoadedFromHistory;
    }

    public final boolean getAllFoundDeviceFiltered() {
        return this.allFoundDeviceFiltered;
    }

    public final void setAllFoundDeviceFiltered(boolean allFoundDeviceFiltered) {
        this.allFoundDeviceFiltered = allFoundDeviceFiltered;
    }

    public final boolean getCustomizedHostLimitReached() {
        return this.customizedHostLimitReached;
    }

    public final void setCustomizedHostLimitReached(boolean customizedHostLimitReached) {
        this.customizedHostLimitReached = customizedHostLimitReached;
    }

    public final boolean getShowDeviceInFirstPosition() {
        return this.showDeviceInFirstPosition;
    }

    public final void setShowDeviceInFirstPosition(boolean showDeviceInFirstPosition) {
        this.showDeviceInFirstPosition = showDeviceInFirstPosition;
    }

    /**
     * headsetDevice, isA2dpDevice and isA2dpPlaying change only through their setters; none is
     * derived from a2dpActiveDeviceInfo, which isA2dpActive reads instead.
     */
    public final boolean getHeadsetDevice() {
        return this.headsetDevice;
    }

    public final void setHeadsetDevice(boolean headsetDevice) {
        this.headsetDevice = headsetDevice;
    }

    public final boolean isA2dpDevice() {
        return this.isA2dpDevice;
    }

    public final void setA2dpDevice(boolean isA2dpDevice) {
        this.isA2dpDevice = isA2dpDevice;
    }

    public final boolean isA2dpPlaying() {
        return this.isA2dpPlaying;
    }

    public final void setA2dpPlaying(boolean isA2dpPlaying) {
        this.isA2dpPlaying = isA2dpPlaying;
    }

    public final String getAction() {
        return this.action;
    }

    public final void setAction(String action) {
        Intrinsics.checkNotNullParameter(action, "<set-?>");
        this.action = action;
    }

    public final String getLastSeenStamp() {
        return this.lastSeenStamp;
    }

    public final void setLastSeenStamp(String lastSeenStamp) {
        Intrinsics.checkNotNullParameter(lastSeenStamp, "<set-?>");
        this.lastSeenStamp = lastSeenStamp;
    }

    public final String getCurrentCodec() {
        return this.currentCodec;
    }

    public final void setCurrentCodec(String currentCodec) {
        Intrinsics.checkNotNullParameter(currentCodec, "<set-?>");
        this.currentCodec = currentCodec;
    }

    public final String getAvailableCodec() {
        return this.availableCodec;
    }

    public final void setAvailableCodec(String availableCodec) {
        Intrinsics.checkNotNullParameter(availableCodec, "<set-?>");
        this.availableCodec = availableCodec;
    }

    public final String getCodecName() {
        return this.codecName;
    }

    public final void setCodecName(String codecName) {
        Intrinsics.checkNotNullParameter(codecName, "<set-?>");
        this.codecName = codecName;
    }

    public final String getCodecSampleRate() {
        return this.codecSampleRate;
    }

    public final void setCodecSampleRate(String codecSampleRate) {
        Intrinsics.checkNotNullParameter(codecSampleRate, "<set-?>");
        this.codecSampleRate = codecSampleRate;
    }

    public final String getCodecBits() {
        return this.codecBits;
    }

    public final void setCodecBits(String codecBits) {
        Intrinsics.checkNotNullParameter(codecBits, "<set-?>");
        this.codecBits = codecBits;
    }

    public final String getCodecChannelMode() {
        return this.codecChannelMode;
    }

    public final void setCodecChannelMode(String codecChannelMode) {
        Intrinsics.checkNotNullParameter(codecChannelMode, "<set-?>");
        this.codecChannelMode = codecChannelMode;
    }

    /**
     * The three user-defined type strings are set one by one; nothing ties them to deviceType or
     * to each other.
     */
    public final String getUserDefinedDeviceTypeName() {
        return this.userDefinedDeviceTypeName;
    }

    public final void setUserDefinedDeviceTypeName(String userDefinedDeviceTypeName) {
        Intrinsics.checkNotNullParameter(userDefinedDeviceTypeName, "<set-?>");
        this.userDefinedDeviceTypeName = userDefinedDeviceTypeName;
    }

    public final String getUserDefinedDeviceTypeImagePath() {
        return this.userDefinedDeviceTypeImagePath;
    }

    public final void setUserDefinedDeviceTypeImagePath(String userDefinedDeviceTypeImagePath) {
        Intrinsics.checkNotNullParameter(userDefinedDeviceTypeImagePath, "<set-?>");
        this.userDefinedDeviceTypeImagePath = userDefinedDeviceTypeImagePath;
    }

    public final String getUserDefinedDeviceTypeUuid() {
        return this.userDefinedDeviceTypeUuid;
    }

    public final void setUserDefinedDeviceTypeUuid(String userDefinedDeviceTypeUuid) {
        Intrinsics.checkNotNullParameter(userDefinedDeviceTypeUuid, "<set-?>");
        this.userDefinedDeviceTypeUuid = userDefinedDeviceTypeUuid;
    }

    public final String getHeadPhoneSupportedCodecNames() {
        return this.headPhoneSupportedCodecNames;
    }

    public final void setHeadPhoneSupportedCodecNames(String headPhoneSupportedCodecNames) {
        Intrinsics.checkNotNullParameter(headPhoneSupportedCodecNames, "<set-?>");
        this.headPhoneSupportedCodecNames = headPhoneSupportedCodecNames;
    }

    public final String getMobilePhoneSupportedCodecNames() {
        return this.mobilePhoneSupportedCodecNames;
    }

    public final void setMobilePhoneSupportedCodecNames(String mobilePhoneSupportedCodecNames) {
        Intrinsics.checkNotNullParameter(mobilePhoneSupportedCodecNames, "<set-?>");
        this.mobilePhoneSupportedCodecNames = mobilePhoneSupportedCodecNames;
    }

    public final int getCodecMaxTransferRate() {
        return this.codecMaxTransferRate;
    }

    /**
     * Stored as given; copyValuesFrom does not copy it, although it does copy codecChangeable.
     */
    public final void setCodecMaxTransferRate(int codecMaxTransferRate) {
        this.codecMaxTransferRate = codecMaxTransferRate;
    }

    public final boolean getCodecChangeable() {
        return this.codecChangeable;
    }

    public final void setCodecChangeable(boolean codecChangeable) {
        this.codecChangeable = codecChangeable;
    }

    public final boolean isNoiseReductionSupported() {
        return this.isNoiseReductionSupported;
    }

    public final void setNoiseReductionSupported(boolean isNoiseReductionSupported) {
        this.isNoiseReductionSupported = isNoiseReductionSupported;
    }

    public final boolean isVoiceRecognitionSupported() {
        return this.isVoiceRecognitionSupported;
    }

    public final void setVoiceRecognitionSupported(boolean isVoiceRecognitionSupported) {
        this.isVoiceRecognitionSupported = isVoiceRecognitionSupported;
    }

    public final int getPowerProtocolType() {
        return this.powerProtocolType;
    }

    /**
     * Any int is stored; copyValuesFrom carries it across.
     */
    public final void setPowerProtocolType(int powerProtocolType) {
        this.powerProtocolType = powerProtocolType;
    }

    public final ConnectResult getA2dpActiveDeviceInfo() {
        return this.a2dpActiveDeviceInfo;
    }

    /**
     * Besides setMac, replacing this value is the only way to change what isA2dpActive reports.
     */
    public final void setA2dpActiveDeviceInfo(ConnectResult a2dpActiveDeviceInfo) {
        Intrinsics.checkNotNullParameter(a2dpActiveDeviceInfo, "<set-?>");
        this.a2dpActiveDeviceInfo = a2dpActiveDeviceInfo;
    }

    /**
     * Returns true only when the stored result reports success, holds a non-null device with a
     * non-null address, and that address equals mac exactly. String.equals is case-sensitive: an
     * address ending in "AB" against a mac ending in "ab" gives false.
     */
    public final boolean isA2dpActive() {
        ConnectResult info = this.getA2dpActiveDeviceInfo();
        BluetoothDevice device = info.getDevice();
        // The null checks run before getAddress().equals, so a missing device or address yields
        // false instead of an exception.
        return info.isSuccess() && device != null && device.getAddress() != null && device.getAddress().equals(this.getMac());
    }

    public final boolean getConnected() {
        return this.connected;
    }

    /**
     * copyValuesFrom copies connected, so a copy inherits the source's connection state.
     */
    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Orders by mac using String.compareTo, which compares UTF-16 code units: "00:1A" sorts before
     * "0A:1A" because '0' < 'A', and uppercase letters sort before lowercase. The default empty
     * mac sorts before any other. equals is not overridden, so two distinct instances with the
     * same mac compare as 0 yet are not equal, and a sorted set keeps only one of them.
     */
    @Override
    public int compareTo(BtProperty other) {
        // A null other throws here rather than failing later on other.mac.
        Intrinsics.checkNotNullParameter(other, "other");
        return this.mac.compareTo(other.mac);
    }
}
