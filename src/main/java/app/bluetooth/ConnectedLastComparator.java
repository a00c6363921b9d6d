/*
 * Sorts devices so unconnected ones come first and connected ones last.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class ConnectedLastComparator implements Comparator<BtProperty> {
	@Override
	public int compare(BtProperty first, BtProperty second) {
		// Boolean.compare orders false before true; for example, false against true returns a
		// negative value.
		return Boolean.compare(first.getConnected(), second.getConnected());
	}
}
