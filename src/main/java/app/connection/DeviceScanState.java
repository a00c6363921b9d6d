package app.connection;

import kotlin.collections.MapsKt;

import java.util.Map;
import java.util.SortedMap;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * Per-scan tallies by address and by name, plus the current device. Getters return the live maps,
 * and setters keep the passed map itself rather than a copy.
 */
public final class DeviceScanState {
	private Map countsByAddress;
	private Map countsByName;
	private SortedMap sortedTop;
	private String currentName;
	private String currentAddress;

	/**
	 * Each map starts with a placeholder entry counting zero: an empty-string key, or -1 in the
	 * sorted map. So none starts empty, and code iterating them sees that entry.
	 */
	public DeviceScanState() {
		Integer zero = 0;
		this.countsByAddress = MapsKt.mapOf(TuplesKt.to("", zero));
		this.countsByName = MapsKt.mapOf(TuplesKt.to("", zero));
		this.sortedTop = MapsKt.sortedMapOf(new Pair(-1, zero));
		// Both strings start empty and their setters reject null, so they are never null.
		this.currentName = "";
		this.currentAddress = "";
	}

	public final String getCurrentAddress() {
		return currentAddress;
	}

	public final Map getCountsByAddress() {
		return countsByAddress;
	}

	public final SortedMap getSortedTop() {
		return sortedTop;
	}

	public final Map getCountsByName() {
		return countsByName;
	}

	public final String getCurrentName() {
		return currentName;
	}

	public final void setCurrentAddress(String currentAddress) {
		Intrinsics.checkNotNullParameter(currentAddress, "<set-?>");
		this.currentAddress = currentAddress;
	}

	public final void setCountsByAddress(Map countsByAddress) {
		Intrinsics.checkNotNullParameter(countsByAddress, "<set-?>");
		this.countsByAddress = countsByAddress;
	}

	public final void setSortedTop(SortedMap sortedTop) {
		Intrinsics.checkNotNullParameter(sortedTop, "<set-?>");
		this.sortedTop = sortedTop;
	}

	public final void setCountsByName(Map countsByName) {
		Intrinsics.checkNotNullParameter(countsByName, "<set-?>");
		this.countsByName = countsByName;
	}

	public final void setCurrentName(String currentName) {
		Intrinsics.checkNotNullParameter(currentName, "<set-?>");
		this.currentName = currentName;
	}
}
