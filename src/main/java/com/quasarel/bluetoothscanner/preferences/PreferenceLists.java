package com.quasarel.bluetoothscanner.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.finddevice.DeviceInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quasarel.bluetoothscanner.hosts.BtProperty;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers that keep host properties and user-defined device types as Gson JSON strings in the
 * default shared preferences, under PREFS_STORED_HOSTS and PREFS_STORED_USER_DEFINED_DEVICE_TYPES.
 * Callers load a list, pass it in, and the saving helpers write the whole list back.
 */
public abstract class PreferenceLists {
    /**
     * Merges by MAC into the first stored entry with a non-empty, equal MAC and copies every field
     * except the MAC. If no entry matches, the given object itself is appended. Returns true only
     * when appended, and false for null input. It never saves, so callers must call
     * saveStoredHosts afterwards. A property with an empty MAC never matches and is always
     * appended.
     */
    public static final boolean addOrUpdateProperty(ArrayList<BtProperty> arrayList, BtProperty btProperty) {
        boolean z4;
        if (arrayList == null || btProperty == null) {
            return false;
        }
        Iterator<BtProperty> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (true) {
            if (!iterator.hasNext()) {
                z4 = true;
                break;
            }
            BtProperty next = iterator.next();
            if (next.getMac().length() > 0 && next.getMac().equals(btProperty.getMac())) {
                next.setName(btProperty.getName());
                next.setDeviceType(btProperty.getDeviceType());
                next.setUserDefinedDeviceTypeName(btProperty.getUserDefinedDeviceTypeName());
                next.setUserDefinedDeviceTypeImagePath(btProperty.getUserDefinedDeviceTypeImagePath());
                next.setUserDefinedDeviceTypeUuid(btProperty.getUserDefinedDeviceTypeUuid());
                next.setPlayBeepWhenFound(btProperty.getPlayBeepWhenFound());
                next.setHideFromFutureSearch(btProperty.getHideFromFutureSearch());
                next.setShowDeviceInFirstPosition(btProperty.getShowDeviceInFirstPosition());
                z4 = false;
                break;
            }
        }
        if (z4) {
            arrayList.add(btProperty);
        }
        return z4;
    }

    /**
     * Removes only the first entry with a non-empty, equal MAC and saves at once. Nothing is
     * written when no entry matches or the input is null.
     */
    public static final boolean removePropertyByMac(Context context, ArrayList<BtProperty> arrayList, String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (arrayList == null || str == null) {
            return false;
        }
        Iterator<BtProperty> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getMac().length() > 0 && next.getMac().equals(str)) {
                iterator.remove();
                saveStoredHosts(context, arrayList);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every property linked to this custom type, not just the first. It saves even when
     * the count is 0 and returns how many were removed. Properties with an empty type uuid are
     * never removed.
     */
    public static final int removePropertiesByDeviceTypeUuid(Context context, ArrayList<BtProperty> arrayList, String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "uuid");
        if (arrayList == null) {
            return 0;
        }
        Iterator<BtProperty> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        int i4 = 0;
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getUserDefinedDeviceTypeUuid().length() > 0 && next.getUserDefinedDeviceTypeUuid().equals(str)) {
                iterator.remove();
                i4++;
            }
        }
        saveStoredHosts(context, arrayList);
        return i4;
    }

    /**
     * Removes the first type with this non-empty uuid and saves only when one was removed. Host
     * properties pointing at it are left alone. removePropertiesByDeviceTypeUuid clears those
     * separately.
     */
    public static final boolean removeUserDefinedDeviceType(Context context, ArrayList<DeviceInfo> arrayList, String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "uuid");
        if (arrayList == null) {
            return false;
        }
        Iterator<DeviceInfo> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            DeviceInfo next = iterator.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            DeviceInfo deviceInfo = next;
            if (deviceInfo.getUuid().length() > 0 && deviceInfo.getUuid().equals(str)) {
                iterator.remove();
                saveUserDefinedDeviceTypes(context, arrayList);
                return true;
            }
        }
        return false;
    }

    /**
     * A missing key reads as "", and Gson returns null for empty input, so the fallback gives an
     * empty list. Malformed JSON still throws from Gson.
     */
    public static final ArrayList<BtProperty> loadStoredHosts(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList<BtProperty> arrayList = (ArrayList) new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_STORED_HOSTS", ""), new TypeToken<List<? extends BtProperty>>() {
        }.getType());
        return arrayList == null ? new ArrayList<>() : arrayList;
    }

    /**
     * Unlike the remove and update helpers, this does not skip empty ids. An empty str matches a
     * type whose uuid is empty.
     */
    public static final DeviceInfo findUserDefinedDeviceType(ArrayList<DeviceInfo> arrayList, String str) {
        if (arrayList == null || str == null) {
            return null;
        }
        Iterator<DeviceInfo> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            DeviceInfo next = iterator.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            DeviceInfo deviceInfo = next;
            if (deviceInfo.getUuid().equals(str)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Empty MACs are not skipped here. An empty str finds an entry with an empty MAC, which
     * addOrUpdateProperty and removePropertyByMac never match.
     */
    public static final BtProperty findPropertyByMac(ArrayList<BtProperty> arrayList, String str) {
        if (arrayList == null || str == null) {
            return null;
        }
        Iterator<BtProperty> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getMac().equals(str)) {
                return next;
            }
        }
        return null;
    }

    public static final ArrayList<DeviceInfo> loadUserDefinedDeviceTypes(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList<DeviceInfo> arrayList = (ArrayList) new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_STORED_USER_DEFINED_DEVICE_TYPES", ""), new TypeToken<List<? extends DeviceInfo>>() {
        }.getType());
        return arrayList == null ? new ArrayList<>() : arrayList;
    }

    /**
     * Pushes a renamed or re-imaged custom type into every linked property. It always saves, even
     * when nothing matched.
     */
    public static final void updateUserDefinedDeviceTypeInProperties(Context context, ArrayList<BtProperty> arrayList, String str, String str2, String str3) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "uuid");
        Intrinsics.checkNotNullParameter(str2, "userDefinedName");
        Intrinsics.checkNotNullParameter(str3, "userDefinedImagePath");
        if (arrayList == null) {
            return;
        }
        Iterator<BtProperty> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getUserDefinedDeviceTypeUuid().length() > 0 && next.getUserDefinedDeviceTypeUuid().equals(str)) {
                next.setUserDefinedDeviceTypeName(str2);
                next.setUserDefinedDeviceTypeImagePath(str3);
            }
        }
        saveStoredHosts(context, arrayList);
    }

    /**
     * Updates only the first type with this non-empty uuid and saves only on a match. Linked host
     * properties keep their copied name and image until updateUserDefinedDeviceTypeInProperties
     * runs.
     */
    public static final boolean updateUserDefinedDeviceType(Context context, ArrayList<DeviceInfo> arrayList, String str, String str2, String str3) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "uuid");
        Intrinsics.checkNotNullParameter(str2, "userDefinedName");
        Intrinsics.checkNotNullParameter(str3, "userDefinedImagePath");
        if (arrayList == null) {
            return false;
        }
        Iterator<DeviceInfo> iterator = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            DeviceInfo next = iterator.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            DeviceInfo deviceInfo = next;
            if (deviceInfo.getUuid().length() > 0 && deviceInfo.getUuid().equals(str)) {
                deviceInfo.setName(str2);
                deviceInfo.setImagePath(str3);
                saveUserDefinedDeviceTypes(context, arrayList);
                return true;
            }
        }
        return false;
    }

    /**
     * A null list is stored as "", which loadStoredHosts reads back as an empty list. apply()
     * writes to disk in the background, but later reads in this process already see the new value.
     */
    public static final void saveStoredHosts(Context context, ArrayList<BtProperty> arrayList) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (arrayList == null) {
            defaultSharedPreferences.edit().putString("PREFS_STORED_HOSTS", "").apply();
        } else {
            defaultSharedPreferences.edit().putString("PREFS_STORED_HOSTS", new Gson().toJson(arrayList)).apply();
        }
    }

    public static final void saveUserDefinedDeviceTypes(Context context, ArrayList<DeviceInfo> arrayList) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (arrayList == null) {
            defaultSharedPreferences.edit().putString("PREFS_STORED_USER_DEFINED_DEVICE_TYPES", "").apply();
        } else {
            defaultSharedPreferences.edit().putString("PREFS_STORED_USER_DEFINED_DEVICE_TYPES", new Gson().toJson(arrayList)).apply();
        }
    }
}
