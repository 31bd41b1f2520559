/*
 * Loads a resource holding several MIDI tracks into memory and plays one at a time through the
 * MIDP media API. The constructor reads a header of little-endian counts and offsets, then copies
 * each track's bytes into chunks. selectTrack picks which chunk read() serves, and playTrack hands
 * this object to Manager.createPlayer as the data stream. The static player, isPlaying and
 * startPending are shared by all instances and are changed both by playTrack and by the
 * playerUpdate callback.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class MidiPlayer extends java.io.InputStream implements javax.microedition.media.PlayerListener {

    public static boolean isPlaying = false;
    private static javax.microedition.media.Player player;
    private static int requestedTrack = -1;
    public static boolean startPending = false;

  // Helper class to play multiple mid in one file.
    public int trackIndex = 0;
    public int position = 0;
    public InputStream stream;
    public int count;
    /**
     * Absolute byte offsets of each track within the resource, each read as a 32-bit little-endian
     * value.
     */
    public int[] offsets;
    /**
     * Each size is the gap to the next offset and is filled one step behind while offsets are
     * read; offsets 100 and 340 give sizes[0] = 240.
     */
    public int[] sizes;
    public byte[][] chunks;

    public MidiPlayer(String path) {
        try {
            stream = path.getClass().getResourceAsStream(path);
            // Header: little-endian track count followed by one offset per track
            count = stream.read() & 0xff;
            count |= (stream.read() & 0xff) << 8;
            offsets = new int[count];
            sizes = new int[count];
            for (int i = 0; i < count; ++i) {
                // Four bytes are combined low byte first, so bytes 0x10, 0x02, 0, 0 give 0x0210 =
                // 528.
                offsets[i] = stream.read() & 0xff;
                offsets[i] |= (stream.read() & 0xff) << 8;
                offsets[i] |= (stream.read() & 0xff) << 16;
                offsets[i] |= (stream.read() & 0xff) << 24;
                if (i != 0) {
                    sizes[i - 1] = offsets[i] - offsets[i - 1];
                }
            }
            chunks = new byte[count][];
            for (int i = 0; i < count; ++i) {
                if (i > 0) {
                    int delta = (offsets[i] - offsets[i - 1]) - sizes[i - 1];
                    if (delta > 0) {
                        stream.skip(delta);
                    } else if (delta < 0) {
                        stream.reset();
                        stream.skip(offsets[i]);
                    }
                }
                chunks[i] = new byte[sizes[i]];
                new DataInputStream(stream).readFully(chunks[i]);
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void selectTrack(int index)
            throws java.io.IOException {
        // An index out of range throws here, and playTrack's catch then clears startPending.
        if (index < 0 || index >= count) {
            throw new java.io.IOException();
        }
        trackIndex = index;
        position = 0;
    }

    public final int read()
            throws java.io.IOException {
        // Bytes come only from the current chunk; once position passes its end, read reports end
        // of stream with -1.
        if (position >= 0 && position < chunks[trackIndex].length) {
            byte b = chunks[trackIndex][position++];
            // Java bytes are signed, so negative values are moved into 0..255 as InputStream.read
            // requires; -1 becomes 255.
            return b < 0 ? 256 + b : b;
        } else {
            return -1;
        }
    }

    public static final void stopPlayer() {
        try {
            // There is nothing to release unless a player exists and has already reported started.
            if (!isPlaying || player == null) {
                return;
            }
            player.deallocate();
            player.close();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
        } catch (Exception localException1) {
        }
    }

    public final void playTrack(int index) {
        // Track 9 is never played
        if (requestedTrack == 9 || index == 9) {
            return;
        }
        // While a start is still awaited, the request is only stored in requestedTrack and the
        // method returns without playing it.
        if (player != null && startPending == true) {
            requestedTrack = index;
            return;
        }
        if (isPlaying) {
            stopPlayer();
            requestedTrack = index;
        }
        try {
            selectTrack(index);
            // The player pulls MIDI data by calling read() on this object, which is why
            // selectTrack must run first to reset position to 0.
            player = javax.microedition.media.Manager.createPlayer(this, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
            // Stays true until playerUpdate receives "started", which blocks further playTrack
            // calls until then; it is set before start so that an early "started" clears it.
            startPending = true;
            player.start();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
        } catch (Exception localException1) {
            startPending = false;
        }
    }

    public final void playerUpdate(javax.microedition.media.Player aPlayer, String anEvent, Object anArgument) {
        // Events from an earlier player that has since been replaced are ignored.
        if (aPlayer != player) {
            return;
        }
        // Closing on endOfMedia leads to a closed event, and that event clears player and
        // isPlaying.
        if (anEvent == "endOfMedia") {
            player.close();
        } else if (anEvent == "closed") {
            player = null;
            System.gc();
            isPlaying = false;
        } else if (anEvent == "stopped") {
            player = null;
            System.gc();
            isPlaying = false;
        } else if (anEvent == "started") {
            startPending = false;
            isPlaying = true;
        }
    }
}
