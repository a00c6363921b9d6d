/*
 * Stores the app's settings, usage counters and one-time flags in the Context's default
 * SharedPreferences and exposes them as typed getters and setters. Reads go through prefs. Every
 * write goes through the one editor made in the constructor and is followed by apply(). Some keys
 * are fixed literals, while settings-screen keys come from string resources resolved through
 * context. The pro-banner logic saves the find-device open count at the moment of dismissal and
 * compares it with later counts.
 */
package com.quasarel.bluetoothscanner.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.theme.ColorTheme;

import com.quasarel.bluetoothscanner.R;

import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {
    private final Context context;
    /**
     * A single Editor shared by all setters and handed out by getEditor, so one apply() commits
     * every edit pending on it, including edits a caller made through getEditor.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The editor is created once, so every edit made through this instance goes through the
        // same Editor.
        this.editor = this.prefs.edit();
    }

    // Default-argument bridge: when bit 0 of the mask is set, the amount defaults to 1.
    public static void decrementFreeCustomizedDeviceCounter$default(AppPreferences preferences, int amount, int mask, Object marker) {
        // Mask 1 ignores amount and decrements by 1. Mask 0 passes amount through, so amount 3
        // decrements by 3.
        preferences.decrementFreeCustomizedDeviceCounter((mask & 1) != 0 ? 1 : amount);
    }

    public final void clearStoredHosts() {
        this.editor.remove("PREFS_STORED_HOSTS");
        this.editor.apply();
    }

    public final void decrementFreeCustomizedDeviceCounter(int amount) {
        int i4 = this.prefs.getInt("PREFS_FREE_CUSTOMIZED_DEVICE_COUNTER", 0);
        // Only a positive counter is written. The amount is not clamped, so a counter of 1
        // decremented by 2 is stored as -1, which isFreeCustomizedDeviceLimitReached still counts
        // as under the limit.
        if (i4 > 0) {
            this.editor.putInt("PREFS_FREE_CUSTOMIZED_DEVICE_COUNTER", i4 - amount);
            this.editor.apply();
        }
    }

    public final void disableExtremeEdition() {
        this.editor.putBoolean("PREFS_EXTREME_EDITION", false);
        this.editor.apply();
    }

    public final void enableExtremeEdition() {
        this.editor.putBoolean("PREFS_EXTREME_EDITION", true);
        this.editor.apply();
    }

    public final ColorTheme getColorTheme() {
        String string = this.prefs.getString(this.context.getString(R.string.pref_key_select_theme), this.context.getString(R.string.default_color_theme));
        // "black" maps to BLACK and "flat" maps to FLAT. Any other value, including one the
        // default resource supplies, maps to DARK.
        return string.equals("black") ? ColorTheme.BLACK : string.equals("flat") ? ColorTheme.FLAT : ColorTheme.DARK;
    }

    /**
     * Edits made on the returned editor are committed only when apply() runs, either by the caller
     * or by the next setter here.
     */
    public final SharedPreferences.Editor getEditor() {
        return this.editor;
    }

    public final int getFindDeviceOpenCount() {
        return this.prefs.getInt("PREFS_FIND_DEVICE_OPEN_COUNT", 0);
    }

    public final long getFirstProPromptTime() {
        return this.prefs.getLong("PREFS_FIRST_PRO_PROMPT_TIME", 0L);
    }

    public final long getFirstStartTime() {
        return this.prefs.getLong("PREFS_FIRST_START_TIME", 0L);
    }

    public final int getBlePlaySoundType() {
        return this.prefs.getInt("PREFS_BLE_FIND_PLAY_SOUND_TYPE", 0);
    }

    public final int getLandscapeModeColumns() {
        String string = this.prefs.getString(this.context.getString(R.string.pref_key_landscape_mode_columns), "2");
        // The column count is kept as a string, default "2", and parsed here. A non-numeric stored
        // value makes parseInt throw NumberFormatException.
        return Integer.parseInt(string);
    }

    public final int getPortraitModeColumns() {
        String string = this.prefs.getString(this.context.getString(R.string.pref_key_portrait_mode_columns), "1");
        // Same string-to-int parse as the landscape setting, with default "1".
        return Integer.parseInt(string);
    }

    public final String getSelectedLanguage() {
        // Returns "def" when no language has been chosen.
        return this.prefs.getString(this.context.getString(R.string.pref_key_select_language), "def");
    }

    public final int getStartCount() {
        return this.prefs.getInt("PREFS_START_COUNT", 0);
    }

    public final String getString(String key, String defValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defValue, "defValue");
        return this.prefs.getString(key, defValue);
    }

    public final String getUseAsUnknownPath() {
        // An empty string means no path has been set.
        return this.prefs.getString("PREFS_USE_AS_UNKNOWN", "");
    }

    public final void incrementFreeCustomizedDeviceCounter() {
        // Reads the current value, adds one and writes it back. A missing key starts from 0, so
        // the first call stores 1.
        int i4 = this.prefs.getInt("PREFS_FREE_CUSTOMIZED_DEVICE_COUNTER", 0) + 1;
        this.editor.putInt("PREFS_FREE_CUSTOMIZED_DEVICE_COUNTER", i4);
        this.editor.apply();
    }

    public final void incrementStartCount() {
        int count = this.prefs.getInt("PREFS_START_COUNT", 0) + 1;
        this.editor.putInt("PREFS_START_COUNT", count);
        this.editor.apply();
    }

    public final boolean isAutoRestartScan() {
        return this.prefs.getBoolean(this.context.getString(R.string.pref_key_auto_restart_scan), false);
    }

    public final boolean isAutoStartScanWhenAppStarts() {
        return this.prefs.getBoolean(this.context.getString(R.string.pref_key_auto_start_scan_when_app_starts), false);
    }

    public final boolean isBlePlaySoundEnabled() {
        return this.prefs.getBoolean("PREFS_BLE_FIND_PLAY_SOUND", false);
    }

    public final boolean isCompactViewEnabled() {
        return this.prefs.getBoolean(this.context.getString(R.string.pref_key_enable_compact_view), false);
    }

    public final boolean isDataCollectionDialogShown() {
        return this.prefs.getBoolean("PREFS_ONETIME_DATA_COLLECTION_DIALOG", false);
    }

    public final boolean isFindDeviceHelpShown() {
        return this.prefs.getBoolean("PREFS_ONETIME_FIND_DEVICE_HELP_DISPLAYED", false);
    }

    public final int getProPromptShownCount() {
        return this.prefs.getInt("PREFS_PRO_PROMPT_SHOWN_COUNT", 0);
    }

    public final boolean isForcePortraitMode() {
        return this.prefs.getBoolean(this.context.getString(R.string.pref_key_force_portrait_mode), false);
    }

    public final boolean isFreeCustomizedDeviceLimitReached() {
        // The free limit is 2, so counts 0 and 1 are under it and 2 or more reach it.
        return this.prefs.getInt("PREFS_FREE_CUSTOMIZED_DEVICE_COUNTER", 0) >= 2;
    }

    public final boolean isHelpInUserExperience() {
        return this.prefs.getBoolean(this.context.getString(R.string.pref_key_help_in_user_experience), false);
    }

    public final boolean isMultipleScanButtonWarningShown() {
        return this.prefs.getBoolean("PREFS_ONETIME_MULTIPLE_SCAN_BTN_WARNING_DISPLAYED", false);
    }

    public final boolean isShowHiddenDevicesFromSearch() {
        return this.prefs.getBoolean(this.context.getString(R.string.pref_key_show_hidden_devices_from_search), false);
    }

    public final void markFindDeviceHelpShown() {
        this.editor.putBoolean("PREFS_ONETIME_FIND_DEVICE_HELP_DISPLAYED", true);
        this.editor.apply();
    }

    public final void putStringPreference(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.editor.putString(key, value);
        this.editor.apply();
    }

    public final void resetFreeCustomizedDeviceCounter() {
        this.editor.putInt("PREFS_FREE_CUSTOMIZED_DEVICE_COUNTER", 0);
        this.editor.apply();
    }

    public final void setBlePlaySoundEnabled(boolean value) {
        this.editor.putBoolean("PREFS_BLE_FIND_PLAY_SOUND", value);
        this.editor.apply();
    }

    public final void setBlePlaySoundType(int value) {
        this.editor.putInt("PREFS_BLE_FIND_PLAY_SOUND_TYPE", value);
        this.editor.apply();
    }

    public final void setHelpInUserExperience(boolean value) {
        this.editor.putBoolean(this.context.getString(R.string.pref_key_help_in_user_experience), value);
        this.editor.apply();
    }

    // The banner shows again once the find-device screen was opened five more times since it was dismissed.
    public final boolean shouldShowProBanner() {
        // -1 marks a banner that was never dismissed, because saveProBannerDismissedAt stores an
        // open count, which is 0 or more.
        int dismissedAt = this.prefs.getInt("PREFS_PRO_BANNER_DISMISSED_AT", -1);
        if (dismissedAt < 0) {
            return true;
        }
        // With dismissal recorded at 3, an open count of 7 gives 4 and the banner stays hidden. An
        // open count of 8 gives 5 and the banner shows.
        return getFindDeviceOpenCount() - dismissedAt >= 5;
    }

    public final void setUseAsUnknownPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.editor.putString("PREFS_USE_AS_UNKNOWN", path);
        this.editor.apply();
    }

    public final void incrementFindDeviceOpenCount() {
        // Builds on the value getFindDeviceOpenCount reads, so a missing key starts from 0 and the
        // first call stores 1.
        this.editor.putInt("PREFS_FIND_DEVICE_OPEN_COUNT", getFindDeviceOpenCount() + 1);
        this.editor.apply();
    }

    public final void incrementProPromptShownCount() {
        int count = this.prefs.getInt("PREFS_PRO_PROMPT_SHOWN_COUNT", 0) + 1;
        this.editor.putInt("PREFS_PRO_PROMPT_SHOWN_COUNT", count);
        this.editor.apply();
    }

    public final void recordFirstProPromptTime() {
        // 0 marks "not yet recorded", so only the first call stores the current epoch milliseconds
        // and later calls leave that time unchanged.
        if (this.prefs.getLong("PREFS_FIRST_PRO_PROMPT_TIME", 0L) == 0) {
            this.editor.putLong("PREFS_FIRST_PRO_PROMPT_TIME", System.currentTimeMillis());
            this.editor.apply();
        }
    }

    public final void recordFirstStartTime() {
        // Same write-once rule as recordFirstProPromptTime, keyed on the first start time.
        if (this.prefs.getLong("PREFS_FIRST_START_TIME", 0L) == 0) {
            this.editor.putLong("PREFS_FIRST_START_TIME", System.currentTimeMillis());
            this.editor.apply();
        }
    }

    public final void saveProBannerDismissedAt() {
        // Saves the current open count as the baseline that shouldShowProBanner subtracts from
        // later counts.
        this.editor.putInt("PREFS_PRO_BANNER_DISMISSED_AT", getFindDeviceOpenCount());
        this.editor.apply();
    }
}
