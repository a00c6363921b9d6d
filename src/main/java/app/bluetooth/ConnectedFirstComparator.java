/*
 * Sorts devices so connected ones come before unconnected ones, with no state kept between calls.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class ConnectedFirstComparator implements Comparator<BtProperty> {
	@Override
	public int compare(BtProperty first, BtProperty second) {
		// Arguments are swapped relative to Boolean.compare, so true sorts ahead of false.
		return Boolean.compare(second.getConnected(), first.getConnected());
	}
}
