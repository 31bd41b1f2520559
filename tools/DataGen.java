/*
 * Generates the program's resources. parse reads tools/texts.txt into text records and rule
 * values, check makes sure every character can be drawn, and fontStrip draws three glyph strips.
 * The write methods then emit the text archive in five fixed-size parts, the table file nb.d, the
 * image bank gfx, two blank pictures and header-only .mmf files. parse must run first, since
 * records, sunrise and elementLevels are static state that every later step reads; all multi-byte
 * numbers are written low byte first.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Builds the program's data files (see DATA.md) from tools/texts.txt. Run by hand from the
 * project root: java -Djava.awt.headless=true tools/DataGen.java
 * Its output in src/main/resources is committed, so the build needs no font.
 */
public class DataGen {
  /**
   * Written at the start of both the text archive and nb.d.
   */
  static final int MAGIC = -1377724576;
  /**
   * Records 0 to 47 are the long texts and 48 to 108 the 61 short ones; StartTest expects 61
   * entries in textTable.
   */
  static final int LONG_TEXTS = 48;
  static final int SHORT_TEXTS = 61;
  /**
   * The parts sum to 33967 bytes; the archive must fit in them, and the space left over is
   * zero-filled.
   */
  static final long[] PART_SIZES = { 6793, 6793, 6793, 6793, 6795 };
  static final String OUT = "src/main/resources/";

  /**
   * Filled by parse in file order, with each record's lines joined by CRLF.
   */
  static List<String> records = new ArrayList<>();
  static int sunrise;
  /**
   * Holds one row of four values per "level" rule line; main requires exactly four rows.
   */
  static List<int[]> elementLevels = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    parse(Files.readAllLines(new File("tools/texts.txt").toPath(), StandardCharsets.ISO_8859_1));
    if (records.size() != LONG_TEXTS + SHORT_TEXTS || elementLevels.size() != 4)
      throw new IllegalStateException("texts.txt: " + records.size() + " records");
    // The last record, 108, lists the extra glyphs that follow the 61 base characters (26 lower
    // case, 26 upper case and the digits 1 to 9).
    String extras = records.get(LONG_TEXTS + 60);
    String glyphs = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ123456789" + extras;
    check(glyphs, extras);

    Font[] fonts = { new Font("SansSerif", Font.PLAIN, 10), new Font("SansSerif", Font.BOLD, 10),
        new Font("SansSerif", Font.PLAIN, 10) };
    Color[] colours = { new Color(0x3A2410), new Color(0x7A1010), new Color(0xF0E0A0) };
    int[] pads = { 0, 4, 0 };
    int[][] widths = new int[3][];
    byte[][] fontPngs = new byte[3][];
    for (int f = 0; f < 3; f++) {
      // Font 0 takes 15 extras (76 glyphs) and fonts 1 and 2 take 12 (73 glyphs), matching what
      // check allows.
      int count = f == 0 ? 76 : 73;
      widths[f] = new int[count];
      fontPngs[f] = fontStrip(glyphs.substring(0, count), fonts[f], colours[f], pads[f], widths[f]);
    }

    writeTexts();
    writeTables(widths);
    writeGfx(fontPngs);
    write("ama.png", blank(108, 40));
    write("logo.png", blank(128, 149));
    // Each .mmf file is only an 8-byte header.
    for (String name : new String[] { "s1", "s2", "s3", "s4", "s5", "scc", "sco", "err", "intro", "bc" })
      write(name + ".mmf", new byte[] { 'M', 'M', 'M', 'D', 0, 0, 0, 0 });
  }

  static void parse(List<String> lines) {
    StringBuilder current = null;
    boolean rules = false;
    // Lines starting with ";;" are skipped everywhere. Once "@rules" is met, every later line is
    // read as a rule, since the rules branch is tested before the '@' one. A record is stored only
    // when the next '@' line arrives, so the last text record must be followed by one, and the
    // file must start with an '@' line before any text.
    for (String line : lines) {
      if (line.startsWith(";;"))
        continue;
      if (rules) {
        // Rule words are split on runs of spaces: "sunrise N" and "level a b c d"; lines starting
        // with other words add nothing.
        String[] w = line.trim().split(" +");
        if (w[0].equals("sunrise"))
          sunrise = Integer.parseInt(w[1]);
        else if (w[0].equals("level"))
          elementLevels.add(new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]) });
      } else if (line.startsWith("@")) {
        if (current != null)
          records.add(current.toString());
        current = new StringBuilder();
        rules = line.equals("@rules");
        if (rules)
          current = null;
      } else {
        if (current.length() > 0)
          current.append("\r\n");
        current.append(line);
      }
    }
  }

  /** Every character of a text must be a glyph of the font it is drawn with. */
  static void check(String glyphs, String extras) {
    for (int i = 0; i < records.size(); i++) {
      String text = records.get(i);
      // short entries may be titles and labels (fonts 1 and 2): only the first 12 extras
      String allowed = i < LONG_TEXTS ? glyphs : glyphs.substring(0, 73);
      // Record 108 is the glyph list itself, so it is not checked.
      if (i == LONG_TEXTS + 60)
        continue;
      for (char c : text.toCharArray())
        if (allowed.indexOf(c) < 0 && " \r\n&#^".indexOf(c) < 0)
          throw new IllegalStateException("record " + i + ": '" + c + "' is no glyph");
    }
  }

  /** Glyphs packed left to right in rows of 250 pixels, 11 high, as GameCanvas.loadNext finds them. */
  static byte[] fontStrip(String glyphs, Font font, Color colour, int pad, int[] widths) throws IOException {
    // The 1 by 1 image only supplies FontMetrics for the widths.
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
    int[] offsets = new int[glyphs.length()];
    int offset = 0, row = 1;
    for (int j = 0; j < glyphs.length(); j++) {
      widths[j] = metrics.charWidth(glyphs.charAt(j)) + pad;
      // Offsets run along one line cut into 250-pixel rows, and a glyph that would cross the edge
      // starts the next row. With offset 245 and width 7, 245 > 250 - 7, so the glyph moves to
      // 250, which is x 0 of row 2.
      if (offset > row * 250 - widths[j]) {
        offset = row * 250;
        row++;
      }
      offsets[j] = offset;
      offset += widths[j];
    }
    BufferedImage strip = new BufferedImage(250, row * 11, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = strip.createGraphics();
    g.setFont(font);
    g.setColor(colour);
    for (int j = 0; j < glyphs.length(); j++) {
      // The linear offset gives x = offset % 250 and y = 11 pixels per row.
      int x = offsets[j] % 250, y = offsets[j] / 250 * 11;
      // The clip keeps each glyph inside its cell, and the baseline sits 8 pixels down.
      g.setClip(x, y, widths[j], 11);
      // font 1 is drawn 3 pixels left of the pen (drawOffset), so its glyph starts 3 pixels in
      g.drawString(String.valueOf(glyphs.charAt(j)), x + (pad == 0 ? 0 : 3), y + 8);
    }
    return png(strip);
  }

  static void writeTexts() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int32(out, MAGIC);
    int32(out, records.size());
    // After the magic and the record count, each record is a 2-byte length, low byte first,
    // followed by its ISO-8859-1 bytes.
    for (String text : records) {
      byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
      out.write(bytes.length & 0xFF);
      out.write(bytes.length >> 8);
      out.write(bytes);
    }
    byte[] all = out.toByteArray();
    long total = 0;
    for (long size : PART_SIZES)
      total += size;
    if (all.length > total)
      throw new IllegalStateException("text archive too long: " + all.length);
    int start = 0;
    for (int p = 0; p < PART_SIZES.length; p++) {
      byte[] part = new byte[(int)PART_SIZES[p]];
      // The archive is cut into PART_SIZES slices; parts past its end stay zero, so every part
      // file keeps its fixed size.
      if (start < all.length)
        System.arraycopy(all, start, part, 0, Math.min(part.length, all.length - start));
      start += part.length;
      write("txt.d_" + (p + 1), part);
    }
  }

  static void writeTables(int[][] widths) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int32(out, MAGIC);
    int32(out, 5);
    // 0 star points and 1 the lines joining them: a short random walk a sign
    int[][][] points = new int[12][][];
    int[][][] lines = new int[12][][];
    for (int s = 0; s < 12; s++) {
      // Seeding with s + 1 gives each sign the same shape on every run.
      Random random = new Random(s + 1);
      // Each sign gets 5 to 8 stars. x moves by -15 to 15 within 66 to 138, and y moves down by 4
      // to 13 within 2 to 52; line k - 1 joins star k - 1 to star k.
      int n = 5 + random.nextInt(4);
      points[s] = new int[2][n];
      lines[s] = new int[2][n - 1];
      int x = 80 + random.nextInt(20), y = 5 + random.nextInt(10);
      for (int k = 0; k < n; k++) {
        points[s][0][k] = x;
        points[s][1][k] = y;
        x = Math.max(66, Math.min(138, x + random.nextInt(31) - 15));
        y = Math.max(2, Math.min(52, y + 4 + random.nextInt(10)));
        if (k > 0) {
          lines[s][0][k - 1] = k - 1;
          lines[s][1][k - 1] = k;
        }
      }
    }
    record(out, points);
    record(out, lines);
    // 2 ascendants: row s, column k is when ascendant (s + k) mod 12 starts
    int[][] ascendants = new int[12][12];
    for (int s = 0; s < 12; s++)
      for (int k = 0; k < 12; k++)
        ascendants[s][k] = (sunrise + 20 * k) % 240;
    record(out, new int[][][] { ascendants });
    // 3 compatibility level of two signs, by their elements
    int[][] levels = new int[12][12];
    for (int a = 0; a < 12; a++)
      for (int b = 0; b < 12; b++)
        levels[a][b] = elementLevels.get(a % 4)[b % 4];
    record(out, new int[][][] { levels });
    // 4 glyph widths of fonts 0..2
    int[][] fontRows = new int[3][76];
    for (int f = 0; f < 3; f++)
      System.arraycopy(widths[f], 0, fontRows[f], 0, widths[f].length);
    record(out, new int[][][] { fontRows });
    write("nb.d", out.toByteArray());
  }

  /** 2 ignored bytes, frame count, row count, frame lengths, then each frame's rows. */
  static void record(ByteArrayOutputStream out, int[][][] frames) {
    // Each value takes one byte, so it must be 0 to 255. The row count comes from the first frame
    // and each frame's length from its first row, so all frames need the same row count and all
    // rows of a frame the same length.
    out.write(0);
    out.write(0);
    out.write(frames.length);
    out.write(frames[0].length);
    for (int[][] frame : frames)
      out.write(frame[0].length);
    for (int[][] frame : frames)
      for (int[] row : frame)
        for (int v : row)
          out.write(v);
  }

  static void writeGfx(byte[][] fontPngs) throws IOException {
    // Missing art: blank placeholders of a size that fits each use.
    int[][] sizes = { null, null, null, { 11, 11 }, { 91, 14 }, { 18, 14 }, { 18, 14 }, { 18, 14 }, { 18, 14 },
        { 1, 1 }, { 5, 7 }, { 7, 5 }, { 7, 5 }, { 128, 149 }, { 128, 149 }, { 23, 24 }, { 26, 26 } };
    byte[][] images = new byte[46][];
    for (int i = 0; i < 46; i++) {
      // Past the 17 listed sizes, ranges of indices share a size.
      int[] size = i < sizes.length ? sizes[i]
          : i <= 28 ? new int[] { 21, 21 } : i <= 34 ? new int[] { 40, 60 } : i == 35 ? new int[] { 6, 3 }
          : i <= 37 ? new int[] { 9, 9 } : i <= 41 ? new int[] { 21, 21 } : i <= 43 ? new int[] { 7, 7 } : new int[] { 13, 11 };
      // Indices 0 to 2 take the font strips, so their null sizes are never read.
      images[i] = i < 3 ? fontPngs[i] : blank(size[0], size[1]);
      if (images[i].length > 7500)
        throw new IllegalStateException("image " + i + " is over 7500 bytes");
    }
    // The bank stores one offset more than it has images, the last marking the end of image 45, as
    // in the bank UncalledClassesTest writes; the count goes first as 2 bytes, low byte first.
    int count = 47;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(count & 0xFF);
    out.write(count >> 8);
    int offset = 2 + 4 * count;
    for (int i = 0; i < count; i++) {
      int32(out, offset);
      if (i < images.length)
        offset += images[i].length;
    }
    for (byte[] image : images)
      out.write(image);
    write("gfx", out.toByteArray());
  }

  static byte[] blank(int w, int h) throws IOException {
    return png(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
  }

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static void int32(ByteArrayOutputStream out, int v) {
    // Writes low byte first, keeping 8 bits of each shift.
    for (int i = 0; i < 4; i++)
      out.write(v >> (8 * i) & 0xFF);
  }

  static void write(String name, byte[] data) throws IOException {
    // Creates the output directory if it is missing.
    new File(OUT).mkdirs();
    try (FileOutputStream out = new FileOutputStream(OUT + name)) {
      out.write(data);
    }
  }
}
