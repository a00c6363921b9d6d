/*
 * Sorts devices by first-seen timestamp in descending order, newest first.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class FirstSeenDescComparator implements Comparator<BtProperty> {
	@Override
	public int compare(BtProperty first, BtProperty second) {
		// Calling compareTo on the second argument reverses the ascending order.
		return second.getFirstSeenTimeStamp().compareTo(first.getFirstSeenTimeStamp());
	}
}
