/*
 * Runs the scanner screen: a drawer, six tab panes, classic Bluetooth discovery through a
 * broadcast receiver, and profile proxies that supply connection and codec details. Each found
 * device becomes a BtProperty through createProperty, is merged by MAC into scannedDevices and is
 * stored in the scan table and the first-seen table. Changes to the scan, the filters or the
 * ordering go through refreshList, which sorts and filters scannedDevices into shownDevices for
 * the grid and refreshes the status lines. History loading, exports and chart building run on
 * threads or coroutines and post back to the UI thread before touching views. The billing answer
 * sets the pro state, which controls ads, pie charts and some filters.
 */
package com.quasarel.bluetoothscanner;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.GridLayoutManager;

import app.billing.BillingManager;
import app.billing.PurchaseListener;
import app.ble.gatt.BtDevicesAdapter;
import app.bluetooth.BeepPlayer;
import app.bluetooth.BluetoothHelper;
import app.bluetooth.BluetoothUtils;
import app.bluetooth.CodecInfo;
import app.bluetooth.CompanionDeviceHelper;
import app.bluetooth.DeviceListFilter;
import app.bluetooth.DeviceGroupMapper;
import app.bluetooth.FilterCriteria;
import app.bluetooth.HostFormatUtils;
import app.bluetooth.MacAddressReader;
import app.bluetooth.ScanStatus;
import app.bluetooth.ScanUpdate;
import app.connection.DeviceScanState;
import app.connection.RssiBucket;
import app.connection.ScanDatabase;
import app.connection.ScanState;
import app.finddevice.AppRater;
import app.finddevice.ActivityUtils;
import app.finddevice.DeviceFinder;
import app.finddevice.ScanMode;
import app.finddevice.SwitchBinding;
import app.location.PermissionHelper;
import app.theme.ColorTheme;
import app.theme.ThemeUtils;
import app.ui.binding.ContentMainBinding;
import app.ui.binding.FiltersTabBinding;
import app.ui.binding.MainActivityBinding;

import com.android.billingclient.api.Purchase;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quasarel.bluetoothscanner.databases.DevicesDatabaseHelper;
import com.quasarel.bluetoothscanner.databases.MyContentProvider;
import com.quasarel.bluetoothscanner.databases.PieChartDistribution;
import com.quasarel.bluetoothscanner.databases.ScanDatabaseContentProvider;
import com.quasarel.bluetoothscanner.hosts.BtProperty;
import com.quasarel.bluetoothscanner.hosts.DeviceGroups;
import com.quasarel.bluetoothscanner.hosts.DeviceTypes;
import com.quasarel.bluetoothscanner.preferences.AppPreferences;
import com.quasarel.bluetoothscanner.preferences.PreferenceLists;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

/**
 * The scanner screen: a drawer, a toolbar and six tabs (devices, paired, charts, filters, history,
 * about). The scanned devices live in scannedDevices; the devices tab shows the sorted and
 * filtered copy in shownDevices.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements DrawerController, PurchaseListener {
    /**
     * Request code for every Bluetooth permission check in this class; onRequestPermissionsResult
     * resumes a pending scan start when the answer comes back granted.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    /**
     * Handled in onActivityResult: RESULT_OK resumes a pending start, any other result drops it
     * and shows a warning.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 3;
    /**
     * Whatever the result code, the settings result recreates the activity.
     */
    private static final int REQUEST_SETTINGS = 4;
    /**
     * Its result is passed to CompanionDeviceHelper; success or failure is toasted and the list is
     * refreshed either way.
     */
    public static final int REQUEST_COMPANION_ASSOCIATION = 1001;
    /**
     * Value-label text size handed to both chart coroutines and then to each data set they build.
     */
    private static final float CHART_VALUE_TEXT_SIZE = 12f;

    /**
     * Root binding; getContentMainBinding reaches every tab through it, so it must be set before
     * any setup method runs.
     */
    private MainActivityBinding binding;
    private AppPreferences preferenceHelper;
    private BluetoothHelper bluetoothHelper;
    private DeviceFinder deviceFinder;
    private CompanionDeviceHelper companionDeviceHelper;
    private ScanDatabase scanDatabase;
    private DevicesDatabaseHelper devicesDatabaseHelper;
    private ContentQueryHandler contentQueryHandler;
    private BillingManager billingManager;
    private BeepPlayer beepPlayer;

    /**
     * Profile proxies stored by profileListener once the system binds them, null before that and
     * after a disconnect; fillProfileInfo checks them for null before use.
     */
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothHealth bluetoothHealth;
    private BluetoothA2dp bluetoothA2dp;

    /** Every device of the current scan or loaded scan. */
    private final List<BtProperty> scannedDevices = Collections.synchronizedList(new ArrayList<>());
    /** What the devices tab shows: scannedDevices sorted and filtered. */
    private final List<BtProperty> shownDevices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Rows of the paired tab, rebuilt by updateBondedDevices; markConnected also updates their
     * connected flags.
     */
    private final List<BtProperty> bondedDevices = Collections.synchronizedList(new ArrayList<>());
    /** Devices with an ACL connection, from ACTION_ACL_CONNECTED / ACTION_ACL_DISCONNECTED. */
    private final List<BluetoothDevice> aclConnectedDevices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Built with the list instances shownDevices and bondedDevices, which are final and changed in
     * place, followed by notifyDataSetChanged.
     */
    private BtDevicesAdapter deviceListAdapter;
    private BtDevicesAdapter bondedListAdapter;

    /**
     * Replaced as a whole by applyFilters and resetFilters; updateStatus reads it for the filter
     * line and getFilterCriteria hands it to other code.
     */
    private FilterCriteria filterCriteria = new FilterCriteria();
    /**
     * Pairs each group switch with its DeviceGroups value; filled once in setupFiltersTab and
     * walked by applyFilters and resetFilters.
     */
    private final List<SwitchBinding> groupSwitches = new ArrayList<>();
    /**
     * True only inside resetFilters, so the listeners fired by each control being reset return
     * early instead of rebuilding criteria one control at a time.
     */
    private boolean resettingFilters;
    /**
     * Ordering chosen in the ordering spinner; refreshList copies it into orderingHolder before
     * each run.
     */
    private ScanStatus selectedOrdering = ScanStatus.ORDERING_BY_FIRST_SEEN;
    /**
     * Ref holders passed to FilterAndSortCoroutine: orderingHolder carries the ordering,
     * filterHolder the filtering state (FILTERING on entry, checked for FILTERING_FINISHED
     * afterwards), resultHolder the filtered list, reverseHolder the reverse switch.
     */
    private final Ref.ObjectRef<Object> orderingHolder = new Ref.ObjectRef<>();
    private final Ref.ObjectRef<Object> filterHolder = new Ref.ObjectRef<>();
    private final Ref.ObjectRef<Object> resultHolder = new Ref.ObjectRef<>();
    private final Ref.BooleanRef reverseHolder = new Ref.BooleanRef();
    /**
     * Count of loaded rows, shared with ProcessingStatusCallback; reset to 0 wherever
     * scannedDevices is cleared so each load counts from zero.
     */
    private final Ref.LongRef loadedCountHolder = new Ref.LongRef();

    /**
     * Raw KEY_TIMESTAMP values in the same order as the history adapter's lines, so a clicked
     * position maps back to its scan.
     */
    private final List<String> historyTimestamps = new ArrayList<>();
    private ArrayAdapter<String> historyAdapter;

    /** The pro state starts false and is set only by the billing answer (onLifetimeStatus). */
    private boolean proVersion = false;
    /**
     * True from a started discovery until stopScan; stopScan uses it to tell whether a scan really
     * ran and history should reload.
     */
    private boolean refreshing;
    /**
     * Set when a start must wait for the permission or for Bluetooth to be enabled; the matching
     * result handler clears it and checks the start button again.
     */
    private boolean startPending;
    /**
     * Guards registering and unregistering scanReceiver, since unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean receiversRegistered;
    /**
     * String resource id of the mode in the status line: idle, scanning or loading.
     */
    private int processMode = R.string.main_mode_idle;
    /** KEY_TIMESTAMP of the running or loaded scan; "" when none or all scans are loaded. */
    private String currentTimestamp = "";
    /**
     * Local adapter MAC, empty until startBackgroundTask reads it; createProperty copies it into
     * every new row.
     */
    private String adapterAddress = "";

    /**
     * Device the finder works on; kept so a location permission answer can reopen the finder for
     * it.
     */
    private BtProperty selectedDevice;
    /**
     * Mode the finder uses, BLE_SCAN until setScanMode changes it.
     */
    private ScanMode selectedScanMode = ScanMode.BLE_SCAN;
    /**
     * Loaded full-screen ad, or null when none is ready; refresh shows it only to free users.
     */
    private InterstitialAd interstitialAd;
    /**
     * Back handler that starts disabled; onDrawerStateChanged turns it on only while the drawer is
     * open.
     */
    private OnBackPressedCallback drawerBackCallback;

    /**
     * Chart data built off the main thread by PieChartDataCoroutine and drawn by the chart
     * members below.
     */
    public static class ChartTabData {
        /**
         * Filled by the chart coroutine; onChartDataUpdated reads the bars and updatePieChart
         * reads one of the three pies, which may be null.
         */
        public BarData barData;
        public PieData groupPieData;
        public PieData vendorPieData;
        public PieData rssiPieData;
    }

    /**
     * Receives the four actions registered in registerReceivers: found devices go through
     * createProperty and onDeviceFound, finished discovery through onDiscoveryFinished, ACL events
     * update aclConnectedDevices and the connected flags.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE stands for a missing RSSI extra; buildBarData skips any reading
                // at or below -1000, so such devices get no bar.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                onDeviceFound(createProperty(action, device, rssi));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                onDiscoveryFinished();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The contains check keeps one entry per device when a connect event repeats.
                if (device != null && !aclConnectedDevices.contains(device)) {
                    aclConnectedDevices.add(device);
                }
                // The connected flag is not set here; updateConnectedDevices works it out from the
                // profiles and the adapter and then redraws both lists.
                updateConnectedDevices();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    aclConnectedDevices.remove(device);
                    // A disconnect clears the flag right away in both lists, because
                    // markConnectedDevices, used by the later recheck, only ever sets flags to
                    // true.
                    markConnected(scannedDevices, device.getAddress(), false);
                    markConnected(bondedDevices, device.getAddress(), false);
                }
                updateConnectedDevices();
            }
        }
    };

    /**
     * Stores each proxy as the system binds it and reruns the connected check, since a newly bound
     * proxy can report more connected devices.
     */
    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
            } else if (profile == BluetoothProfile.HEALTH) {
                bluetoothHealth = (BluetoothHealth) proxy;
            } else if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = (BluetoothA2dp) proxy;
            }
            updateConnectedDevices();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = null;
            } else if (profile == BluetoothProfile.HEALTH) {
                bluetoothHealth = null;
            } else if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = null;
            }
        }
    };

    // ------------------------------------------------------------
    //  Lifecycle
    // ------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceHelper = new AppPreferences(this);
        // Language and portrait lock are applied before the layout is inflated so the views are
        // built with them; a settings result recreates the activity to pick up changes.
        ActivityUtils.applyLanguage(this, preferenceHelper);
        if (preferenceHelper.isForcePortraitMode()) {
            ActivityUtils.lockPortrait(this);
        }

        // Binding and drawer come first, because every later setup step reaches views through
        // getContentMainBinding.
        binding = MainActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.includedAppBarMain.toolbar);
        setupDrawer();

        bluetoothHelper = new BluetoothHelper(this, ActivityUtils.isEmulator());
        companionDeviceHelper = new CompanionDeviceHelper(this);
        deviceFinder = new DeviceFinder(this, bluetoothHelper, preferenceHelper);
        beepPlayer = new BeepPlayer();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The devices grid wraps shownDevices, the sorted and filtered copy, not scannedDevices
        // itself.
        deviceListAdapter = new BtDevicesAdapter(this, shownDevices, audioManager);
        bondedListAdapter = new BtDevicesAdapter(this, bondedDevices, audioManager);
        // ProcessingStatusCallback gets the same scannedDevices, grid adapter and count holder
        // that refreshList and loadScan work with.
        scanDatabase = new ScanDatabase(this, new ProcessingStatusCallback(this, scannedDevices, deviceListAdapter, loadedCountHolder), bluetoothHelper);
        devicesDatabaseHelper = new DevicesDatabaseHelper(this);
        contentQueryHandler = new ContentQueryHandler(getContentResolver());

        // Tabs are created before the tab setup methods attach their listeners to the tab
        // contents.
        setupTabs();
        setupDevicesTab();
        setupBondedTab();
        getContentMainBinding().tabCharts.buttonUpdateCharts.setOnClickListener(v -> updateCharts());
        setupFiltersTab();
        setupHistoryTab();
        setupAboutTab();
        applyTheme();

        // Proxies are requested only when an adapter exists; they arrive later through
        // profileListener.
        if (bluetoothHelper.hasAdapter()) {
            bluetoothHelper.getProfileProxy(profileListener, BluetoothProfile.HEADSET);
            bluetoothHelper.getProfileProxy(profileListener, BluetoothProfile.HEALTH);
            bluetoothHelper.getProfileProxy(profileListener, BluetoothProfile.A2DP);
        }
        companionDeviceHelper.observeAllDevices();
        // Registered at start so ACL connect and disconnect events are tracked even before any
        // scan.
        registerReceivers();

        // proVersion is still false when applyProState runs below, so the free layout shows until
        // onLifetimeStatus answers.
        billingManager = new BillingManager(this, this, preferenceHelper);
        billingManager.initBillingClient();
        MobileAds.initialize(this);
        // The banner starts hidden; applyProState keeps its current visibility for free users and
        // hides it for pro users.
        getContentMainBinding().myAdView.setVisibility(View.GONE);
        getContentMainBinding().myAdView.setAdListener(new BannerAdListener(this));
        getContentMainBinding().myAdView.loadAd(new AdRequest.Builder().build());
        loadInterstitial();
        applyProState();

        AppRater.INSTANCE.maybeShowRatingPrompt(this);
        // Reads history and the adapter address on a thread; updateStatus fills the status lines
        // with what is known now and runs again when that thread posts back.
        startBackgroundTask();
        updateStatus();

        if (preferenceHelper.isAutoStartScanWhenAppStarts()) {
            // startScan asks for the permission and for enabling Bluetooth first when needed.
            getContentMainBinding().btnStart.setChecked(true);
        } else {
            // Without auto start the permission is still asked for at launch; since startPending
            // is false, the answer only refreshes the status.
            app.permission.PermissionHelper.checkPermission(this, true, REQUEST_BLUETOOTH_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when registered, because stopDiscovery may already have removed the
        // receiver.
        if (receiversRegistered) {
            unregisterReceiver(scanReceiver);
            receiversRegistered = false;
        }
        // Discovery is cancelled and the proxies closed under the same adapter check onCreate used
        // before requesting them.
        if (bluetoothHelper != null && bluetoothHelper.hasAdapter()) {
            bluetoothHelper.cancelDiscovery();
            bluetoothHelper.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHelper.closeProfileProxy(BluetoothProfile.HEALTH, bluetoothHealth);
            bluetoothHelper.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
        }
        if (billingManager != null) {
            billingManager.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COMPANION_ASSOCIATION) {
            // onAssociationResult gives the associated address or null; the list refreshes in both
            // cases.
            String address = companionDeviceHelper.onAssociationResult(resultCode, data);
            if (address != null) {
                ActivityUtils.showToast(this, getString(R.string.cdm_association_success), Toast.LENGTH_SHORT);
            } else {
                ActivityUtils.showToast(this, getString(R.string.cdm_association_failed, String.valueOf(resultCode)), Toast.LENGTH_SHORT);
            }
            refreshList(ScanStatus.TAB_SWITCHING);
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // On RESULT_OK a waiting start resumes by checking the button again, which reruns
            // startScan now that Bluetooth is on; any other result clears the pending start and
            // warns.
            if (resultCode == RESULT_OK) {
                if (startPending) {
                    startPending = false;
                    getContentMainBinding().btnStart.setChecked(true);
                }
            } else {
                startPending = false;
                ActivityUtils.showToast(this, getString(R.string.warning_bluetooth_not_enabled), Toast.LENGTH_LONG);
            }
            updateStatus();
        } else if (requestCode == REQUEST_SETTINGS) {
            // Theme, language, columns and orientation are read while the screen is built.
            recreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // An empty result array, as after a cancelled request, counts as denied; otherwise
            // every entry must be granted, e.g. {GRANTED, DENIED} gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            updateStatus();
            // Only a start that was waiting resumes; a grant answering the launch-time request
            // just refreshes the status.
            if (granted && startPending) {
                startPending = false;
                getContentMainBinding().btnStart.setChecked(true);
            }
        } else if (requestCode == PermissionHelper.REQUEST_LOCATION
                || requestCode == PermissionHelper.REQUEST_BACKGROUND_LOCATION) {
            // The finder closed its dialog before asking; it opens again for the same device and
            // mode.
            if (selectedDevice != null) {
                deviceFinder.startFinding(selectedDevice, selectedScanMode);
            }
        }
    }

    // ------------------------------------------------------------
    //  Screen setup
    // ------------------------------------------------------------

    private void setupDrawer() {
        // Both the toggle and DrawerListener watch the drawer; DrawerListener reports open and
        // close to onDrawerStateChanged.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, binding.drawerLayout,
                binding.includedAppBarMain.toolbar, R.string.main_drawer_open, R.string.main_drawer_close);
        binding.drawerLayout.addDrawerListener(toggle);
        binding.drawerLayout.addDrawerListener(new DrawerListener(this));
        toggle.syncState();

        // Created disabled so back leaves the screen normally until the drawer opens.
        drawerBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                binding.drawerLayout.closeDrawer(GravityCompat.START);
            }
        };
        // Tied to this lifecycle owner, so the dispatcher removes it when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, drawerBackCallback);

        binding.navView.inflateMenu(R.menu.activity_main_drawer);
        binding.navView.setNavigationItemSelectedListener(item -> {
            // Settings is opened for a result so REQUEST_SETTINGS can recreate the screen; every
            // item, settings or not, closes the drawer.
            if (item.getItemId() == R.id.nav_settings) {
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
            }
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
    }

    @Override
    public void onDrawerStateChanged(boolean isOpened) {
        // While the drawer is open, back closes it instead of leaving the screen.
        drawerBackCallback.setEnabled(isOpened);
    }

    private void setupTabs() {
        // setup must run before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        TabHost tabHost = getContentMainBinding().tabHostMain;
        tabHost.setup();
        // Tab order matters: index 0 is the devices tab, which loadScan selects with
        // setCurrentTab(0).
        addTab(tabHost, "devices", R.string.main_tab_devices, R.id.tab_devices);
        addTab(tabHost, "bonded", R.string.main_tab_bonded, R.id.tab_bonded_devices);
        addTab(tabHost, "charts", R.string.main_tab_charts, R.id.tab_charts);
        addTab(tabHost, "filters", R.string.main_tab_filters, R.id.tab_filters);
        addTab(tabHost, "history", R.string.main_tab_history, R.id.tab_history);
        addTab(tabHost, "about", R.string.main_tab_about, R.id.tab_about);
        // Each switch shows the new pane and re-sorts and re-filters the list, which also
        // refreshes the status lines.
        tabHost.setOnTabChangedListener(tabId -> {
            showCurrentTabContent(tabHost);
            refreshList(ScanStatus.TAB_SWITCHING);
        });
        // Shows the first pane at start, since the change listener fires only on later switches.
        showCurrentTabContent(tabHost);
    }

    /**
     * On a device TabHost itself hides the other tabs' contents; Robolectric's TabHost stand-in
     * (ShadowTabHost) only records the tab specs, so the contents are shown here, one at a time.
     */
    private void showCurrentTabContent(TabHost tabHost) {
        View current = tabHost.getCurrentView();
        FrameLayout tabContent = tabHost.getTabContentView();
        for (int i = 0; i < tabContent.getChildCount(); i++) {
            View content = tabContent.getChildAt(i);
            // Compared by identity: the current tab's pane stays visible and every other pane
            // becomes GONE.
            content.setVisibility(content == current ? View.VISIBLE : View.GONE);
        }
    }

    private void addTab(TabHost tabHost, String tag, int labelId, int contentId) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setIndicator(getString(labelId));
        // A content view id makes the tab use a pane that already exists in the layout.
        spec.setContent(contentId);
        tabHost.addTab(spec);
    }

    private int columnCount() {
        int columns;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = preferenceHelper.getLandscapeModeColumns();
        } else {
            columns = preferenceHelper.getPortraitModeColumns();
        }
        // Clamped to at least 1, since GridLayoutManager rejects a span count below 1; e.g. a
        // stored 0 gives one column.
        return Math.max(1, columns);
    }

    private void setupDevicesTab() {
        ContentMainBinding content = getContentMainBinding();
        // Columns are read once here; a settings result recreates the screen to apply a new value.
        content.lvScannedDevices.setLayoutManager(new GridLayoutManager(this, columnCount()));
        content.lvScannedDevices.setAdapter(deviceListAdapter);
        // Every change of the button runs startScan or stopScan, including setChecked calls from
        // code: a refused start, loadScan, stopDiscovery and Clear all stop a scan this way.
        content.btnStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                startScan();
            } else {
                stopScan();
            }
        });
        // Clear empties only the in-memory list and its loaded counter; stored scans and history
        // stay.
        content.btnClear.setOnClickListener(v -> {
            scannedDevices.clear();
            loadedCountHolder.element = 0;
            refreshList(ScanStatus.TAB_SWITCHING);
        });
        content.btnAdapterInfo.setOnClickListener(v -> showAdapterInfo());
    }

    private void setupBondedTab() {
        getContentMainBinding().tabBondedDevices.listViewBondedDevices.setLayoutManager(new GridLayoutManager(this, columnCount()));
        getContentMainBinding().tabBondedDevices.listViewBondedDevices.setAdapter(bondedListAdapter);
        // In this class the paired list is filled only from this button.
        getContentMainBinding().tabBondedDevices.btnUpdateBonded.setOnClickListener(v -> updateBondedDevices());
        getContentMainBinding().tabBondedDevices.btnOpenBtSettings.setOnClickListener(v -> {
            // A device without a Bluetooth settings screen throws ActivityNotFoundException, which
            // is only logged.
            try {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    private void setupFiltersTab() {
        FiltersTabBinding filters = getContentMainBinding().tabFilters;
        // The seven switches are added in this order, which is the order applyFilters adds their
        // group criteria.
        groupSwitches.add(new SwitchBinding(filters.switchFilterAudioVideoGroup, DeviceGroups.AUDIO_VIDEO_GROUP));
        groupSwitches.add(new SwitchBinding(filters.switchFilterComputerGroup, DeviceGroups.COMPUTER_GROUP));
        groupSwitches.add(new SwitchBinding(filters.switchFilterHealthGroup, DeviceGroups.HEALTH_GROUP));
        groupSwitches.add(new SwitchBinding(filters.switchFilterPhoneGroup, DeviceGroups.PHONE_GROUP));
        groupSwitches.add(new SwitchBinding(filters.switchFilterPeripheral, DeviceGroups.PERIPHERAL_GROUP));
        groupSwitches.add(new SwitchBinding(filters.switchFilterWearableGroup, DeviceGroups.WEARABLE_GROUP));
        groupSwitches.add(new SwitchBinding(filters.switchFilterUnknown, DeviceGroups.UNKNOWN));

        // One watcher is shared by the three text fields; any edit rebuilds the criteria from
        // every control, not only the edited one.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilters();
            }
        };
        filters.etNameTextFilter.addTextChangedListener(textWatcher);
        filters.etMacTextFilter.addTextChangedListener(textWatcher);
        filters.etVendorTextFilter.addTextChangedListener(textWatcher);

        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyFilters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        filters.spinnerSignalStrength.setOnItemSelectedListener(spinnerListener);
        filters.spinnerDateRangeFilter.setOnItemSelectedListener(spinnerListener);

        CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> applyFilters();
        for (SwitchBinding groupSwitch : groupSwitches) {
            groupSwitch.getToggle().setOnCheckedChangeListener(switchListener);
        }
        filters.switchFilterIsHostNew.setOnCheckedChangeListener(switchListener);
        filters.switchExcludeUnknownName.setOnCheckedChangeListener(switchListener);
        filters.switchExcludeUnknownVendor.setOnCheckedChangeListener(switchListener);

        // Spinner positions index into ordering_values, whose entries must be ScanStatus constant
        // names; valueOf throws IllegalArgumentException for any other string.
        String[] orderingValues = getResources().getStringArray(R.array.ordering_values);
        filters.spinnerOrdering.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOrdering = ScanStatus.valueOf(orderingValues[position]);
                refreshList(ScanStatus.TAB_SWITCHING);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The reverse switch goes straight into reverseHolder and the list is refreshed, without
        // rebuilding the criteria.
        filters.switchReverseOrder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            reverseHolder.element = isChecked;
            refreshList(ScanStatus.TAB_SWITCHING);
        });
    }

    private void setupHistoryTab() {
        // The adapter gets its own empty list; startBackgroundTask refills it together with
        // historyTimestamps so positions stay paired.
        historyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        getContentMainBinding().tabHistory.listViewHistoryResults.setAdapter(historyAdapter);
        getContentMainBinding().tabHistory.listViewHistoryResults.setOnItemClickListener(
                (parent, view, position, id) -> loadScan(historyTimestamps.get(position)));
        // The empty timestamp asks loadScan for every stored device instead of one scan.
        getContentMainBinding().tabHistory.buttonHistoryLoadAll.setOnClickListener(v -> loadScan(""));
        getContentMainBinding().tabHistory.buttonExportResults.setOnClickListener(v -> exportHistory());
        getContentMainBinding().tabHistory.buttonClearResults.setOnClickListener(v -> confirmClearAll());
    }

    private void setupAboutTab() {
        getContentMainBinding().tabAbout.buttonAboutPurchase.setOnClickListener(v -> billingManager.onPurchaseClick());
        // urls and promos are paired by index, so the url array needs at least eleven entries; a
        // shorter one throws ArrayIndexOutOfBoundsException while the listeners are set.
        String[] urls = getResources().getStringArray(R.array.main_promo_store_urls);
        ImageView[] promos = new ImageView[]{
                getContentMainBinding().tabAbout.imagePromoBatteryAnalyzer,
                getContentMainBinding().tabAbout.imagePromoNetworkScanner,
                getContentMainBinding().tabAbout.imagePromoPingTestPro,
                getContentMainBinding().tabAbout.imagePromoPingTool,
                getContentMainBinding().tabAbout.imagePromoSdCardTest,
                getContentMainBinding().tabAbout.imagePromoSdCardTestPro,
                getContentMainBinding().tabAbout.imagePromoWifiHeatMap,
                getContentMainBinding().tabAbout.imagePromoWifiNetworkAnalyzer,
                getContentMainBinding().tabAbout.imagePromoWifiNetworkAnalyzerPro,
                getContentMainBinding().tabAbout.imagePromoWifiSpeedTest,
                getContentMainBinding().tabAbout.imagePromoWifiSpeedTestPro};
        for (int i = 0; i < promos.length; i++) {
            // Copied into a local per iteration so each click listener opens its own url.
            String url = urls[i];
            promos[i].setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void applyTheme() {
        // Only BLACK gets the black background; every other theme uses the dark one.
        if (preferenceHelper.getColorTheme() == ColorTheme.BLACK) {
            binding.drawerLayout.setBackgroundResource(R.drawable.main_background_black);
        } else {
            binding.drawerLayout.setBackgroundResource(R.drawable.main_background_dark);
        }
        ThemeUtils.applyColorTheme(binding.getRoot(), this, preferenceHelper.getColorTheme());
    }

    /**
     * Banner, pie charts, inline and signal filters follow the pro state.
     */
    private void applyProState() {
        ContentMainBinding content = getContentMainBinding();
        // For pro the banner is hidden; for free it keeps its current visibility, so this call
        // never shows a banner by itself.
        content.myAdView.setVisibility(proVersion ? View.GONE : content.myAdView.getVisibility());
        int pieVisibility = proVersion ? View.VISIBLE : View.GONE;
        content.tabCharts.pieChartDeviceGroupDistribution.setVisibility(pieVisibility);
        content.tabCharts.pieChartVendorDistribution.setVisibility(pieVisibility);
        content.tabCharts.pieChartRssiDistribution.setVisibility(pieVisibility);
        content.tabCharts.textPieChartPaidWarning.setVisibility(proVersion ? View.GONE : View.VISIBLE);
        // Free users get the text fields and the signal spinner disabled; applyFilters still reads
        // whatever values they hold.
        content.tabFilters.etNameTextFilter.setEnabled(proVersion);
        content.tabFilters.etMacTextFilter.setEnabled(proVersion);
        content.tabFilters.etVendorTextFilter.setEnabled(proVersion);
        content.tabFilters.spinnerSignalStrength.setEnabled(proVersion);
        content.tabFilters.ivProIconInlineFilters.setVisibility(proVersion ? View.GONE : View.VISIBLE);
        content.tabFilters.ivProIconSignalStrength.setVisibility(proVersion ? View.GONE : View.VISIBLE);
    }

    // ------------------------------------------------------------
    //  Scanning
    // ------------------------------------------------------------

    private void startScan() {
        // Three checks run in order: an adapter, the permission, then Bluetooth on. Each failure
        // unchecks the button, which also runs stopScan, and returns; the last two set
        // startPending so the matching result checks the button again.
        if (!bluetoothHelper.hasAdapter()) {
            ActivityUtils.showToast(this, getString(R.string.main_no_adapter), Toast.LENGTH_SHORT);
            getContentMainBinding().btnStart.setChecked(false);
            return;
        }
        if (!app.permission.PermissionHelper.checkPermission(this, true, REQUEST_BLUETOOTH_PERMISSION)) {
            startPending = true;
            getContentMainBinding().btnStart.setChecked(false);
            return;
        }
        if (!bluetoothHelper.isEnabled()) {
            startPending = true;
            getContentMainBinding().btnStart.setChecked(false);
            bluetoothHelper.requestEnable();
            return;
        }
        // Brings the receiver back in case stopDiscovery removed it for the finder.
        registerReceivers();
        refreshing = true;
        // Each started scan gets the current time in milliseconds as its key; found rows are
        // stored and later listed in history under it.
        currentTimestamp = String.valueOf(System.currentTimeMillis());
        processMode = R.string.main_mode_scanning;
        getContentMainBinding().textProgressBar.setIndeterminate(true);
        getContentMainBinding().textProgressBar.setText(getString(R.string.main_mode_scanning));
        bluetoothHelper.startDiscovery();
        updateStatus();
    }

    private void stopScan() {
        // Whether a scan ran is captured before clearing, because the button listener also lands
        // here for refused starts and loads, where no history reload is needed.
        boolean wasRefreshing = refreshing;
        refreshing = false;
        // Skipped without an adapter, where startScan can never have started discovery.
        if (bluetoothHelper.hasAdapter()) {
            bluetoothHelper.cancelDiscovery();
        }
        processMode = R.string.main_mode_idle;
        getContentMainBinding().textProgressBar.setIndeterminate(false);
        getContentMainBinding().textProgressBar.setProgress(0);
        getContentMainBinding().textProgressBar.setText("");
        updateStatus();
        if (wasRefreshing) {
            // The finished scan joins the history.
            startBackgroundTask();
        }
    }

    /**
     * Stops the activity's own discovery and its receivers, so a finder running classic discovery
     * gets the found devices; registerReceivers brings them back.
     */
    public void stopDiscovery() {
        // Unchecking runs stopScan through the listener, which cancels discovery before the
        // receiver is removed.
        getContentMainBinding().btnStart.setChecked(false);
        if (receiversRegistered) {
            unregisterReceiver(scanReceiver);
            receiversRegistered = false;
        }
    }

    public void registerReceivers() {
        // Returns early when already registered, so callers need not track the state.
        if (receiversRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(scanReceiver, filter);
        receiversRegistered = true;
    }

    private void onDiscoveryFinished() {
        // While the button stays on, auto restart begins discovery again; otherwise the button is
        // unchecked, which runs stopScan and adds the scan to history.
        if (getContentMainBinding().btnStart.isChecked()) {
            if (preferenceHelper.isAutoRestartScan()) {
                bluetoothHelper.startDiscovery();
            } else {
                getContentMainBinding().btnStart.setChecked(false);
            }
        }
        refreshList(ScanStatus.SEARCHING_FINISHED);
        updateConnectedDevices();
    }

    private void onDeviceFound(BtProperty found) {
        // A row without a MAC cannot be matched or stored, so it is dropped.
        if (found.getMac().isEmpty()) {
            return;
        }
        // Devices the user hid are skipped unless the preference shows hidden devices.
        if (found.getHideFromFutureSearch() && !preferenceHelper.isShowHiddenDevicesFromSearch()) {
            return;
        }
        // A device can arrive while no scan key is set, e.g. after Clear all or after loading all
        // scans; a fresh key is made so the row is stored under some scan.
        if (currentTimestamp.isEmpty()) {
            currentTimestamp = String.valueOf(System.currentTimeMillis());
        }
        // Matching by MAC keeps one row per device however often it is found.
        BtProperty known = findByMac(scannedDevices, found.getMac());
        if (known != null) {
            // The fresh reading replaces the kept one, but for the new-device flag, a finder's
            // GATT handle, and a known name when the reading has none.
            boolean storedUnderThisScan = currentTimestamp.equals(known.getTimeStamp());
            // Read before the copy, since copyValuesFrom and setTimeStamp below overwrite the kept
            // values.
            boolean isNew = known.isDeviceNew();
            String knownName = known.getName();
            BluetoothGatt gatt = known.getGatt();
            known.copyValuesFrom(found);
            known.setRssi(found.getRssi());
            known.setDeviceNew(isNew);
            known.setGatt(gatt);
            known.setTimeStamp(currentTimestamp);
            if (found.getName().isEmpty()) {
                known.setName(knownName);
            }
            // A device kept from an earlier scan is stored once more under the running scan.
            if (!storedUnderThisScan) {
                storeDevice(known);
            }
        } else {
            // A new row is stamped and stored before it is added, so its new-device flag is
            // already set by storeDevice when the list first shows it.
            found.setTimeStamp(currentTimestamp);
            storeDevice(found);
            scannedDevices.add(found);
            if (found.getPlayBeepWhenFound()) {
                beepPlayer.playBeep(100);
            }
        }
        // Every found device re-sorts and re-filters the whole list on the main thread.
        refreshList(ScanStatus.SEARCHING_FINISHED);
    }

    /**
     * Flags the device new unless its MAC is already in CONNECTED_DEVICES_DATABASE, then stores
     * the device in SCAN_DATABASE under the current scan.
     */
    private void storeDevice(BtProperty p) {
        // now is used only when the MAC has no first-seen time yet.
        String now = String.valueOf(System.currentTimeMillis());
        BtProperty seenBefore = devicesDatabaseHelper.findByMac(p.getMac());
        String firstSeen = seenBefore != null ? seenBefore.getFirstSeenTimeStamp() : "";
        // A missing row and a row with an empty first-seen time both count as a first sighting;
        // the MAC row goes in through the query handler without waiting for the insert.
        if (firstSeen.isEmpty()) {
            ContentValues seen = new ContentValues();
            seen.put(DevicesDatabaseHelper.CONSTANTS.getMacColumn(), p.getMac());
            seen.put(DevicesDatabaseHelper.CONSTANTS.getTimestampColumn(), now);
            contentQueryHandler.startInsert(0, null, MyContentProvider.getContentUri(), seen);
            firstSeen = now;
            p.setDeviceNew(true);
        } else {
            p.setDeviceNew(false);
        }
        // A device seen before keeps its first-seen time from the devices table, e.g. a MAC first
        // stored last week still shows that time in today's scan row.
        p.setFirstSeenTimeStamp(firstSeen);

        // Every value is written as text, flags as "1" or "0" and enums by name, under the KEY_
        // names ScanDatabaseContentProvider receives.
        ContentValues values = new ContentValues();
        values.put("KEY_TIMESTAMP", p.getTimeStamp());
        values.put("KEY_FIRST_SEEN_TIMESTAMP", p.getFirstSeenTimeStamp());
        values.put("KEY_DEVICE_BT_ADDRESS", p.getMac());
        values.put("KEY_DEVICE_NAME", p.getName());
        values.put("KEY_MANUFACTURER", p.getManufacturer());
        values.put("KEY_DEVICE_TYPE", p.getDeviceType().name());
        values.put("KEY_DEVICE_GROUP", p.getDeviceGroup().name());
        values.put("KEY_IS_DEVICE_NEW", p.isDeviceNew() ? "1" : "0");
        values.put("KEY_RSSI", String.valueOf(p.getRssi()));
        values.put("KEY_DEVICE_CLASS", String.valueOf(p.getDeviceClass()));
        values.put("KEY_MAJOR_DEVICE_CLASS", p.getMajorDeviceClass());
        values.put("KEY_SERVICE_AUDIO", p.getServiceAudio() ? "1" : "0");
        values.put("KEY_SERVICE_CAPTURE", p.getServiceCapture() ? "1" : "0");
        values.put("KEY_SERVICE_NETWORKING", p.getServiceNetworking() ? "1" : "0");
        values.put("KEY_SERVICE_OBJECT_TRANSFER", p.getServiceObjectTransfer() ? "1" : "0");
        values.put("KEY_SERVICE_POSITIONING", p.getServicePositioning() ? "1" : "0");
        values.put("KEY_SERVICE_TELEPHONY", p.getServiceTelephony() ? "1" : "0");
        values.put("KEY_SERVICE_RENDERING", p.getServiceRendering() ? "1" : "0");
        values.put("KEY_SERVICE_INFORMATION", p.getServiceInformation() ? "1" : "0");
        values.put("KEY_BOND_STATE", String.valueOf(p.getBondState()));
        values.put("KEY_PROTOCOL_TYPE", String.valueOf(p.getPowerProtocolType()));
        values.put("KEY_UUIDS", p.getUuids());
        values.put("KEY_ADAPTER_NAME", p.getAdapterName());
        values.put("KEY_ADAPTER_ADDRESS", p.getAdapterAddress());
        values.put("KEY_SERVICE_LIMITED_DISCOVERABILITY", p.getServiceLimitedDiscoverability() ? "1" : "0");
        values.put("KEY_BATTERY_LEVEL", String.valueOf(p.getBatteryLevel()));
        values.put("KEY_CONNECTED", p.getConnected() ? "1" : "0");
        values.put("KEY_CODEC", p.getCurrentCodec());
        values.put("KEY_CUSTOM_DEVICE_TYPE", p.getUserDefinedDeviceTypeName());
        contentQueryHandler.startInsert(0, null, ScanDatabaseContentProvider.getContentUri(), values);
    }

    /**
     * Builds the row of one broadcast device (a null device gives a row holding only the action).
     */
    public BtProperty createProperty(String action, BluetoothDevice device, short rssi) {
        BtProperty p = new BtProperty();
        p.setAction(action != null ? action : "");
        p.setRssi(rssi);
        // The scan key stamped here may be empty; onDeviceFound sets it before storing.
        p.setTimeStamp(currentTimestamp);
        p.setLastSeenStamp(String.valueOf(System.currentTimeMillis()));
        p.setAdapterName(bluetoothHelper.getAdapterName());
        p.setAdapterAddress(adapterAddress);
        if (device == null) {
            return p;
        }
        p.setOrigDevice(device);
        // Device getters can throw SecurityException without the Bluetooth permission; the row
        // then keeps what was filled before the throw.
        try {
            p.setMac(device.getAddress() != null ? device.getAddress() : "");
            p.setName(device.getName() != null ? device.getName() : "");
            p.setBondState(device.getBondState());
            p.setPowerProtocolType(device.getType());
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                p.setDeviceClass(bluetoothClass.getDeviceClass());
                p.setMajorDeviceClass(bluetoothClass.getMajorDeviceClass());
                p.setServiceAudio(bluetoothClass.hasService(BluetoothClass.Service.AUDIO));
                p.setServiceCapture(bluetoothClass.hasService(BluetoothClass.Service.CAPTURE));
                p.setServiceNetworking(bluetoothClass.hasService(BluetoothClass.Service.NETWORKING));
                p.setServiceObjectTransfer(bluetoothClass.hasService(BluetoothClass.Service.OBJECT_TRANSFER));
                p.setServicePositioning(bluetoothClass.hasService(BluetoothClass.Service.POSITIONING));
                p.setServiceTelephony(bluetoothClass.hasService(BluetoothClass.Service.TELEPHONY));
                p.setServiceRendering(bluetoothClass.hasService(BluetoothClass.Service.RENDER));
                p.setServiceInformation(bluetoothClass.hasService(BluetoothClass.Service.INFORMATION));
                p.setServiceLimitedDiscoverability(bluetoothClass.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY));
            }
            // Each UUID goes on its own line and trim drops the final newline, e.g. two UUIDs give
            // "first\nsecond".
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                StringBuilder text = new StringBuilder();
                for (ParcelUuid uuid : uuids) {
                    text.append(uuid.toString()).append('\n');
                }
                p.setUuids(text.toString().trim());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Classification runs in order: vendor guessed from the name, type from the class of
        // device, group from that type, then BluetoothUtils refines the type by name and audio
        // details.
        p.setManufacturer(BluetoothUtils.guessManufacturer(p.getName()));
        p.setDeviceType(deviceTypeOf(p.getDeviceClass(), p.getMajorDeviceClass()));
        p.setDeviceGroup(DeviceGroupMapper.groupOf(p.getDeviceType()));
        BluetoothUtils.classifyDeviceType(p);
        BluetoothUtils.refineAudioDeviceType(p);
        p.setOriginal(BluetoothUtils.isEarbudsDevice(p));
        p.setConnected(BluetoothUtils.isDeviceConnected(p));
        p.setBatteryLevel(BluetoothUtils.getBatteryLevel(p));
        p.setEncrypted(BluetoothUtils.getEncryptionStatus(p));
        fillProfileInfo(p, device);

        // Stored customizations win over what the scan detected, as for rows loaded from history.
        ArrayList<BtProperty> storedHosts = PreferenceLists.loadStoredHosts(this);
        // Stored hosts are read from preferences for each found device and matched by MAC.
        BtProperty storedHost = PreferenceLists.findPropertyByMac(storedHosts, p.getMac());
        ScanDatabase.applyStoredHost(p, storedHost);
        // A stored type other than AUTO_DETECTED also moves the device to that type's group. For a
        // free user the limit flag follows the host's index in the stored list: indexes 0 and 1
        // are within it, index 2 and later are not; pro users never get the flag.
        if (storedHost != null) {
            if (storedHost.getDeviceType() != DeviceTypes.AUTO_DETECTED) {
                p.setDeviceGroup(DeviceGroupMapper.groupOf(storedHost.getDeviceType()));
            }
            // The free version keeps two customized devices.
            p.setCustomizedHostLimitReached(!isProVersion() && storedHosts.indexOf(storedHost) >= 2);
        }
        return p;
    }

    /**
     * A2DP state and codec, and headset features, from the profile proxies.
     */
    private void fillProfileInfo(BtProperty p, BluetoothDevice device) {
        try {
            // Only a device in the A2DP proxy's connected list gets A2DP and codec fields; others
            // keep their defaults.
            if (bluetoothA2dp != null) {
                p.setBluetoothA2dp(bluetoothA2dp);
                if (bluetoothA2dp.getConnectedDevices().contains(device)) {
                    p.setA2dpDevice(true);
                    p.setA2dpPlaying(bluetoothA2dp.isA2dpPlaying(device));
                    p.setA2dpActiveDeviceInfo(BluetoothUtils.getActiveDeviceInfo(bluetoothA2dp));
                    BluetoothCodecStatus codecStatus = BluetoothUtils.getCodecStatus(bluetoothA2dp, device);
                    if (codecStatus != null) {
                        // Codec details come from parsing the text form of the status, so they
                        // follow that text's layout.
                        String status = codecStatus.toString();
                        CodecInfo codecInfo = BluetoothUtils.parseCodecDetailsFromStatus(status);
                        p.setCodecName(codecInfo.getCodecName());
                        p.setCodecSampleRate(codecInfo.getSampleRate());
                        p.setCodecBits(codecInfo.getSampleBits());
                        p.setCodecChannelMode(codecInfo.getChannelMode());
                        p.setHeadPhoneSupportedCodecNames(BluetoothUtils.describeSelectableCapabilities(status));
                        p.setMobilePhoneSupportedCodecNames(BluetoothUtils.describeLocalCapabilities(status));
                        // Changing the codec is offered only when the phone-side capability text
                        // is not empty.
                        p.setCodecChangeable(!p.getMobilePhoneSupportedCodecNames().isEmpty());
                        if (codecStatus.getCodecConfig() != null) {
                            p.setCurrentCodec(codecStatus.getCodecConfig().toString());
                            p.setCodecMaxTransferRate(BluetoothUtils.sampleRateValue(codecStatus.getCodecConfig().getCodecType()));
                        }
                        List<BluetoothCodecConfig> selectable = codecStatus.getCodecsSelectableCapabilities();
                        if (selectable != null) {
                            p.setAvailableCodec(BluetoothUtils.describeCodecs(selectable.toArray(new BluetoothCodecConfig[0])));
                        }
                    }
                }
            }
            if (bluetoothHeadset != null && bluetoothHeadset.getConnectedDevices().contains(device)) {
                p.setHeadsetDevice(true);
                // Noise reduction and voice recognition queries exist from API 28 (P) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    p.setNoiseReductionSupported(bluetoothHeadset.isNoiseReductionSupported(device));
                    p.setVoiceRecognitionSupported(bluetoothHeadset.isVoiceRecognitionSupported(device));
                }
            }
        } catch (SecurityException e) {
            // A missing permission leaves the profile fields set before the throw.
            e.printStackTrace();
        }
    }

    /**
     * Device type from the Bluetooth class of device; BluetoothUtils.classifyDeviceType refines
     * it by name afterwards.
     */
    private DeviceTypes deviceTypeOf(int deviceClass, int majorClass) {
        // The exact class of device is tried first; only an unmatched one falls back to the major
        // class, e.g. a major PHONE class with an unlisted minor class gives PHONE_GENERIC.
        switch (deviceClass) {
            case BtProperty.COMPUTER_SMARTBOX:
            case BtProperty.COMPUTER_TABLET:
                return DeviceTypes.SMART_BOX;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                return DeviceTypes.AUDIO_VIDEO_HEADSET;
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                return DeviceTypes.AUDIO_VIDEO_HEADPHONE;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return DeviceTypes.AUDIO_VIDEO_LOUDSPEAKER;
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                return DeviceTypes.AUDIO_VIDEO_CAR_SPEAKER;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                return DeviceTypes.AUDIO_VIDEO_CAMERA;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                return DeviceTypes.AUDIO_VIDEO_SMART_TV;
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                return DeviceTypes.WEARABLE_WATCH;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                return DeviceTypes.WEARABLE_GLASS;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                return DeviceTypes.HEALTH_BLOOD_PRESSURE;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                return DeviceTypes.HEALTH_WEIGHING_SCALE;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                return DeviceTypes.HEALTH_GLUCOSE_METER;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                return DeviceTypes.HEALTH_PULSE_OXIMETER;
            case BtProperty.PERIPHERAL_KEYBOARD:
            case BtProperty.PERIPHERAL_COMBO:
                return DeviceTypes.PERIPHERAL_KEYBOARD;
            case BtProperty.PERIPHERAL_POINTING:
                return DeviceTypes.PERIPHERAL_MOUSE;
            case BtProperty.IMAGING_DISPLAY:
                return DeviceTypes.IMAGING_DISPLAY;
            // Imaging cameras share the audio-video camera type.
            case BtProperty.IMAGING_CAMERA:
                return DeviceTypes.AUDIO_VIDEO_CAMERA;
            case BtProperty.IMAGING_SCANNER:
                return DeviceTypes.IMAGING_SCANNER;
            case BtProperty.IMAGING_PRINTER:
                return DeviceTypes.IMAGING_PRINTER;
            default:
                break;
        }
        switch (majorClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                // A computer whose class is not listed above counts as a laptop.
                return DeviceTypes.LAPTOP;
            case BluetoothClass.Device.Major.PHONE:
                return DeviceTypes.PHONE_GENERIC;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return DeviceTypes.AUDIO_VIDEO_GENERIC;
            case BluetoothClass.Device.Major.WEARABLE:
                return DeviceTypes.WEARABLE_GENERIC;
            case BluetoothClass.Device.Major.HEALTH:
                return DeviceTypes.HEALTH_GENERIC;
            case BluetoothClass.Device.Major.PERIPHERAL:
                return DeviceTypes.PERIPHERAL_GENERIC;
            case BluetoothClass.Device.Major.IMAGING:
                return DeviceTypes.IMAGING_GENERIC;
            default:
                return DeviceTypes.UNKNOWN;
        }
    }

    private static BtProperty findByMac(List<BtProperty> list, String mac) {
        // Iterating a synchronized list needs a lock on the list itself, so adds and clears from
        // other threads wait; returns the first match, or null.
        synchronized (list) {
            for (BtProperty p : list) {
                if (p.getMac().equals(mac)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static void markConnected(List<BtProperty> list, String mac, boolean connected) {
        // Sets the flag on every row with this MAC, not only the first.
        synchronized (list) {
            for (BtProperty p : list) {
                if (p.getMac().equals(mac)) {
                    p.setConnected(connected);
                }
            }
        }
    }

    /**
     * Sorts scannedDevices by the chosen ordering, filters it with the current criteria and shows
     * the result. Runs on the main thread.
     */
    private void refreshList(ScanStatus event) {
        // The holders are refreshed before each run: the chosen ordering and the FILTERING state.
        orderingHolder.element = selectedOrdering;
        filterHolder.element = ScanStatus.FILTERING;
        // The empty string asks for no stored scan to load; filterHolder is checked right after
        // the call returns.
        new FilterAndSortCoroutine(event, orderingHolder, scannedDevices, filterHolder, resultHolder,
                this, "", reverseHolder, deviceListAdapter, loadedCountHolder).runCoroutine();
        // shownDevices is replaced only when the run left FILTERING_FINISHED; otherwise the grid
        // keeps its previous rows.
        if (filterHolder.element == ScanStatus.FILTERING_FINISHED) {
            synchronized (shownDevices) {
                shownDevices.clear();
                // Cleared and refilled under one lock, so updateStatus, which takes the same lock,
                // never counts a half-built list.
                shownDevices.addAll((List<BtProperty>) resultHolder.element);
            }
        }
        deviceListAdapter.notifyDataSetChanged();
        updateStatus();
    }

    private void updateStatus() {
        ContentMainBinding content = getContentMainBinding();
        // Counts shown rows without the getAllFoundDeviceFiltered flag; the line puts that count
        // against scannedDevices.size(), e.g. 3 of 10.
        int shown = 0;
        synchronized (shownDevices) {
            for (BtProperty p : shownDevices) {
                if (!p.getAllFoundDeviceFiltered()) {
                    shown++;
                }
            }
        }
        content.statusLayout.textAdapterName.setText(getString(R.string.main_status_adapter_name, bluetoothHelper.getAdapterName()));
        content.statusLayout.textAdapterAddress.setText(getString(R.string.main_status_adapter_address, adapterAddress));
        content.statusLayout.textCurrentProcessMode.setText(getString(R.string.main_status_mode, getString(processMode)));
        content.statusLayout.textDevices.setText(getString(R.string.main_status_devices, shown, scannedDevices.size()));
        if (filterCriteria.isActive()) {
            content.statusLayout.textFiltersOnOffState.setText(getString(R.string.main_status_filters_on, filterCriteria.getActiveCount()));
        } else {
            content.statusLayout.textFiltersOnOffState.setText(getString(R.string.main_status_filters_off));
        }
        // formatDateTime gets the empty string when no scan is current.
        content.statusLayout.textTimestamp.setText(getString(R.string.main_status_timestamp, HostFormatUtils.formatDateTime(currentTimestamp)));
    }

    private void showAdapterInfo() {
        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this, preferenceHelper.getColorTheme());
        builder.setTitle(getString(R.string.main_adapter_info_title));
        if (bluetoothHelper.hasAdapter()) {
            // The arguments must match the placeholders of main_adapter_info_text in order: name,
            // scan mode, twelve capability answers, then the two numbers.
            builder.setMessage(getString(R.string.main_adapter_info_text,
                    bluetoothHelper.getAdapterName(),
                    bluetoothHelper.getScanModeName(),
                    capability(bluetoothHelper::isEnabled),
                    capability(bluetoothHelper::isDiscovering),
                    capability(bluetoothHelper::isLe2MPhySupported),
                    capability(bluetoothHelper::isLeCodedPhySupported),
                    capability(bluetoothHelper::isLeExtendedAdvertisingSupported),
                    capability(bluetoothHelper::isLePeriodicAdvertisingSupported),
                    capability(bluetoothHelper::isMultipleAdvertisementSupported),
                    capability(bluetoothHelper::isOffloadedFilteringSupported),
                    capability(bluetoothHelper::isOffloadedScanBatchingSupported),
                    capability(bluetoothHelper::isLeAudioSupported),
                    capability(bluetoothHelper::isLeAudioBroadcastSourceSupported),
                    capability(bluetoothHelper::isLeAudioBroadcastAssistantSupported),
                    bluetoothHelper.getLeMaxAdvertisingDataLength(),
                    bluetoothHelper.getMaxConnectedAudioDevices()));
        } else {
            builder.setMessage(getString(R.string.main_no_adapter));
        }
        builder.setPositiveButton(getString(android.R.string.ok), null);
        // Not shown while finishing, since a dialog on a closing activity can leak its window.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * The framework throws IllegalStateException for some queries while the Bluetooth service is
     * not up; the value then reads as unknown.
     */
    private String capability(BooleanSupplier query) {
        try {
            // Gives "true" or "false" as text.
            return String.valueOf(query.getAsBoolean());
        } catch (IllegalStateException e) {
            return getString(R.string.unknown_text);
        }
    }

    private void updateBondedDevices() {
        // Without an adapter or the permission the list is left as it was.
        if (!bluetoothHelper.hasAdapter()
                || !app.permission.PermissionHelper.checkPermission(this, true, REQUEST_BLUETOOTH_PERMISSION)) {
            return;
        }
        Set<BluetoothDevice> bonded = bluetoothHelper.getBondedDevices();
        synchronized (bondedDevices) {
            // Rebuilt under the list lock so markConnected on another thread cannot run in
            // between.
            bondedDevices.clear();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    // Paired rows carry no signal, Short.MIN_VALUE, which the bar chart skips;
                    // their last-seen time comes from the newest stored scan with their MAC.
                    BtProperty p = createProperty("", device, Short.MIN_VALUE);
                    p.setLoadedFromBondedList(true);
                    p.setLastSeenStamp(scanDatabase.findLatestTimestamp(p.getMac()));
                    bondedDevices.add(p);
                }
            }
        }
        bondedListAdapter.notifyDataSetChanged();
        updateConnectedDevices();
    }

    /**
     * Marks the devices the profiles and the adapter report connected, then redraws both lists.
     */
    private void updateConnectedDevices() {
        ConnectedDevicesCoroutine coroutine = new ConnectedDevicesCoroutine(this);
        // Runs on the default dispatcher inside the lifecycle scope, so it is cancelled with the
        // activity; the worker may call markConnectedDevices from there.
        Job job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getDefault(),
                CoroutineStart.DEFAULT, (scope, continuation) -> coroutine.runCoroutine(continuation));
        // The completion handler also runs after a cancellation; it posts to the UI thread and
        // skips the redraw while the screen is finishing.
        job.invokeOnCompletion(cause -> {
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    refreshList(ScanStatus.TAB_SWITCHING);
                    bondedListAdapter.notifyDataSetChanged();
                }
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Marks the given devices connected in the scanned and paired lists. Called off the main
     * thread; a null list is skipped.
     */
    public void markConnectedDevices(List<BluetoothDevice> connectedDevices) {
        if (connectedDevices == null) {
            return;
        }
        // Iterates a copy so the caller's list may change meanwhile; each device with an address
        // sets the flag in both lists.
        for (BluetoothDevice device : new ArrayList<>(connectedDevices)) {
            if (device != null && device.getAddress() != null) {
                markConnected(scannedDevices, device.getAddress(), true);
                markConnected(bondedDevices, device.getAddress(), true);
            }
        }
    }

    // ------------------------------------------------------------
    //  Filters
    // ------------------------------------------------------------

    /**
     * Every change builds fresh criteria from all filter controls.
     */
    private void applyFilters() {
        if (resettingFilters) {
            return;
        }
        FiltersTabBinding filters = getContentMainBinding().tabFilters;
        // Fresh criteria replace the old only after every control is read, so switching a control
        // off needs no undo step.
        FilterCriteria criteria = new FilterCriteria();
        DeviceListFilter.applyNameText(criteria, filters.etNameTextFilter);
        DeviceListFilter.applyMacText(criteria, filters.etMacTextFilter);
        DeviceListFilter.applyVendorText(criteria, filters.etVendorTextFilter);
        DeviceListFilter.applyRssiSpinner(criteria, filters.spinnerSignalStrength);
        DeviceListFilter.applyTimePeriodSpinner(criteria, filters.spinnerDateRangeFilter);
        DeviceListFilter.applyHostNewSwitch(criteria, filters.switchFilterIsHostNew);
        DeviceListFilter.applyExcludeUnknownNameSwitch(criteria, filters.switchExcludeUnknownName);
        DeviceListFilter.applyExcludeUnknownVendorSwitch(criteria, filters.switchExcludeUnknownVendor);
        for (SwitchBinding groupSwitch : groupSwitches) {
            DeviceListFilter.applyDeviceGroupSwitch(criteria, groupSwitch.getToggle(), groupSwitch.getDeviceGroup());
        }
        filterCriteria = criteria;
        refreshList(ScanStatus.TAB_SWITCHING);
    }

    public void resetFilters() {
        FiltersTabBinding filters = getContentMainBinding().tabFilters;
        // Each reset below fires a listener; the flag makes those applyFilters calls return at
        // once, leaving one refresh at the end.
        resettingFilters = true;
        filters.etNameTextFilter.setText("");
        filters.etMacTextFilter.setText("");
        filters.etVendorTextFilter.setText("");
        filters.spinnerSignalStrength.setSelection(0);
        filters.spinnerDateRangeFilter.setSelection(0);
        filters.switchFilterIsHostNew.setChecked(false);
        filters.switchExcludeUnknownName.setChecked(false);
        filters.switchExcludeUnknownVendor.setChecked(false);
        for (SwitchBinding groupSwitch : groupSwitches) {
            groupSwitch.getToggle().setChecked(false);
        }
        resettingFilters = false;
        // A new default FilterCriteria is set directly rather than read back from the reset
        // controls.
        filterCriteria = new FilterCriteria();
        refreshList(ScanStatus.TAB_SWITCHING);
    }

    // ------------------------------------------------------------
    //  History
    // ------------------------------------------------------------

    /**
     * Reads the adapter address once and the scans of the last 30 days, then shows them in the
     * history tab. The work runs on its own thread.
     */
    public void startBackgroundTask() {
        new Thread(() -> {
            // The adapter address is read only while still empty; later runs reuse it.
            String address = adapterAddress.isEmpty() ? MacAddressReader.readMacAddress() : adapterAddress;
            // The cast requires an ArrayList at runtime; any other List type throws
            // ClassCastException.
            ArrayList<String> timestamps = (ArrayList<String>) scanDatabase.loadRecentTimestamps();
            ArrayList<String> lines = new ArrayList<>();
            for (String timestamp : timestamps) {
                // One count query per scan, all on this thread; each line shows the date, the
                // device count and the new-device count.
                ScanState state = scanDatabase.loadDeviceCounts(timestamp);
                lines.add(getString(R.string.main_history_item, HostFormatUtils.formatDateTime(timestamp),
                        state.getCount(), state.getNewCount()));
            }
            // Fields and the adapter change only on the UI thread; timestamps and lines are
            // replaced together so positions stay paired.
            runOnUiThread(() -> {
                adapterAddress = address;
                historyTimestamps.clear();
                historyTimestamps.addAll(timestamps);
                historyAdapter.clear();
                historyAdapter.addAll(lines);
                historyAdapter.notifyDataSetChanged();
                updateStatus();
            });
        }).start();
    }

    /**
     * Replaces the list with one stored scan, or with every stored device for "".
     */
    private void loadScan(String timestamp) {
        // Unchecking stops a running scan through the listener, so found devices do not mix with
        // the loaded rows.
        getContentMainBinding().btnStart.setChecked(false);
        scannedDevices.clear();
        loadedCountHolder.element = 0;
        // The loaded key becomes current, so the status line and the pie charts refer to this
        // scan.
        currentTimestamp = timestamp;
        processMode = R.string.main_mode_loading;
        getContentMainBinding().textProgressBar.setIndeterminate(true);
        // The emptied list is shown at once, before any row loads.
        refreshList(ScanStatus.TAB_SWITCHING);
        // Selects the devices tab; its change listener refreshes the list once more.
        getContentMainBinding().tabHostMain.setCurrentTab(0);
        FilterAndSortCoroutine loader = new FilterAndSortCoroutine(ScanStatus.SQL_LOADING, orderingHolder,
                scannedDevices, filterHolder, resultHolder, this, timestamp, reverseHolder,
                deviceListAdapter, loadedCountHolder);
        // The loader runs on a plain thread, so rows must reach views through posted work.
        new Thread(loader::runCoroutine).start();
    }

    /**
     * Receives each loaded row (off the main thread), adds it to the list and reports the new
     * count through result; the end marker redraws the list.
     */
    public void notifyProcessingStatus(ScanUpdate status, List<BtProperty> list, BtDevicesAdapter adapter,
                                       long currentProcessedDevices, Function1<? super Long, Unit> result) {
        long count = currentProcessedDevices;
        // Only SQL_LOADING carries a row; other statuses report the count unchanged.
        if (status.getStatus() == ScanStatus.SQL_LOADING) {
            BtProperty p = status.getProperty();
            boolean hidden = p.getHideFromFutureSearch() && !preferenceHelper.isShowHiddenDevicesFromSearch();
            // A row is skipped when hidden or when its MAC is already listed, so loading all scans
            // keeps the first loaded row per device; e.g. a device stored in three scans adds 1 to
            // the count, not 3.
            if (!hidden && findByMac(list, p.getMac()) == null) {
                list.add(p);
                count++;
            }
        }
        // result gets the count before the UI work is posted, so the caller can pass it back with
        // the next row.
        result.invoke(count);
        // Copied into effectively final locals for the posted lambda.
        long loaded = count;
        boolean finished = status.getStatus() == ScanStatus.SQL_LOADING_FINISHED;
        runOnUiThread(() -> {
            getContentMainBinding().textProgressBar.setText(getString(R.string.main_loaded_devices, (int) loaded));
            if (finished) {
                getContentMainBinding().textProgressBar.setIndeterminate(false);
                getContentMainBinding().textProgressBar.setProgress(100);
                processMode = R.string.main_mode_idle;
                // Only the end marker sorts and filters; rows before it refresh just the status
                // line, keeping the load cheap.
                refreshList(ScanStatus.SQL_LOADING_FINISHED);
                adapter.notifyDataSetChanged();
            } else {
                updateStatus();
            }
        });
    }

    private void exportHistory() {
        new Thread(() -> {
            // The app's external files directory can be null when shared storage is unavailable;
            // internal storage is the fallback.
            File dir = getExternalFilesDir(null);
            if (dir == null) {
                dir = getFilesDir();
            }
            // The file name carries the export time in milliseconds, so exports do not overwrite
            // each other.
            File file = new File(dir, "bluetooth_scanner_" + System.currentTimeMillis() + ".csv");
            // exportToFile gives null on success or an error message, which picks the dialog text.
            String error = scanDatabase.exportToFile(file.getAbsolutePath());
            String message = error == null ? getString(R.string.main_export_done, file.getAbsolutePath())
                    : getString(R.string.main_export_failed, error);
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    ThemeUtils.createDialogBuilder(this, preferenceHelper.getColorTheme())
                            .setTitle(getString(R.string.history_btn_export))
                            .setMessage(message)
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .show();
                }
            });
        }).start();
    }

    private void confirmClearAll() {
        ThemeUtils.createDialogBuilder(this, preferenceHelper.getColorTheme())
                .setTitle(getString(R.string.main_clear_all_title))
                .setMessage(getString(R.string.main_clear_all_message))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    // In-memory state is reset first; ResetDataThread then gets the progress
                    // dialog along with the activity.
                    getContentMainBinding().btnStart.setChecked(false);
                    scannedDevices.clear();
                    loadedCountHolder.element = 0;
                    currentTimestamp = "";
                    refreshList(ScanStatus.TAB_SWITCHING);
                    new ResetDataThread(this, showProgressDialog(getString(R.string.main_clearing))).start();
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    private androidx.appcompat.app.AlertDialog showProgressDialog(String message) {
        View dialogView = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null);
        ((TextView) dialogView.findViewById(R.id.tvProgressMessage)).setText(message);
        // Not cancelable by back or outside taps; the dialog is returned so the caller can hand it
        // to the work that ends it.
        return new MaterialAlertDialogBuilder(this, R.style.ProgressDialogStyle)
                .setView(dialogView)
                .setCancelable(false)
                .show();
    }

    // ------------------------------------------------------------
    //  Charts
    // ------------------------------------------------------------

    private void updateCharts() {
        androidx.appcompat.app.AlertDialog dialog = showProgressDialog(getString(R.string.refresh));
        // The bar run gets an empty key; both runs share the same progress dialog.
        ChartUpdateCoroutine bars = new ChartUpdateCoroutine("", this, CHART_VALUE_TEXT_SIZE, dialog);
        // An empty context leaves the lifecycle scope's main dispatcher in place, so the coroutine
        // starts on the UI thread.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) -> bars.runCoroutine(continuation));
        if (isProVersion()) {
            // Any non-empty key selects the pies; while scanning it names the scan to summarize.
            String key = currentTimestamp.isEmpty() ? "all" : currentTimestamp;
            ChartUpdateCoroutine pies = new ChartUpdateCoroutine(key, this, CHART_VALUE_TEXT_SIZE, dialog);
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT, (scope, continuation) -> pies.runCoroutine(continuation));
        }
    }

    private List<BtProperty> copyOf(List<BtProperty> list) {
        // A snapshot under the list lock lets chart builders iterate while scanning adds rows.
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /**
     * One bar per scanned device with a signal reading; the devices drawn go into list, in bar
     * order, for the axis labels.
     */
    public BarData buildBarData(ArrayList<BtProperty> list, float textSize) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (BtProperty p : copyOf(scannedDevices)) {
            // Readings at or below -1000 count as no signal, which leaves out Short.MIN_VALUE
            // (-32768) from the receiver default and paired rows. A bar's x is its device's index
            // in list, e.g. the third drawn device gets x = 2.
            if (p.getRssi() > -1000) {
                entries.add(new BarEntry(list.size(), p.getRssi()));
                list.add(p);
            }
        }
        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.main_chart_signal_label));
        dataSet.setColors(ThemeUtils.getPaletteShort());
        dataSet.setValueTextSize(textSize);
        dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_white));
        return new BarData(dataSet);
    }

    public void onChartDataUpdated(ChartTabData chartData, ArrayList<BtProperty> list, float textSize) {
        // Labels follow list order, which buildBarData kept equal to the bar x values; a device
        // without a name shows its MAC.
        ArrayList<String> labels = new ArrayList<>();
        for (BtProperty p : list) {
            labels.add(p.getName().isEmpty() ? p.getMac() : p.getName());
        }
        BarChart chart = getContentMainBinding().tabCharts.chartBarAllDevices;
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 with one label per bar keeps each label on its own integer x.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(labels.size());
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_text_view));
        chartData.barData.setValueTextSize(textSize);
        chart.getDescription().setEnabled(false);
        chart.setFitBars(true);
        chart.setData(chartData.barData);
        chart.invalidate();
    }

    public void updatePieChart(PieChart chart, ChartTabData chartData, PieChartDistribution distribution, float textSize) {
        PieData data;
        // Any distribution other than group or vendor shows the RSSI pie.
        if (distribution == PieChartDistribution.PIE_CHART_DEVICE_GROUP) {
            data = chartData.groupPieData;
        } else if (distribution == PieChartDistribution.PIE_CHART_VENDOR) {
            data = chartData.vendorPieData;
        } else {
            data = chartData.rssiPieData;
        }
        // Null data is still passed to setData, which clears the chart.
        if (data != null) {
            data.setValueTextSize(textSize);
        }
        chart.getDescription().setEnabled(false);
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Pie of one distribution of a stored scan summary (DeviceScanState from loadSummary).
     */
    public PieData createPieData(DeviceScanState state, PieChartDistribution distribution, float textSize) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // The casts require String-to-Integer maps, and a SortedMap for RSSI keyed by bucket code;
        // other types throw ClassCastException.
        if (distribution == PieChartDistribution.PIE_CHART_DEVICE_GROUP) {
            counts.putAll((Map<String, Integer>) state.getCountsByGroup());
        } else if (distribution == PieChartDistribution.PIE_CHART_VENDOR) {
            counts.putAll((Map<String, Integer>) state.getCountsByVendor());
        } else {
            for (Map.Entry<Integer, Integer> entry : ((SortedMap<Integer, Integer>) state.getCountsByRssi()).entrySet()) {
                // The LinkedHashMap keeps the sorted bucket order for the slices.
                counts.put(HostFormatUtils.formatRssi(this, entry.getKey()), entry.getValue());
            }
        }
        return pieDataOf(counts, textSize);
    }

    /** Device groups of the scanned devices. */
    public PieData buildGroupPieData(float textSize) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BtProperty p : copyOf(scannedDevices)) {
            addCount(counts, HostFormatUtils.getGroupLabel(this, p));
        }
        return pieDataOf(counts, textSize);
    }

    /** Signal buckets of the scanned devices. */
    public PieData buildRssiPieData(float textSize) {
        // Reverse order puts the highest bucket code first, e.g. codes 2, 0, 1 come out as 2, 1,
        // 0.
        TreeMap<Integer, Integer> buckets = new TreeMap<>(Collections.reverseOrder());
        for (BtProperty p : copyOf(scannedDevices)) {
            int code = RssiBucket.fromProperty(p);
            Integer count = buckets.get(code);
            buckets.put(code, count == null ? 1 : count + 1);
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : buckets.entrySet()) {
            counts.put(HostFormatUtils.formatRssi(this, entry.getKey()), entry.getValue());
        }
        return pieDataOf(counts, textSize);
    }

    /** Vendors of the scanned devices. */
    public PieData buildVendorPieData(float textSize) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BtProperty p : copyOf(scannedDevices)) {
            // An empty manufacturer counts under the unknown label.
            addCount(counts, p.getManufacturer().isEmpty() ? getString(R.string.unknown_text) : p.getManufacturer());
        }
        return pieDataOf(counts, textSize);
    }

    private static void addCount(Map<String, Integer> counts, String key) {
        // Starts at 1 on the first sight of a key, e.g. keys A, B, A give A=2, B=1, in first-seen
        // order.
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
    }

    /** Entries with no count (the empty placeholders of DeviceScanState) are left out. */
    private PieData pieDataOf(Map<String, Integer> counts, float textSize) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Zero and null counts are left out, so a map with no counts gives a data set without
            // entries.
            if (entry.getValue() != null && entry.getValue() > 0) {
                entries.add(new PieEntry(entry.getValue(), entry.getKey()));
            }
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(ThemeUtils.getPalette());
        dataSet.setValueTextSize(textSize);
        dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_white));
        return new PieData(dataSet);
    }

    // ------------------------------------------------------------
    //  Finder, interstitial, refresh
    // ------------------------------------------------------------

    public void startDeviceConnection(BtProperty btProperty) {
        // The device is saved before starting so a permission round trip can reopen the finder for
        // it.
        selectedDevice = btProperty;
        deviceFinder.startFinding(btProperty, selectedScanMode);
    }

    public void setSelectedDevice(BtProperty btProperty) {
        selectedDevice = btProperty;
    }

    public void setScanMode(ScanMode scanMode) {
        selectedScanMode = scanMode;
    }

    private void loadInterstitial() {
        // Pro users never load an interstitial.
        if (isProVersion()) {
            return;
        }
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The full-screen callback is attached before the ad is stored, so a later
                        // show reports to it.
                        ad.setFullScreenContentCallback(new FullScreenAdListener(MainActivity.this));
                        setInterstitialAd(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failure clears any older ad, so refresh falls through to
                        // triggerRefresh.
                        setInterstitialAd(null);
                    }
                });
    }

    /** Holds the loaded interstitial; null once it has been shown. */
    public void setInterstitialAd(InterstitialAd ad) {
        interstitialAd = ad;
    }

    /**
     * After the finder: free users see the interstitial first, whose dismissal refreshes.
     */
    public void refresh() {
        // The pro state is checked again because an ad loaded before the purchase answer may still
        // be held.
        if (!isProVersion() && interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            triggerRefresh();
        }
    }

    public void triggerRefresh() {
        // Also loads the next interstitial for the next finder run; loadInterstitial skips this
        // for pro users.
        updateConnectedDevices();
        loadInterstitial();
    }

    // ------------------------------------------------------------
    //  Billing
    // ------------------------------------------------------------

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        // UI work is posted with runOnUiThread, since billing answers can arrive off the main
        // thread.
        runOnUiThread(() -> ActivityUtils.showToast(this, getString(R.string.main_purchase_success), Toast.LENGTH_LONG));
    }

    @Override
    public void onPurchaseError(String message) {
        // Null or empty messages show nothing.
        if (message != null && !message.isEmpty()) {
            runOnUiThread(() -> ActivityUtils.showToast(this, message, Toast.LENGTH_LONG));
        }
    }

    @Override
    public void onLifetimeStatus(boolean isPurchased, boolean isExtremeUpgrade) {
        runOnUiThread(() -> {
            // The pro state changes only here, on the UI thread, then the views and the list
            // follow it.
            proVersion = isPurchased;
            applyProState();
            refreshList(ScanStatus.TAB_SWITCHING);
        });
    }

    // ------------------------------------------------------------
    //  Getters
    // ------------------------------------------------------------

    public boolean isProVersion() {
        return proVersion;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public ContentMainBinding getContentMainBinding() {
        // The content binding sits inside the app bar include; every view access in this class
        // goes through this path.
        return binding.includedAppBarMain.includedContentMain;
    }

    public AppPreferences getPreferenceHelper() {
        return preferenceHelper;
    }

    public BluetoothHelper getBluetoothHelper() {
        return bluetoothHelper;
    }

    public BluetoothHeadset getBluetoothHeadset() {
        return bluetoothHeadset;
    }

    public BluetoothHealth getBluetoothHealth() {
        return bluetoothHealth;
    }

    public BluetoothA2dp getBluetoothA2dp() {
        return bluetoothA2dp;
    }

    public List<BluetoothDevice> getAclConnectedDevices() {
        // Returns a copy taken under the list lock, so callers on other threads can iterate it
        // freely.
        synchronized (aclConnectedDevices) {
            return new ArrayList<>(aclConnectedDevices);
        }
    }

    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public ScanDatabase getScanDatabase() {
        return scanDatabase;
    }

    public CompanionDeviceHelper getCompanionDeviceHelper() {
        return companionDeviceHelper;
    }
}
