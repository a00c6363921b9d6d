/*
 * Carries one scan event: the device property, its scan status, a timestamp string and a count.
 * All four are fixed at construction and exposed only through getters.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

public final class ScanUpdate {
	private int count;
	private BtProperty property;
	private ScanStatus status;
	private String timeStamp;

	/**
	 * Constructor order is property, status, timestamp, count. No argument is checked, so null
	 * values pass straight through to the getters.
	 */
	public ScanUpdate(BtProperty btProperty, ScanStatus scanStatus, String timeStamp, int count) {
		this.property = btProperty;
		this.status = scanStatus;
		this.timeStamp = timeStamp;
		this.count = count;
	}

	public final BtProperty getProperty() {
		return this.property;
	}

	public final int getCount() {
		return this.count;
	}

	public final ScanStatus getStatus() {
		return this.status;
	}

	public final String getTimeStamp() {
		return this.timeStamp;
	}
}
