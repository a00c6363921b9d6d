/*
 * Keeps two lists in the default SharedPreferences as Gson JSON strings: stored hosts, which are
 * BtProperty entries matched by MAC, and user-defined device types, which are DeviceInfo entries
 * matched by uuid. The load methods parse the stored string and return a new empty list when
 * nothing is stored. Callers then pass that list to the add, remove and update helpers, which
 * change it in place, and most of them write the whole list back through the save methods.
 * addOrUpdateProperty does not save, so a later saveStoredHosts call is needed to persist its
 * result. Each property holds a device-type uuid plus a copied name and image path, which
 * updateUserDefinedDeviceTypeInProperties rewrites and removePropertiesByDeviceTypeUuid uses to
 * drop properties.
 */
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

public abstract class PreferenceLists {
    /**
     * Returns true when btProperty was appended, and false when either argument is null or an
     * entry with the same non-empty MAC was updated in place. An update copies name, type,
     * user-defined type fields and the three flags into the existing object and keeps the MAC, so
     * references already held to that entry stay current.
     */
    public static final boolean addOrUpdateProperty(ArrayList<BtProperty> hosts, BtProperty btProperty) {
        boolean appended;
        if (hosts == null || btProperty == null) {
            return false;
        }
        Iterator<BtProperty> iterator = hosts.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // The loop ran to the end without a MAC match, so the new property will be
                // appended.
                appended = true;
                break;
            }
            BtProperty next = iterator.next();
            // An empty MAC never matches, so each property with a blank MAC is appended as a
            // separate entry.
            if (next.getMac().length() > 0 && next.getMac().equals(btProperty.getMac())) {
                next.setName(btProperty.getName());
                next.setDeviceType(btProperty.getDeviceType());
                next.setUserDefinedDeviceTypeName(btProperty.getUserDefinedDeviceTypeName());
                next.setUserDefinedDeviceTypeImagePath(btProperty.getUserDefinedDeviceTypeImagePath());
                next.setUserDefinedDeviceTypeUuid(btProperty.getUserDefinedDeviceTypeUuid());
                next.setPlayBeepWhenFound(btProperty.getPlayBeepWhenFound());
                next.setHideFromFutureSearch(btProperty.getHideFromFutureSearch());
                next.setShowDeviceInFirstPosition(btProperty.getShowDeviceInFirstPosition());
                appended = false;
                break;
            }
        }
        if (appended) {
            hosts.add(btProperty);
        }
        return appended;
    }

    /**
     * Removes only the first entry whose non-empty MAC equals mac and saves the list at once. When
     * nothing matches it returns false and does not write.
     */
    public static final boolean removePropertyByMac(Context context, ArrayList<BtProperty> hosts, String mac) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (hosts == null || mac == null) {
            return false;
        }
        Iterator<BtProperty> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getMac().length() > 0 && next.getMac().equals(mac)) {
                // Removing through the iterator keeps the ongoing iteration valid, whereas
                // hosts.remove here would make the next iterator call throw
                // ConcurrentModificationException.
                iterator.remove();
                saveStoredHosts(context, hosts);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every property whose non-empty type uuid equals uuid and returns how many were
     * removed. An empty uuid matches nothing.
     */
    public static final int removePropertiesByDeviceTypeUuid(Context context, ArrayList<BtProperty> hosts, String uuid) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        if (hosts == null) {
            return 0;
        }
        Iterator<BtProperty> iterator = hosts.iterator();
        int removedCount = 0;
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getUserDefinedDeviceTypeUuid().length() > 0 && next.getUserDefinedDeviceTypeUuid().equals(uuid)) {
                iterator.remove();
                removedCount++;
            }
        }
        // The list is saved even when nothing was removed.
        saveStoredHosts(context, hosts);
        return removedCount;
    }

    /**
     * Removes the first device type with the given non-empty uuid and saves the type list.
     * Properties that reference that uuid are left as they are.
     */
    public static final boolean removeUserDefinedDeviceType(Context context, ArrayList<DeviceInfo> deviceTypes, String uuid) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        if (deviceTypes == null) {
            return false;
        }
        Iterator<DeviceInfo> iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceInfo deviceInfo = iterator.next();
            if (deviceInfo.getUuid().length() > 0 && deviceInfo.getUuid().equals(uuid)) {
                iterator.remove();
                saveUserDefinedDeviceTypes(context, deviceTypes);
                return true;
            }
        }
        return false;
    }

    public static final ArrayList<BtProperty> loadStoredHosts(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A missing key yields "" and Gson returns null for empty input, so a host list that was
        // never saved, or was cleared by clearStoredHosts or saveStoredHosts(null), loads as a new
        // empty list.
        ArrayList<BtProperty> hosts = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_STORED_HOSTS", ""), new TypeToken<List<? extends BtProperty>>() {
        }.getType());
        return hosts == null ? new ArrayList<>() : hosts;
    }

    /**
     * Unlike the remove and update helpers, this does not skip empty ids. An empty uuid matches a
     * type whose uuid is empty.
     */
    public static final DeviceInfo findUserDefinedDeviceType(ArrayList<DeviceInfo> deviceTypes, String uuid) {
        if (deviceTypes == null || uuid == null) {
            return null;
        }
        Iterator<DeviceInfo> iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceInfo deviceInfo = iterator.next();
            if (deviceInfo.getUuid().equals(uuid)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Empty MACs are not skipped here. An empty mac finds an entry with an empty MAC, which
     * addOrUpdateProperty and removePropertyByMac never match.
     */
    public static final BtProperty findPropertyByMac(ArrayList<BtProperty> hosts, String mac) {
        if (hosts == null || mac == null) {
            return null;
        }
        Iterator<BtProperty> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getMac().equals(mac)) {
                return next;
            }
        }
        return null;
    }

    public static final ArrayList<DeviceInfo> loadUserDefinedDeviceTypes(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Same empty-string fallback as loadStoredHosts, applied to the device-type key.
        ArrayList<DeviceInfo> deviceTypes = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_STORED_USER_DEFINED_DEVICE_TYPES", ""), new TypeToken<List<? extends DeviceInfo>>() {
        }.getType());
        return deviceTypes == null ? new ArrayList<>() : deviceTypes;
    }

    /**
     * Rewrites the copied name and image path on every property that references the given
     * non-empty uuid, then saves the host list whether or not any entry changed.
     */
    public static final void updateUserDefinedDeviceTypeInProperties(Context context, ArrayList<BtProperty> hosts, String uuid, String userDefinedName, String userDefinedImagePath) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(userDefinedName, "userDefinedName");
        Intrinsics.checkNotNullParameter(userDefinedImagePath, "userDefinedImagePath");
        if (hosts == null) {
            return;
        }
        Iterator<BtProperty> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            BtProperty next = iterator.next();
            if (next.getUserDefinedDeviceTypeUuid().length() > 0 && next.getUserDefinedDeviceTypeUuid().equals(uuid)) {
                next.setUserDefinedDeviceTypeName(userDefinedName);
                next.setUserDefinedDeviceTypeImagePath(userDefinedImagePath);
            }
        }
        saveStoredHosts(context, hosts);
    }

    /**
     * Renames the first type with a matching non-empty uuid and changes its image path, saves the
     * type list and returns true. With no match it returns false and writes nothing, and stored
     * properties keep their old copies either way.
     */
    public static final boolean updateUserDefinedDeviceType(Context context, ArrayList<DeviceInfo> deviceTypes, String uuid, String userDefinedName, String userDefinedImagePath) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(userDefinedName, "userDefinedName");
        Intrinsics.checkNotNullParameter(userDefinedImagePath, "userDefinedImagePath");
        if (deviceTypes == null) {
            return false;
        }
        Iterator<DeviceInfo> iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceInfo deviceInfo = iterator.next();
            if (deviceInfo.getUuid().length() > 0 && deviceInfo.getUuid().equals(uuid)) {
                deviceInfo.setName(userDefinedName);
                deviceInfo.setImagePath(userDefinedImagePath);
                saveUserDefinedDeviceTypes(context, deviceTypes);
                return true;
            }
        }
        return false;
    }

    /**
     * Each save replaces the whole JSON string. A null list stores "", which loadStoredHosts reads
     * back as an empty list.
     */
    public static final void saveStoredHosts(Context context, ArrayList<BtProperty> hosts) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (hosts == null) {
            defaultSharedPreferences.edit().putString("PREFS_STORED_HOSTS", "").apply();
        } else {
            defaultSharedPreferences.edit().putString("PREFS_STORED_HOSTS", new Gson().toJson(hosts)).apply();
        }
    }

    /**
     * Mirrors saveStoredHosts for device types, so a null list stores "" and later loads as empty.
     */
    public static final void saveUserDefinedDeviceTypes(Context context, ArrayList<DeviceInfo> deviceTypes) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (deviceTypes == null) {
            defaultSharedPreferences.edit().putString("PREFS_STORED_USER_DEFINED_DEVICE_TYPES", "").apply();
        } else {
            defaultSharedPreferences.edit().putString("PREFS_STORED_USER_DEFINED_DEVICE_TYPES", new Gson().toJson(deviceTypes)).apply();
        }
    }
}
