package app.connection;

import kotlin.jvm.internal.Intrinsics;

/**
 * Mutable holder; name starts empty and its setter rejects null, so it never becomes null.
 */
public final class ScanState {
	private int count;

	private String name = "";
	private int total;

	public final int getCount() {
		return count;
	}

	public final int getTotal() {
		return total;
	}

	public final void setCount(int count) {
		this.count = count;
	}
	public final void setName(String name) {
		Intrinsics.checkNotNullParameter(name, "<set-?>");
		this.name = name;
	}
	public final void setTotal(int total) {
		this.total = total;
	}
}
