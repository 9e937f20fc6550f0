/*
 * Mixes a music playlist into microphone PCM for live output. playTrack starts a decoder thread
 * that carries the current generation as its token. decode turns the chosen track into mono 16-bit
 * 44.1 kHz samples and pushes them into a ring buffer guarded by bufferLock. mix, called once per
 * microphone block, drains that buffer, applies volume and ducking, and writes the music alone to
 * a streaming AudioTrack. stopDecoder bumps the generation and empties the buffer, so a stale
 * decoder fails isActive and stops. close sets closed, stops decoding, waits briefly for the
 * monitor thread and releases the track.
 */
package app.live;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import support.SceneNotifier;
import app.stream.TaskRunner;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class AudioMixer implements AutoCloseable {
  public final LiveActivity activity;
  public final SceneNotifier notifier;
  public final AudioTrack monitorTrack;
  /**
   * Playlist whose key strings decode parses as URIs; it is reordered under the instance lock, and
   * getTracks returns a copy taken under that lock.
   */
  public final ArrayList<StringPair> tracks = new ArrayList<>();
  public final Thread monitorThread;
  public volatile boolean playing = false, micActive = false, closed = false;
  public Thread decoderThread;
  /**
   * -1 means no track is selected; moveTrack looks the selection up again after a reorder.
   */
  public volatile int currentIndex = -1, playbackMode = 2;
  public volatile float micLevel, musicVolume = .35f, micGain = 1f;
  public volatile long positionMs;
  /**
   * Carries the leftover of sampleCount*1000 below 44100 between mix calls, so rounding in
   * positionMs does not drift.
   */
  public long positionRemainder;
  public final Object bufferLock = new Object(), monitorLock = new Object();
  /**
   * 88200 samples, which is two seconds of mono 44.1 kHz audio. readIndex is the oldest sample and
   * bufferedCount the number held, so the next write goes to (readIndex + bufferedCount) % length.
   */
  public final short[] buffer = new short[44100 * 2];
  public int bufferedCount, readIndex;
  /**
   * Bumped by stopDecoder; a decoder whose token no longer equals it stops pushing.
   */
  public volatile int generation;
  public volatile boolean duckingEnabled = true, monitorEnabled = true;
  /**
   * Smoothed music gain between .28 and 1, only read and written inside mix.
   */
  public float duckGain = 1f;

  public AudioMixer(LiveActivity act, SceneNotifier listen) {
    activity = act;
    notifier = listen;
    // Streaming mono 16-bit 44.1 kHz output, using a buffer of 8192 bytes or the platform minimum,
    // whichever is larger. It is started at once so that writes from mix are heard.
    monitorTrack = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
        .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(44100)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
        .setBufferSizeInBytes(Math.max(8192, android.media.AudioTrack.getMinBufferSize(44100,
                                  AudioFormat.CHANNEL_OUT_MONO,
                                  AudioFormat.ENCODING_PCM_16BIT)))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build();
    monitorTrack.play();
    monitorThread = new Thread(new TaskRunner(9, this), "LiveMusicMonitor");
    monitorThread.start();
  }

  // Decodes the track to mono 16-bit samples at 44.1 kHz and feeds them into the ring buffer.
  public final void decode(StringPair track, int token) {
    // The outer try sends every Throwable, including checked ones from setDataSource, through
    // rethrow unchanged, so the method needs no throws clause.
    try {
      MediaExtractor extractor = new MediaExtractor();
      MediaCodec codec = null;
      try {
        extractor.setDataSource(activity, Uri.parse(track.key), null);
        MediaFormat format = null;
        // Only the first track whose MIME type starts with audio/ is selected; other tracks are
        // ignored.
        for (int index = 0; index < extractor.getTrackCount(); index++) {
          MediaFormat candidate = extractor.getTrackFormat(index);
          String mime = candidate.getString("mime");
          if (mime != null && mime.startsWith("audio/")) {
            extractor.selectTrack(index);
            format = candidate;
            break;
          }
        }
        // A file with no audio track ends decoding with IllegalArgumentException.
        if (format == null) {
          throw new IllegalArgumentException("Ses kanal\u0131 yok");
        }
        codec = MediaCodec.createDecoderByType(format.getString("mime"));
        codec.configure(format, null, null, 0);
        codec.start();
        // The container's rate and channel count are used until the decoder reports a format
        // change.
        int sampleRate = format.getInteger("sample-rate");
        int channels = format.getInteger("channel-count");
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean outputDone = false;
        boolean inputDone = false;
        long phase = 0L;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The loop ends at end-of-stream output, or as soon as the token goes stale, the thread is
        // interrupted or the mixer is closed.
        while (!outputDone && isActive(token)) {
          if (!inputDone) {
            // The 10 ms timeouts keep the loop from blocking, so isActive is checked again often.
            int inputIndex = codec.dequeueInputBuffer(10000L);
            if (inputIndex >= 0) {
              int size = extractor.readSampleData(codec.getInputBuffer(inputIndex), 0);
              // A negative size means the extractor is exhausted; one empty end-of-stream buffer
              // is queued, and input stops.
              if (size < 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
              } else {
                codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                extractor.advance();
              }
            }
          }
          int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
          // The decoder may report a rate, channel count or encoding different from the container.
          // Only 16-bit and float PCM pass; anything else throws.
          if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat outputFormat = codec.getOutputFormat();
            sampleRate = outputFormat.getInteger("sample-rate");
            channels = outputFormat.getInteger("channel-count");
            if (outputFormat.containsKey("pcm-encoding")) {
              encoding = outputFormat.getInteger("pcm-encoding");
            } else {
              encoding = AudioFormat.ENCODING_PCM_16BIT;
            }
            if (encoding != AudioFormat.ENCODING_PCM_16BIT && encoding != AudioFormat.ENCODING_PCM_FLOAT) {
              throw new IllegalArgumentException("PCM bi\u00e7imi desteklenmiyor");
            }
          }
          if (outputIndex >= 0) {
            try {
              ByteBuffer output = codec.getOutputBuffer(outputIndex);
              if (output != null) {
                // The read is limited to the valid region given by info, decoded as little-endian.
                output.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) output).position(info.offset);
                ((Buffer) output).limit(info.offset + info.size);
                int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                // Each pass reads one frame and averages its channels into one sample. Float
                // samples are first scaled by 32767. For example, stereo shorts 1000 and 3000 give
                // 4000/2 = 2000. The result is clamped to the short range.
                while (output.remaining() >= channels * bytesPerSample && isActive(token)) {
                  float sum = 0f;
                  for (int channel = 0; channel < channels; channel++) {
                    sum += bytesPerSample == 4 ? output.getFloat() * 32767f : output.getShort();
                  }
                  short sample = (short) (int) Math.max(-32768f, Math.min(32767f, sum / channels));
                  // repeat or drop samples to convert the source rate to 44.1 kHz
                  phase += 44100L;
                  // This is nearest-sample rate conversion without interpolation. At 22050 Hz,
                  // phase reaches 44100 and each frame is emitted twice. At 48000 Hz, the first
                  // frame emits nothing, the second reaches 88200 and emits once, leaving 40200.
                  while (phase >= sampleRate) {
                    // pushSample throws InterruptedException once the token is stale. It unwinds
                    // through the finally blocks, which free the codec, and is then rethrown.
                    pushSample(sample, token);
                    phase -= sampleRate;
                  }
                }
              }
              // The end-of-stream flag is checked after the buffer's samples are consumed, so the
              // last block is not lost.
              outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            } finally {
              // The output buffer goes back to the codec even when pushSample throws.
              codec.releaseOutputBuffer(outputIndex, false);
            }
          }
        }
      } finally {
        extractor.release();
        // An exception from stop is swallowed so that release still runs.
        if (codec != null) {
          try {
            codec.stop();
          } catch (Exception ignored) {
          }
          codec.release();
        }
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public final void stopDecoder() {
    synchronized (bufferLock) {
      // Bumping generation invalidates the running decoder's token. Zeroing the counts drops the
      // old track's buffered music. notifyAll wakes a decoder waiting in pushSample so it sees it
      // is stale.
      generation++;
      readIndex = bufferedCount = 0;
      bufferLock.notifyAll();
    }
    if (decoderThread != null) {
      // decoderThread is read and cleared without the instance lock here; playTrack and close call
      // this while holding it.
      decoderThread.interrupt();
    }
    decoderThread = null;
  }

  public final synchronized void moveTrack(int f, int t) {
    // Any out-of-range index makes the call a no-op.
    if (f < 0 || t < 0 || f >= tracks.size() || t >= tracks.size()) {
      return;
    }
    StringPair cur = (currentIndex >= 0) ? tracks.get(currentIndex) : null;
    StringPair moved = tracks.remove(f);
    tracks.add(t, moved);
    // For example, with [A,B,C], currentIndex 0 and moveTrack(0,2), the list becomes [B,C,A] and
    // currentIndex becomes 2. indexOf returns the first equal entry.
    currentIndex = (cur == null) ? -1 : tracks.indexOf(cur);
    notifier.onChanged();
  }

  public final ArrayList<StringPair> getTracks() {
    synchronized (this) {
      return new ArrayList<>(tracks);
    }
  }

  public final boolean isActive(int token) {
    // All three conditions must hold, so close, stopDecoder and an interrupt each end decoding.
    return !closed && token == generation && !Thread.currentThread().isInterrupted();
  }

  public final void pushSample(short sample, int token) throws InterruptedException {
    synchronized (bufferLock) {
      // Waits in 50 ms steps while the buffer is full, so a stop is noticed within 50 ms even
      // without a notify.
      while (bufferedCount == buffer.length && isActive(token)) {
        bufferLock.wait(50);
      }
      if (isActive(token)) {
        buffer[(readIndex + bufferedCount) % buffer.length] = sample;
        bufferedCount++;
      } else {
        // Signals decode to unwind when the token is no longer active.
        throw new InterruptedException();
      }
    }
  }

  public final synchronized void playTrack(int idx) {
    if (idx < 0 || idx >= tracks.size()) {
      return;
    }
    // The old decoder is stopped first, and generation is read only afterwards, so the new
    // thread's token matches the bumped value.
    stopDecoder();
    currentIndex = idx;
    positionMs = 0L;
    playing = true;
    int token = generation;
    decoderThread = new Thread(new LiveTask(token, 1, this), "LiveMusicDecoder");
    decoderThread.start();
    notifier.onChanged();
  }

  public final void setMicActive(boolean active) {
    synchronized (monitorLock) {
      micActive = active;
      // The level is reset so a stale value is not shown after toggling.
      micLevel = 0f;
    }
  }

  // Mixes the microphone samples with the buffered music; the music alone goes to the monitor track.
  public final byte[] mix(byte[] pcm, boolean hasMic) {
    // pcm holds 16-bit little-endian samples; a trailing odd byte is ignored. Both outputs have
    // the same length as the input.
    int sampleCount = pcm.length / 2;
    byte[] out = new byte[pcm.length], monitor = new byte[pcm.length];
    double sum = 0;
    if (hasMic) {
      for (int t = 0; t < sampleCount; t++) {
        short sample = (short) ((pcm[t * 2] & 255) | (pcm[t * 2 + 1] << 8));
        sum += sample * sample;
      }
    }
    // micLevel is the RMS level divided by 32768, in 0..1. Max(1, …) keeps an empty block at 0
    // instead of dividing by zero.
    micLevel = hasMic ? (float) Math.sqrt(sum / Math.max(1, sampleCount)) / 32768f : 0f;
    // lower the music while the microphone is loud
    float target = duckingEnabled && micLevel * micGain > .035f ? .28f : 1f;
    // Gain falls 35% of the way toward the target per block and rises only 3.5%, giving fast
    // ducking and slow recovery. From 1 toward .28 it goes 1 → .748 → .584.
    duckGain += (target - duckGain) * (target < duckGain ? .35f : .035f);
    synchronized (bufferLock) {
      for (int index = 0; index < sampleCount; index++) {
        short music;
        // When playback is paused or the buffer is empty, music is silence; mix never waits for
        // the decoder.
        if (playing && bufferedCount > 0) {
          music = buffer[readIndex];
          readIndex = (readIndex + 1) % buffer.length;
          bufferedCount--;
        } else {
          music = 0;
        }
        // Ducking applies only when a microphone block is present.
        int scaled = Math.round(
            music * musicVolume * (hasMic ? duckGain : 1f));
        // Mic times micGain plus music, clamped. For example, 30000 + 5000 gives 32767 rather than
        // wrapping negative.
        short mixed = (short) Math.max(-32768,
            Math.min(32767,
                (hasMic ? Math.round((short) ((pcm[index * 2] & 255)
                                               | (pcm[index * 2 + 1] << 8))
                    * this.micGain)
                         : 0)
                    + scaled));

        out[index * 2] = (byte) mixed;
        out[index * 2 + 1] = (byte) (mixed >> 8);

        monitor[index * 2] = (byte) scaled;
        monitor[index * 2 + 1] = (byte) (scaled >> 8);
      }
      // This wakes a decoder blocked in pushSample, since samples were just freed.
      bufferLock.notifyAll();
    }
    if (playing) {
      // The leftover of each block is kept, so 1024-sample reads do not lose their fraction.
      long elapsed = sampleCount * 1000L + positionRemainder;
      // A 1024-sample block gives 1024000/44100 = 23 ms with 9700 carried over.
      positionMs += elapsed / 44100;
      positionRemainder = elapsed % 44100;
    }
    if (monitorEnabled) {
      // A non-blocking write returns at once, so a full monitor buffer cannot stall the microphone
      // path.
      monitorTrack.write(monitor, 0, monitor.length,
          AudioTrack.WRITE_NON_BLOCKING);
    }
    return out;
  }

  @Override
  public final void close() {
    // closed is set first, so isActive fails for every token from here on.
    closed = true;
    playing = false;
    synchronized (this) {
      // The instance lock is taken because stopDecoder touches decoderThread, which playTrack also
      // sets under that lock.
      stopDecoder();
    }
    try {
      // The wait is capped at 200 ms, so close returns even if the monitor thread has not ended.
      monitorThread.join(200L);
    } catch (InterruptedException ignored) {
    }
    // The track is released under monitorLock, the lock setMicActive also takes.
    synchronized (monitorLock) {
      monitorTrack.pause();
      monitorTrack.flush();
      monitorTrack.release();
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
