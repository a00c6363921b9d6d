package app.connection;

import kotlin.jvm.internal.Intrinsics;

/**
 * Mutable holder; timeStamp starts empty and its setter rejects null, so it never becomes null.
 */
public final class ScanState {
	private int count;

	private String timeStamp = "";
	private int newCount;

	public final int getCount() {
		return count;
	}

	public final int getNewCount() {
		return newCount;
	}

	public final void setCount(int count) {
		this.count = count;
	}
	public final void setTimeStamp(String timeStamp) {
		Intrinsics.checkNotNullParameter(timeStamp, "<set-?>");
		this.timeStamp = timeStamp;
	}
	public final void setNewCount(int newCount) {
		this.newCount = newCount;
	}
}
