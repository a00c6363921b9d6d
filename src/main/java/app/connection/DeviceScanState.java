/*
 * Plain mutable container for one scan's summary, with no logic beyond storing values and
 * rejecting null in the setters.
 */
package app.connection;

import kotlin.collections.MapsKt;

import java.util.Map;
import java.util.SortedMap;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * Per-scan tallies by device group, vendor and RSSI bucket, plus the adapter name and the scan's
 * timestamp. Getters return the live maps,
 * and setters keep the passed map itself rather than a copy.
 */
public final class DeviceScanState {
	private Map countsByGroup;
	private Map countsByVendor;
	private SortedMap countsByRssi;
	private String timeStamp;
	private String adapterName;

	/**
	 * Each map starts with one placeholder entry mapped to zero rather than empty: key "" for
	 * group and vendor, -1 for RSSI. The group and vendor defaults come from mapOf and are
	 * read-only, so they are filled by passing a new map to the setter.
	 */
	public DeviceScanState() {
		Integer zero = 0;
		this.countsByGroup = MapsKt.mapOf(TuplesKt.to("", zero));
		this.countsByVendor = MapsKt.mapOf(TuplesKt.to("", zero));
		// sortedMapOf keeps the RSSI buckets ordered by key, so iteration runs from the lowest
		// bucket up.
		this.countsByRssi = MapsKt.sortedMapOf(new Pair(-1, zero));
		this.timeStamp = "";
		this.adapterName = "";
	}

	public final String getAdapterName() {
		return adapterName;
	}

	public final Map getCountsByGroup() {
		return countsByGroup;
	}

	public final SortedMap getCountsByRssi() {
		return countsByRssi;
	}

	public final Map getCountsByVendor() {
		return countsByVendor;
	}

	public final String getTimeStamp() {
		return timeStamp;
	}

	public final void setAdapterName(String adapterName) {
		Intrinsics.checkNotNullParameter(adapterName, "<set-?>");
		this.adapterName = adapterName;
	}

	public final void setCountsByGroup(Map countsByGroup) {
		Intrinsics.checkNotNullParameter(countsByGroup, "<set-?>");
		this.countsByGroup = countsByGroup;
	}

	public final void setCountsByRssi(SortedMap countsByRssi) {
		Intrinsics.checkNotNullParameter(countsByRssi, "<set-?>");
		this.countsByRssi = countsByRssi;
	}

	public final void setCountsByVendor(Map countsByVendor) {
		Intrinsics.checkNotNullParameter(countsByVendor, "<set-?>");
		this.countsByVendor = countsByVendor;
	}

	public final void setTimeStamp(String timeStamp) {
		Intrinsics.checkNotNullParameter(timeStamp, "<set-?>");
		this.timeStamp = timeStamp;
	}
}
