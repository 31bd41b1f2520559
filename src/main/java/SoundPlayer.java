/*
 * Loads a packed table of sound clips into memory and plays one at a time, either as MIDI through
 * a Player or through the Nokia Sound API. Callers queue a clip with request, and playPending
 * later stops whatever is playing and starts the queued clip. The instance also acts as an
 * InputStream over the clip chosen by seek, so the MIDI Player reads its data straight from this
 * object. The static player, sound and pendingIndex are shared by every instance.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends InputStream {
    private static Player player;
    private static Sound sound = null;
    public int index = 0;
    public int position = 0;
    public InputStream stream;
    /**
     * Index of the queued clip, or -1 when nothing is queued.
     */
    private static int pendingIndex = -1;
    public int entryCount;
    public static boolean keepPlayerAlive = false;
    public int[] offsets;
    public int[] lengths;
    public byte[][] clips;
    
    public static boolean suppressNext = false;
    public long lastPlayTime = -1;

    public SoundPlayer(String resourcePath) {
        try {
            // Header: 16-bit little-endian entry count, then a 32-bit little-endian offset per entry
            InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            this.stream = stream;
            this.entryCount = stream.read() & 255;
            this.entryCount += (stream.read() & 255) << 8;
            this.offsets = new int[this.entryCount];
            this.lengths = new int[this.entryCount];
            
            // Each clip's length is the next offset minus its own, so the last entry's length
            // stays 0 and its clip is empty.
            for (int idx = 0; idx < this.entryCount; ++idx) {
                this.offsets[idx] = this.stream.read() & 255;
                this.offsets[idx] += (this.stream.read() & 255) << 8;
                this.offsets[idx] += (this.stream.read() & 255) << 16;
                this.offsets[idx] += (this.stream.read() & 255) << 24;
                if (idx != 0) {
                    this.lengths[idx - 1] = this.offsets[idx] - this.offsets[idx - 1];
                }
            }
            
            this.clips = new byte[this.entryCount][];
            for (int idx = 0; idx < this.entryCount; ++idx) {
                int offDiff;
                if (idx > 0) {
                    // The gap between the end of the previous clip and the start of this one: a
                    // positive gap is skipped, and a negative one rewinds the stream and skips to
                    // the absolute offset.
                    offDiff = this.offsets[idx] - this.offsets[idx - 1] - this.lengths[idx - 1];
                    if (offDiff > 0) {
                        this.stream.skip(offDiff);
                    } else if (offDiff < 0) {
                        this.stream.reset();
                        this.stream.skip(this.offsets[idx]);
                    }
                }
                
                this.clips[idx] = new byte[this.lengths[idx]];
                for (int bidx = 0; bidx < this.clips[idx].length; ++bidx) {
                    this.clips[idx][bidx] = (byte)this.stream.read();
                }
            }
            this.stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void seek(int clipIndex) throws IOException {
        try {
            // An out-of-range index throws, but the throw is caught just below, so the current
            // clip and position stay unchanged.
            if (clipIndex < 0 || clipIndex >= this.entryCount) {
                throw new IOException();
            }
            this.index = clipIndex;
            this.position = 0;
        } catch (Exception e) {
        }
    }

    public final int read() throws IOException {
        // Bytes come back unsigned in 0..255, and -1 marks the end of the clip. For example, a
        // stored byte of -1 is returned as 255.
        if (this.position < 0 || this.position >= this.clips[this.index].length) {
            return -1;
        }
        int value = this.clips[this.index][this.position++];
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    public final void request(int idx, int skip) {
        // A request for -1 clears the queue and stops playback at once.
        if (idx == -1) {
            pendingIndex = idx;
            stopAll();
        } else {
            // When suppressNext is set, this request is dropped and the flag is cleared.
            if (suppressNext) {
                suppressNext = false;
            } else if (idx != pendingIndex || skip == 0) {
                pendingIndex = idx;
            }
        }
    }

    public static final synchronized void stopAll() {
        SoundSettings.currentTrack = -1;
        try {
            // If keepPlayerAlive is set, the MIDI player keeps running. While paused, a Nokia
            // Sound is left playing.
            if (player != null && !keepPlayerAlive) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            if (sound != null && !SoundSettings.paused) {
                sound.stop();
                sound = null;
                Thread.sleep(50L);
            }
        } catch (Exception e) {
        }
    }

    public final synchronized void playPending() {
        if (!SoundSettings.soundEnabled || pendingIndex == -1) return;
        long t = java.lang.System.currentTimeMillis();
        // A request for clip 2 or 3 is discarded if a Sound clip started less than 1000 ms ago.
        // Clips 0 and 1 instead busy-wait until 1500 ms have passed.
        if (pendingIndex == 3 || pendingIndex == 2) {
            if (t - lastPlayTime < 1000L) {
                pendingIndex = -1;
                return;
            }
        }
        if (pendingIndex == 1 || pendingIndex == 0) {
            while (java.lang.System.currentTimeMillis() - lastPlayTime < 1500L) System.out.println("wait...");
        }
        stopAll();
        try {
            // Indices 4 and up are treated as MIDI, which the Player reads from this stream after
            // seek. Lower indices hand their raw bytes to Sound, and only that path updates
            // lastPlayTime.
            if (pendingIndex >= 4) {
                seek(pendingIndex);
                player = Manager.createPlayer(this, "audio/midi");
                player.realize();
                player.prefetch();
                if (!SoundSettings.paused) player.start();
            } else {
                sound = new Sound(clips[pendingIndex], 1);
                sound.play(1);
                lastPlayTime = java.lang.System.currentTimeMillis();
            }
            // If playback throws, this line is skipped and the clip stays queued.
            pendingIndex = -1;
        } catch (Exception e) {
        }
    }

    public static final void beep() {
        try {
            // Plays note 50 for 50 ms at volume 20.
            Manager.playTone(50, 50, 20);
        } catch (MediaException e) {
        }
    }
}
