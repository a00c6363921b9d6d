/*
 * Sorts devices by address string in ascending natural order.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class MacAscComparator implements Comparator<BtProperty> {
	@Override
	public int compare(BtProperty first, BtProperty second) {
		// Throws NullPointerException if either address is null.
		return first.getMac().compareTo(second.getMac());
	}
}
