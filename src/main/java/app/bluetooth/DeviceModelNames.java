/*
 * Translates an exact model identifier string into a display name using two fixed lookup tables,
 * one for phones and one for tablets. The phone table is consulted first, and the tablet table
 * only on a miss. Both tables are rebuilt on every call, so the method holds no state and needs no
 * call order.
 */
package app.bluetooth;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class DeviceModelNames {
	/**
	 * Resolves a human-readable Apple model name for the given device identifier
	 * (e.g. "iPhone16,2" → "iPhone 15 Pro Max"). Returns an empty string when
	 * the input is empty or the model isn't in our table.
	 */
	public static final String lookupModelName(String modelNumber) {
		// The maps are raw types, so each lookup result is cast back to String.
		Map phoneModels;
		Map tabletModels;
		String phoneName;
		String tabletName;
		// An empty identifier returns before either table is built. A null identifier throws here
		// when length() is called.
		if (modelNumber.length() == 0) {
			return "";
		}
		// Keys must match exactly, including case and the comma. For example, "iphone16,2" or
		// "iPhone16" finds nothing. Several identifiers can share one display name, as with
		// "iPhone9,1" and "iPhone9,3".
		phoneModels = MapsKt.mapOf(TuplesKt.to("iPhone7,1", "iPhone 6 Plus"), TuplesKt.to("iPhone7,2", "iPhone 6"), TuplesKt.to("iPhone8,1", "iPhone 6s"), TuplesKt.to("iPhone8,2", "iPhone 6s Plus"), TuplesKt.to("iPhone8,4", "iPhone SE"), TuplesKt.to("iPhone9,1", "iPhone 7"), TuplesKt.to("iPhone9,2", "iPhone 7 Plus"), TuplesKt.to("iPhone9,3", "iPhone 7"), TuplesKt.to("iPhone9,4", "iPhone 7 Plus"), TuplesKt.to("iPhone10,1", "iPhone 8"), TuplesKt.to("iPhone10,2", "iPhone 8 Plus"), TuplesKt.to("iPhone10,3", "iPhone X"), TuplesKt.to("iPhone10,4", "iPhone 8"), TuplesKt.to("iPhone10,5", "iPhone 8 Plus"), TuplesKt.to("iPhone10,6", "iPhone X"), TuplesKt.to("iPhone11,2", "iPhone XS"), TuplesKt.to("iPhone11,4", "iPhone XS Max"), TuplesKt.to("iPhone11,6", "iPhone XS Max"), TuplesKt.to("iPhone11,8", "iPhone XR"), TuplesKt.to("iPhone12,1", "iPhone 11"), TuplesKt.to("iPhone12,3", "iPhone 11 Pro"), TuplesKt.to("iPhone12,5", "iPhone 11 Pro Max"), TuplesKt.to("iPhone12,8", "iPhone SE 2nd Gen"), TuplesKt.to("iPhone13,1", "iPhone 12 Mini"), TuplesKt.to("iPhone13,2", "iPhone 12 "), TuplesKt.to("iPhone13,3", "iPhone 12 Pro"), TuplesKt.to("iPhone13,4", "iPhone 12 Pro Max"), TuplesKt.to("iPhone14,2", "iPhone 13 Pro"), TuplesKt.to("iPhone14,3", "iPhone 13 Pro Max"), TuplesKt.to("iPhone14,4", "iPhone 13 Mini"), TuplesKt.to("iPhone14,5", "iPhone 13"), TuplesKt.to("iPhone14,6", "iPhone SE 3rd Gen"), TuplesKt.to("iPhone14,7", "iPhone 14"), TuplesKt.to("iPhone14,8", "iPhone 14 Plus"), TuplesKt.to("iPhone15,2", "iPhone 14 Pro"), TuplesKt.to("iPhone15,3", "iPhone 14 Pro Max"), TuplesKt.to("iPhone15,4", "iPhone 15"), TuplesKt.to("iPhone15,5", "iPhone 15 Plus"), TuplesKt.to("iPhone16,1", "iPhone 15 Pro"), TuplesKt.to("iPhone16,2", "iPhone 15 Pro Max"));
		// Tablet identifiers use a different prefix, so no key appears in both tables and the
		// order of lookup cannot change a result.
		tabletModels = MapsKt.mapOf(TuplesKt.to("iPad5,1", "iPad mini 4"), TuplesKt.to("iPad5,2", "iPad mini 4"), TuplesKt.to("iPad5,3", "iPad Air 2"), TuplesKt.to("iPad5,4", "iPad Air 2"), TuplesKt.to("iPad6,3", "iPad Pro (9.7 inch)"), TuplesKt.to("iPad6,4", "iPad Pro (9.7 inch)"), TuplesKt.to("iPad6,7", "iPad Pro (12.9 inch)"), TuplesKt.to("iPad6,8", "iPad Pro (12.9 inch)"), TuplesKt.to("iPad6,11", "iPad (2017)"), TuplesKt.to("iPad6,12", "iPad (2017)"), TuplesKt.to("iPad7,1", "iPad Pro 2nd Gen"), TuplesKt.to("iPad7,2", "iPad Pro 2nd Gen"), TuplesKt.to("iPad7,3", "iPad Pro (10.5 inch)"), TuplesKt.to("iPad7,4", "iPad Pro (10.5 inch)"), TuplesKt.to("iPad7,5", "iPad 6th Gen"), TuplesKt.to("iPad7,6", "iPad 6th Gen"), TuplesKt.to("iPad7,11", "iPad 7th Gen"), TuplesKt.to("iPad7,12", "iPad 7th Gen"), TuplesKt.to("iPad8,1", "iPad Pro 3rd Gen (11 inch)"), TuplesKt.to("iPad8,2", "iPad Pro 3rd Gen (11 inch)"), TuplesKt.to("iPad8,3", "iPad Pro 3rd Gen (11 inch)"), TuplesKt.to("iPad8,4", "iPad Pro 3rd Gen (11 inch)"), TuplesKt.to("iPad8,5", "iPad Pro 3rd Gen (12.9 inch)"), TuplesKt.to("iPad8,6", "iPad Pro 3rd Gen (12.9 inch)"), TuplesKt.to("iPad8,7", "iPad Pro 3rd Gen (12.9 inch)"), TuplesKt.to("iPad8,8", "iPad Pro 3rd Gen (12.9 inch)"), TuplesKt.to("iPad8,9", "iPad Pro 11 inch 2nd Gen"), TuplesKt.to("iPad8,10", "iPad Pro 11 inch 2nd Gen"), TuplesKt.to("iPad8,11", "iPad Pro 12.9 inch 4th Gen"), TuplesKt.to("iPad8,12", "iPad Pro 12.9 inch 4th Gen"), TuplesKt.to("iPad11,1", "iPad mini 5th Gen"), TuplesKt.to("iPad11,2", "iPad mini 5th Gen"), TuplesKt.to("iPad11,3", "iPad Air 3rd Gen"), TuplesKt.to("iPad11,4", "iPad Air 3rd Gen"), TuplesKt.to("iPad11,6", "iPad 8th Gen"), TuplesKt.to("iPad11,7", "iPad 8th Gen"), TuplesKt.to("iPad13,1", "iPad air 4th Gen"), TuplesKt.to("iPad13,2", "iPad air 4th Gen"), TuplesKt.to("iPad13,4", "iPad Pro 11 inch 5th Gen"), TuplesKt.to("iPad13,5", "iPad Pro 11 inch 5th Gen"), TuplesKt.to("iPad13,6", "iPad Pro 11 inch 5th Gen"), TuplesKt.to("iPad13,7", "iPad Pro 11 inch 5th Gen"), TuplesKt.to("iPad13,8", "iPad Pro 12.9 inch 5th Gen"), TuplesKt.to("iPad13,9", "iPad Pro 12.9 inch 5th Gen"), TuplesKt.to("iPad13,10", "iPad Pro 12.9 inch 5th Gen"), TuplesKt.to("iPad13,11", "iPad Pro 12.9 inch 5th Gen"), TuplesKt.to("iPad13,16", "iPad Air 5th Gen (WiFi)"), TuplesKt.to("iPad13,17", "iPad Air 5th Gen (WiFi+Cellular)"), TuplesKt.to("iPad13,18", "iPad 10th Gen"), TuplesKt.to("iPad13,19", "iPad 10th Gen"), TuplesKt.to("iPad14,3", "iPad Pro 11 inch 4th Gen"), TuplesKt.to("iPad14,4", "iPad Pro 11 inch 4th Gen"), TuplesKt.to("iPad14,5", "iPad Pro 12.9 inch 6th Gen"), TuplesKt.to("iPad14,6", "iPad Pro 12.9 inch 6th Gen"));
		// Trace: "iPad7,5" misses here, then hits the tablet table and returns "iPad 6th Gen".
		phoneName = (String) phoneModels.get(modelNumber);
		if (phoneName != null) {
			return phoneName;
		} else {
			tabletName = (String) tabletModels.get(modelNumber);
			if (tabletName != null) {
				return tabletName;
			} else {
				// An identifier missing from both tables yields an empty string, never null.
				return "";
			}
		}
	}
}
