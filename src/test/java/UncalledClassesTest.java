/*
 * Exercises classes that the program leaves uncalled: SoundBankStream, MidiChunkStream and
 * MidiPlayer, each reading bank files written here, and Rect drawing on an off-screen image's
 * Graphics. The tests set GameCanvas.soundOn themselves to steer the sound bank. They read the
 * bank streams byte by byte to the end of the selected entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18-20: the classes in the build that the program does not call. */
public class UncalledClassesTest {
  @BeforeClass
  public static void start() {
    Phone.start("memory");
  }

  /** Writes a bank: a 2-byte count, 4-byte offsets (the last one the end), then the entries. */
  static String bank(String name, byte[]... entries) throws Exception {
    new File("target/test-data").mkdirs();
    try (FileOutputStream out = new FileOutputStream("target/test-data/" + name)) {
      // Writes one offset more than there are entries, the last one marking the end, so each
      // entry's length is the gap to the next offset. Two entries of 3 and 2 bytes give count 3
      // and offsets 14, 17 and 19. The count's high byte is written as 0, so the count must stay
      // below 256.
      int count = entries.length + 1;
      out.write(count);
      out.write(0);
      int offset = 2 + 4 * count;
      for (int i = 0; i < count; i++) {
        for (int b = 0; b < 4; b++)
          out.write(offset >> (8 * b));
        if (i < entries.length)
          offset += entries[i].length;
      }
      for (byte[] entry : entries)
        out.write(entry);
    }
    return "/" + name;
  }

  /** A one-note MIDI file. */
  static byte[] midi(int note) {
    // A standard MIDI file: a header of length 6 with format 0, one track and 96 ticks per quarter
    // note. The 12-byte track turns the note on, turns it off after 96 ticks, then ends.
    return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
        0, (byte)0x90, (byte)note, 64, 96, (byte)0x80, (byte)note, 64, 0, (byte)0xFF, 0x2F, 0 };
  }

  /** The bytes a player reads from a bank stream, up to the end of the selected entry. */
  static byte[] served(InputStream stream) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // read returns -1 at the end of the selected entry, which ends the copy.
    for (int b; (b = stream.read()) != -1;)
      out.write(b);
    return out.toByteArray();
  }

  @Test
  public void soundBankPlaysAnEntryOnlyWhileTheSoundIsOn() throws Exception {
    SoundBankStream bank = new SoundBankStream(bank("bank.snd", new byte[] { 1, 2, 3 }, new byte[] { 4, (byte)0xFF }));
    GameCanvas.soundOn = false;
    // With the sound off the index stays 0; with it on, entry 1 is selected and served. 0xFF must
    // come back as 255, since -1 would end served early. Index 7 lies past the two entries and
    // changes nothing.
    bank.playSound(1);
    assertEquals(0, bank.currentIndex);
    GameCanvas.soundOn = true;
    bank.playSound(1);
    assertEquals(1, bank.currentIndex);
    assertArrayEquals(new byte[] { 4, (byte)0xFF }, served(bank));
    bank.playSound(7);
    assertEquals(1, bank.currentIndex);
  }

  @Test
  public void midiBanksPlayTheirChunkThroughTheMediaManager() throws Exception {
    String path = bank("bank.mid", midi(60), midi(64));
    MidiChunkStream chunks = new MidiChunkStream(path);
    // play sets the static startPending flag as well as the index, and the stream then serves
    // exactly the second MIDI file.
    chunks.play(1);
    assertEquals(1, chunks.currentIndex);
    assertTrue(MidiChunkStream.startPending);
    chunks.selectChunk(1);
    assertArrayEquals(midi(64), served(chunks));

    MidiPlayer player = new MidiPlayer(path);
    // Track 9 does not exist, so startPending stays false.
    player.playTrack(9);
    assertFalse(MidiPlayer.startPending);
    player.playTrack(1);
    assertEquals(1, player.trackIndex);
    assertTrue(MidiPlayer.startPending);
    player.selectTrack(1);
    assertArrayEquals(midi(64), served(player));
  }

  @Test
  public void rectMovesResizesIntersectsAndClips() {
    Rect r = new Rect(10, 20, 50, 60);
    r.offset(5, -5);
    r.setLocation(0, 0);
    r.enlarge(10, 5);
    r.setSize(-1, 20);
    assertEquals("0 0 50 20", r.left + " " + r.top + " " + r.right + " " + r.bottom);
    // The overlap of the two rects, 25 to 50 across and 10 to 20 down, replaces this rect's
    // bounds; disjoint rects give false and a zero area.
    assertTrue(r.intersect(new Rect(25, 10, 100, 100)));
    assertEquals("25 10 50 20", r.left + " " + r.top + " " + r.right + " " + r.bottom);
    Rect apart = new Rect(0, 0, 10, 10);
    assertFalse(apart.intersect(new Rect(20, 20, 30, 30)));
    assertEquals(0, apart.getWidth() * apart.getHeight());

    Graphics g = Image.createImage(240, 320).getGraphics();
    g.setClip(0, 0, 5, 5);
    // applyClip sets the clip to the rect itself, 25 by 10 at 25,10, even outside the earlier 5 by
    // 5 clip.
    r.applyClip(g);
    assertEquals("25 10 25 10", g.getClipX() + " " + g.getClipY() + " " + g.getClipWidth() + " " + g.getClipHeight());
    assertTrue(new Rect(30, 12, 40, 15).clipAndTest(g));
    assertFalse(new Rect(40, 12, 50, 15).clipAndTest(g));
  }
}
