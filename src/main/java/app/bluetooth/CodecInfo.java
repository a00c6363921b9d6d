/*
 * Holds four descriptive strings about an audio codec, set once in the constructor and read back
 * through getters. Nothing here changes them afterwards or checks their format.
 */
package app.bluetooth;

public final class CodecInfo {
	private String channelMode;
	private String codecName;
	private String sampleBits;
	private String sampleRate;

	/**
	 * Arguments arrive as sample rate, bits, channel mode, then codec name, which is not the field
	 * order, so callers must follow this order.
	 */
	public CodecInfo(String sampleRate, String sampleBits, String channelMode, String codecName) {
		this.sampleRate = sampleRate;
		this.sampleBits = sampleBits;
		this.channelMode = channelMode;
		this.codecName = codecName;
	}

	public final String getChannelMode() {
		return this.channelMode;
	}

	public final String getCodecName() {
		return this.codecName;
	}

	public final String getSampleBits() {
		return this.sampleBits;
	}

	public final String getSampleRate() {
		return this.sampleRate;
	}
}
