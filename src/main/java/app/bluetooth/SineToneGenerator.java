/*
 * Builds a half-second 3 kHz sine beep as 16-bit mono PCM at 8000 Hz and plays it through an
 * AudioTrack. The calls must run in order: prepareSamples fills the buffers, initTrack builds a
 * track and loads the bytes, then play and stop act on that track. play and stop do nothing while
 * no track exists.
 */
package app.bluetooth;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

public final class SineToneGenerator {
   private final double durationSeconds;
   private final int sampleRate;
   private final double frequency;
   private final int sampleCount;
   private final double[] samples;
   private final byte[] buffer;
   private boolean samplesPrepared;
   private AudioTrack audioTrack;

   public SineToneGenerator() {
       durationSeconds = 0.5;
       sampleRate = 8000;
       frequency = 3000.0;
       // 0.5 s at 8000 Hz gives 4000 samples; buffer needs two bytes each, 8000 bytes.
       sampleCount = (int)((double)sampleRate * durationSeconds);
       samples = new double[sampleCount];
       buffer = new byte[sampleCount * 2];
   }

   public final void prepareSamples() {
      if (!samplesPrepared) {
         for(int i = 0; i < sampleCount; ++i) {
            // Each sample advances 2π·frequency/sampleRate; with 3000/8000 that is 0.75π radians,
            // so one cycle spans 8/3 samples.
            double radian = (double)i * 2 * Math.PI / ((double)sampleRate / frequency);
            samples[i] = Math.sin(radian);
         }

         double[] sampleValues = samples;
         int n = samples.length;
         int index = 0;

         // convert to 16-bit little-endian PCM
         for(int i = 0; i < n; ++i) {
            double sample = sampleValues[i];
            // Scales to the signed 16-bit range: 1.0 becomes 32767 and -1.0 becomes -32767.
            short short16Bit = (short)((int)(sample * Short.MAX_VALUE));
            buffer[index++] = (byte)(short16Bit & 255);
            buffer[index++] = (byte)((short)(short16Bit & 0xFF00) >>> 8);
         }
      }

      samplesPrepared = true;
   }

   public final void initTrack() {
      // Without prepared samples no track is built, and play later finds none.
      if (samplesPrepared) {
         try {
            if (audioTrack != null) {
               // Releases any earlier track before replacing it, so repeated calls leave only one
               // track alive.
               audioTrack.release();
            }

            AudioTrack.Builder builder = new AudioTrack.Builder();
            AudioAttributes attributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Sizing the track buffer to the whole tone lets the single write below load every
            // byte.
            audioTrack = builder.setAudioAttributes(attributes).setAudioFormat((new AudioFormat.Builder()).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(buffer.length).build();
            audioTrack.write(buffer, 0, buffer.length);
            return;
         } catch (Exception e) {
             e.printStackTrace();
         }
      }

   }

   public final void play(float volume) {
      AudioTrack track = audioTrack;
      if (track != null) {
         track.setVolume(volume);
      }

      track = audioTrack;
      if (track != null) {
         track.play();
      }

   }

   public final void stop() {
       try {
         if (audioTrack != null) {
            audioTrack.stop();
         }
       } catch (IllegalStateException e) {
           e.printStackTrace();
    }
   }
}
