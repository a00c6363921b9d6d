package app.bluetooth;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public final class BeepPlayer {
	private ToneGenerator toneGenerator;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * If construction throws, the exception is only logged and the field stays null. playBeep then
	 * tries to create the generator again.
	 */
	public BeepPlayer() {
		try {
			this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Releases the tone generator and clears the reference.
	private static final void releaseTone(BeepPlayer beepPlayer) {
		ToneGenerator toneGenerator = beepPlayer.toneGenerator;
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		beepPlayer.toneGenerator = null;
	}

	// Plays a short beep for the given duration in milliseconds and schedules
	// `releaseTone` 50ms after it ends.
	public final void playBeep(int durationMs) {
		try {
			// releaseTone nulls the field after every beep, so each beep creates its generator
			// again.
			if (this.toneGenerator == null) {
				this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			}
			ToneGenerator toneGenerator = this.toneGenerator;
			if (toneGenerator != null) {
				toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, durationMs);
			}
			// Release runs on the main looper 50 ms after the tone should end. For example, a 100
			// ms beep is released at 150 ms. A new beep replaces the release still pending.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(() -> releaseTone(this), (long) (durationMs + 50));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
