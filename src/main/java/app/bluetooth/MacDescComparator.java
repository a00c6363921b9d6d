/*
 * Sorts devices by address string in descending natural order.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class MacDescComparator implements Comparator<BtProperty> {
	@Override
	public int compare(BtProperty first, BtProperty second) {
		// Reversing the receiver and argument of compareTo inverts the order.
		return second.getMac().compareTo(first.getMac());
	}
}
