/*
 * Immutable record of one stored connection event: row id, device MAC and name, event type, time,
 * position and accuracy, built by LocationDatabase from a query row. equals, hashCode and toString
 * all cover the eight fields, so two reads of the same event are equal only if their row ids also
 * match.
 */
package app.connection;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionLocation {
	private final String deviceName;

	private final ConnectionEventType eventType;
	private final double latitude;
	private final double longitude;
	/**
	 * Database _id; it takes part in equality but has no getter.
	 */
	private final long rowId;
	private final long timestamp;
	private final float accuracy;

	private final String mac;

	public ConnectionLocation(long id, String mac, String deviceName, ConnectionEventType eventType, long timestamp, double latitude, double longitude, float accuracy) {
		Intrinsics.checkNotNullParameter(mac, "mac");
		Intrinsics.checkNotNullParameter(deviceName, "deviceName");
		Intrinsics.checkNotNullParameter(eventType, "eventType");
		this.rowId = id;
		this.mac = mac;
		this.deviceName = deviceName;
		this.eventType = eventType;
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public final String getDeviceName() {
		return this.deviceName;
	}

	public final ConnectionEventType getEventType() {
		return this.eventType;
	}

	public final double getLatitude() {
		return this.latitude;
	}

	public final double getLongitude() {
		return this.longitude;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public boolean equals(Object object) {
		if(this == object) {
			return true;
		} else if(!(object instanceof ConnectionLocation)) {
			return false;
		} else {
			ConnectionLocation connectionLocation = (ConnectionLocation)object;
			if(this.rowId != connectionLocation.rowId) {
				return false;
			} else if(!Intrinsics.areEqual(this.mac, connectionLocation.mac)) {
				return false;
			} else if(!Intrinsics.areEqual(this.deviceName, connectionLocation.deviceName)) {
				return false;
			} else if(this.eventType != connectionLocation.eventType) {
				return false;
			} else if(this.timestamp != connectionLocation.timestamp) {
				return false;
			} else if(Double.compare(this.latitude, connectionLocation.latitude) != 0) {
				return false;
			} else if(Double.compare(this.longitude, connectionLocation.longitude) != 0) {
				return false;
			} else if(Float.compare(this.accuracy, connectionLocation.accuracy) != 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	public int hashCode() {
		// A 31-multiplier fold over the fields in the same order as equals; floatToIntBits agrees
		// with Float.compare, keeping hashCode consistent with equals.
		return ((((((Long.hashCode(this.rowId) * 31 + this.mac.hashCode()) * 31 + this.deviceName.hashCode()) * 31 + this.eventType.hashCode()) * 31 + Long.hashCode(this.timestamp)) * 31 + Double.hashCode(this.latitude)) * 31 + Double.hashCode(this.longitude)) * 31 + Float.floatToIntBits(this.accuracy);
	}

	public String toString() {
		// Prints rowId under the label id, the name of the matching constructor parameter.
		return "ConnectionLocation(id=" + this.rowId + ", mac=" + this.mac + ", deviceName=" + this.deviceName + ", eventType=" + this.eventType + ", timestamp=" + this.timestamp + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", accuracy=" + this.accuracy + ")";
	}
}
