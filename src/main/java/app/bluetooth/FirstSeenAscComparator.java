/*
 * Sorts devices by first-seen timestamp in ascending natural order, earliest first.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class FirstSeenAscComparator implements Comparator<BtProperty> {
	@Override
	public int compare(BtProperty first, BtProperty second) {
		// Uses the timestamp type's compareTo directly.
		return first.getFirstSeenTimeStamp().compareTo(second.getFirstSeenTimeStamp());
	}
}
