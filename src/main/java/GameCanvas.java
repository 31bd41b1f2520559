/*
 * Runs the whole program on one canvas. A thread started by the constructor repaints about every
 * 50 ms, and paint turns the key bits gathered by the key callbacks into newly pressed keys before
 * calling drawState. drawState is a state machine on gameState: it first loads texts, tables,
 * fonts and images a slice per frame while a progress bar grows, then shows the splash and drives
 * menus, popups, slide transitions and reveal animations. Screens are Tableau objects made by the
 * build methods and told apart by their kind number. The player data they show lives in static
 * fields, saved as one '$'-separated record, so the order in which fields are set before a screen
 * is built matters.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Counts passes of the run loop; every 50th pass also triggers a garbage collection.
   */
  public static long frameCounter;
  public static Random random = new Random();
  /**
   * Set when no record existed at start. It is stored as the second save field and makes state -2
   * open the first-run screen (kind 21) instead of the start screen (kind 22).
   */
  public static boolean saveMissing = false;
  /**
   * Number of images read from the graphics archive; loadNext sets it to 46, the count loadGfx
   * reads.
   */
  public static int imageCount = 0;
  public static Image[] images;
  public static Image logoImage;
  public static long textBase;
  /**
   * Numeric tables indexed [table][frame][row][column]. Frame 0 of each table holds its header, as
   * loadTables describes; tables[2] gives ascendant boundaries, tables[3] levels between two signs
   * and tables[4] font widths.
   */
  public static int[][][][] tables;
  /**
   * Short texts, one row per record, each split at '&' into its fields; the 48 long texts stay in
   * the archive and are read on demand by readText.
   */
  public static String[][] textTable;
  /**
   * The screen that state 0 handles and draws; popupMenu lies over it only while gameState is 11.
   */
  public static Tableau currentMenu = null;
  public static Tableau popupMenu = null;
  public static long lastFaceMillis;
  /**
   * Sign whose icon or description is built next; -1 means none.
   */
  public static byte selectedSign = -1;
  public static byte transitionStep = 0;
  public int fortuneIndex;
  public static String[] playerNames = null;
  public static String[] testEntries = null;
  /**
   * '#' marks an unused player slot, both here and in the save record.
   */
  public static String inputName = "#";
  public static String birthDate;
  public static String birthTime;
  public static byte birthSign = -1;
  public static byte ascendantSign = -1;
  /**
   * Player slot 0..2 chosen on the players list; its save fields are 2 + slot for the player and 5
   * + slot * 10 onward for its ten tests.
   */
  public static byte slot = -1;
  public static String testName = "#";
  public static String partnerDate;
  public static String partnerTime;
  public static String testNote = "";
  public static byte partnerSign = -1;
  public static byte partnerAscendant = -1;
  /**
   * Index 0..9 of the test entry within the current player's ten.
   */
  public static byte testSlot = -1;
  /**
   * Values of the test entry last applied by applyField; buildTestList and the saved test summary
   * (76) read them.
   */
  public static String savedName = "#";
  public static String savedPartnerDate;
  public static String savedPartnerTime;
  public static String savedNote = "";
  /**
   * Level from tables[3][1] for the player's birth sign against the partner's sign; it picks icon
   * 38 + level and the fortune text.
   */
  public static byte signLevel = -1;
  /**
   * The same level for the two ascendants, or -1 when the partner's time is unknown.
   */
  public static byte ascendantLevel = -1;
  /**
   * True while the fortune pages show a saved test, which changes where select and back lead from
   * screens 70 and 71.
   */
  public static boolean viewingSavedTest = false;
  /**
   * Decides where back leads from a sign description (73): the player summary (77) when true, the
   * sign list (72) when false.
   */
  public static boolean askPartner = true;
  /**
   * Main menu entry whose page is open, or -1; setMode flag 0x10 shrinks the screen toward this
   * entry's card.
   */
  public static int selectedPage = -1;
  /**
   * Positions of the five main menu entries, used for their cards, for the labels drawn into image
   * 14 and for the lines that pages grow from.
   */
  public static int[] cardX = { 78, 60, 80, 59, 70 };
  public static int[] cardY = { 30, 47, 85, 107, 123 };
  /**
   * rectTop is the area of full pages and rectBottom of lower screens; rectMiddle has equal top
   * and bottom, so screens that shrink to it or grow from it start as a line.
   */
  public static final ClipRect rectBottom = new ClipRect(18, 124, 110, 135);
  public static final ClipRect rectTop = new ClipRect(18, 16, 110, 135);
  public static final ClipRect rectMiddle = new ClipRect(18, 76, 110, 76);
  public static final ClipRect screenRect = new ClipRect(0, 0, 128, 149);
  /**
   * Symmetric table that numbers each unordered pair of the four levels 0..3 from 0 to 9; only rows
   * and columns 0..3 exist.
   */
  public static byte[][] pairTable = { { 0, 1, 2, 3 }, { 1, 4, 5, 6 }, { 2, 5, 7, 8 }, { 3, 6, 8, 9 } };
  /**
   * Split days per sign: a date after cuspDays[s] in month s + 4 (wrapping past 12) belongs to
   * sign s + 1, as findDateSign works out.
   */
  public static byte[] cuspDays = { 19, 20, 21, 22, 22, 22, 22, 21, 21, 19, 18, 20 };
  /**
   * Pixels each glyph of a font overlaps the next, taken off the advance; drawOffset moves every
   * glyph of a font left by a fixed amount.
   */
  public static byte[] charPad = { 0, 4, 0 };
  public static byte[] drawOffset = { 0, 3, 0 };
  public static ResourceStream dataArchive = null;
  public static int dataSize = 0;
  public static long[] dataOffsets;
  public static int gfxCount;
  public static int[] gfxOffsets;
  public static int[] gfxSizes;
  /**
   * Sound requested for the next frame; drawState plays it once and resets it to -1, so a later
   * request in the same frame replaces an earlier one.
   */
  public static int soundIndex = -1;
  public static boolean soundOn = false;
  public static AudioClip sound;
  /**
   * Rectangles that a moving screen, popup or beam is interpolated between; callers set them
   * before entering states 10 and 11 and the beam animations set their own.
   */
  public static ClipRect startRect;
  public static ClipRect endRect;
  /**
   * Screen to build when the transition of state 10 ends; -199 means none and falls to the default
   * case, which returns to state 0.
   */
  public static int nextAction = -199;
  /**
   * Time the current transition or animation began; elapsed times in states 10, 11 and 12 are
   * measured from it.
   */
  public static long stateStart = 0L;
  /**
   * Percent of the way covered at each of ten easing steps, slow at both ends and fast in the
   * middle.
   */
  public static int[] easeTable = { 1, 3, 7, 13, 27, 50, 78, 92, 98, 100 };
  public static int easeSteps = 10;
  public static long hideTime = 0L;
  public static long pausedMillis = 0L;
  public static long splashStart = 0L;
  /**
   * Progress through loadNext's steps and through the short texts of step 2; both persist between
   * frames.
   */
  public int loadStep = 0;
  public int textIndex = 0;
  public int readValue;
  public int textPerBlock;
  public InputStream gfxStream = null;
  public int gfxIndex = 0;
  /**
   * Per font: glyph count, glyph widths and each glyph's offset in the font image, where every 250
   * pixels of offset start a new 11-pixel row.
   */
  private static int[] fontCounts = { 0, 0, 0, 0 };
  private static byte[][] fontWidths = { null, null, null, null };
  private static short[][] fontOffsets = { null, null, null, null };
  /**
   * Cached fields of the save record: index 0 the sound flag, 1 the first-run flag, 2..10 three
   * players with name, date and time, 11..130 thirty tests, ten per player, with name, date, time
   * and note.
   */
  private static String[] saveFields = new String[131];
  private static boolean saveLoaded = false;
  /**
   * Key result held over a frame: while replayKey is set, states 0 and 11 use pendingKey instead
   * of reading the keys.
   */
  public int pendingKey;
  public static boolean replayKey = false;
  public static String loadingText = "PLEASE WAIT";
  /**
   * Row offset of the splash strip, stepping 0, 2, 4, 6, 8.
   */
  public int swayStep = 0;
  public long lastSwayFrame = 0L;
  public boolean splashPending = false;
  public static long frameStart;
  /**
   * Key bit masks from mapKey: keysHeld is the last key pressed, keysDown its value at the
   * previous paint, keysPressed the bits newly down in this paint, keysReleased releases seen
   * before a paint could latch the key.
   */
  public static int keysDown = 0;
  public static int keysPressed = 0;
  public static int keysHeld = 0;
  private static int keysReleased = 0;
  /**
   * Drives drawState: negative values are loading and splash steps, 0 handles the current menu, 1
   * loads data, 10 slides screens, 11 shows a popup, 12 plays a reveal animation and 255 ends the
   * run loop.
   */
  public static int gameState = 255;
  public static boolean paused = false;
  public int progress = 0;
  public Graphics graphics = null;

  /**
   * The result keeps the sign of nextInt, so it lies between -(bound - 1) and bound - 1;
   * randomInt(20) can give -7. A bound of 0 gives 0 instead of dividing by zero.
   */
  public static final int randomInt(int bound) {
    if (bound == 0)
      return 0;
    return random.nextInt() % bound;
  }

  /**
   * Builds an information screen: a disabled text card filling the area, then for some kinds one
   * disabled icon card. Kinds 76 and 77 ignore the text argument and compose it from the saved
   * test fields and the player fields, with '^' and '#' prefixes and \r\n breaks passed on to
   * FormItem. Icons 17 + sign are used for signs and 38 + level for levels.
   */
  public final Tableau buildMenu(String title, String text, ClipRect area, int font, int kind, char style) {
    int[] icons = { -1, -1, -1, -1 };
    if (area == null) {
      // With no area the new screen takes the current menu's area, so currentMenu must not be null
      // then.
      area = new ClipRect(currentMenu.area);
    }
    Tableau menu = new Tableau(area, kind, title, style);
    if (kind == 76) {
      text = new StringBuffer().append(textTable[15][0]).append("\r\n").append("^   ").append(savedName).append("\r\n").append("\r\n").append("#").append(textTable[22][0]).append("\r\n").append("^   ").append(textTable[57][signLevel]).append("\r\n").append("   ").append(ascendantLevel < 0 ? " " : textTable[57][ascendantLevel]).append("\r\n").append("\r\n")
        .append(textTable[16][0]).append("\r\n").append("^   ").append(textTable[56][partnerSign]).append("\r\n").append(textTable[17][0]).append("\r\n").append("^   ").append(partnerAscendant < 0 ? " n /a" : textTable[56][partnerAscendant]).append("\r\n").append("\r\n")
        .append("#").append(textTable[29][0]).append("\r\n").append("^   ").append(savedNote.length() == 0 ? " n /a" : savedNote).append("\r\n").append("\r\n").append(textTable[18][0]).append("\r\n").append("^   ").append(savedPartnerDate).append("\r\n")
        .append(textTable[19][0]).append("\r\n").append("^   ").append(savedPartnerTime.compareTo("") == 0 ? " n /a" : savedPartnerTime).append("\r\n").toString();
    } else if (kind == 77) {
      text = new StringBuffer().append(textTable[15][0]).append("\r\n").append("^   ").append(inputName).append("\r\n").append("\r\n").append(textTable[16][0]).append("\r\n").append("^   ").append(textTable[56][birthSign]).append("\r\n").append(textTable[17][0]).append("\r\n").append("^   ").append(textTable[56][ascendantSign]).append("\r\n")
        .append("\r\n").append(textTable[18][0]).append("\r\n").append("^   ").append(birthDate).append("\r\n").append(textTable[19][0]).append("\r\n").append("^   ").append(birthTime).toString();
    }
    // Card rectangles are relative to their screen, hence the move to 0, 0.
    ClipRect itemRect = new ClipRect(area);
    itemRect.moveTo(0, 0);
    FormItem item = new FormItem(menu, itemRect, text, icons, '\004', 0, font);
    item.enabled = false;
    menu.addCard(item);
    icons[0] = 15;
    // Kind 73 shows the selected sign's icon, 70 and 71 the level icon, 76 the level icon and 33
    // pixels lower the partner's sign icon, 77 the birth sign icon; other kinds get no icon card.
    if (kind == 73) {
      icons[1] = (17 + selectedSign);
      ClipRect iconRect = new ClipRect(0, 9, 23, 33);
      item = new FormItem(menu, iconRect, "", icons, '\007', 0, font);
      item.enabled = false;
      menu.addCard(item);
    } else if ((kind != 71) && (kind != 70)) {
      if (kind == 76) {
        icons[1] = (38 + signLevel);
        ClipRect iconRect = new ClipRect(60, 42, 83, 66);
        FormItem levelItem = new FormItem(menu, iconRect, "", icons, '\007', 0, font);
        levelItem.enabled = false;
        menu.addCard(levelItem);
        icons[1] = (17 + partnerSign);
        iconRect.offset(0, 33);
        item = new FormItem(menu, iconRect, "", icons, '\007', 0, font);
        item.enabled = false;
        menu.addCard(item);
      } else if (kind == 77) {
        ClipRect iconRect = new ClipRect(60, 31, 83, 55);
        icons[1] = (17 + birthSign);
        item = new FormItem(menu, iconRect, "", icons, '\007', 0, font);
        item.enabled = false;
        menu.addCard(item);
      }
    } else {
      icons[1] = (38 + signLevel);
      ClipRect iconRect = new ClipRect(0, 9, 23, 33);
      item = new FormItem(menu, iconRect, "", icons, '\007', 0, font);
      item.enabled = false;
      menu.addCard(item);
    }
    return menu;
  }

  /**
   * Builds a popup and switches to state 11. The current screen is drawn once, with all its parts
   * marked for redraw, into a 128 by 149 background image that the popup is drawn over; the cards'
   * cached images are dropped first. The area is the popup's first area, and since state 11
   * animates it from startRect to endRect, callers set those two before calling. The text card
   * starts one pixel high.
   */
  public final Tableau buildBackedMenu(String title, String text, ClipRect area, int font, int kind, char style, Graphics g) {
    for (int i = 0; i < currentMenu.cardCount; i++) {
      currentMenu.cards[i].images = null;
    }
    Tableau menu = new Tableau(area, kind, title, style);
    menu.background = Image.createImage(128, 149);

    gameState = 11;
    currentMenu.redrawFlags |= 31;
    currentMenu.draw(menu.background.getGraphics());

    ClipRect itemRect = new ClipRect(0, 0, area.getWidth(), 1);
    FormItem item = new FormItem(menu, itemRect, text, null, '\004', 0, font);
    item.enabled = false;
    menu.addCard(item);

    stateStart = System.currentTimeMillis();
    soundIndex = 6;

    return menu;
  }

  /**
   * Builds an input screen with one editable card of type 5. Mode bits set the indent and length
   * limit, tested in this order: 0x20 gives indent 30 and 5 characters, else 0x4 gives 15 and 10,
   * else 0x8 gives 5 and 15, otherwise no indent and 10. The time mode '(' (0x28) has both 0x20
   * and 0x8 and gets 30 and 5; the date mode 4 allows 10 characters, the length of DD/MM/YYYY.
   */
  public final Tableau buildTextCard(String title, String text, ClipRect area, int kind, char mode, int font) {
    if (area == null) {
      area = new ClipRect(currentMenu.area);
    }
    ClipRect itemRect = new ClipRect(0, 0, area.getWidth(), 11);
    int maxLength = 10;
    Tableau menu = new Tableau(area, kind, title, 'd');
    if ((mode & 0x20) != 0) {
      itemRect.offset(30, 0);
      maxLength = 5;
    } else if ((mode & 0x4) != 0) {
      itemRect.offset(15, 0);
    } else if ((mode & 0x8) != 0) {
      itemRect.offset(5, 0);
      maxLength = 15;
    }
    FormItem item = new FormItem(menu, itemRect, text, null, '\005', 0, font);
    item.maxLength = maxLength;
    item.inputMode = mode;
    menu.addCard(item);
    return menu;
  }

  /**
   * Builds a list screen with one card per entry. Item type 6 puts entries at the fixed main menu
   * positions cardX and cardY, so count must not exceed 5. Item type 9 stacks them in the
   * rectangle picked by kind, each moved down by the rectangle's height plus the kind's gap.
   */
  public final Tableau buildList(String title, String[] entries, int count, ClipRect area, int kind, int itemType, int font) {
    if (area == null) {
      area = new ClipRect(currentMenu.area);
    }
    FormItem item = null;
    int[] icons = { -1, -1, -1, -1 };

    Tableau menu;
    if (kind == -10) {
      menu = new Tableau(area, kind, title, 'e');
    } else {
      menu = new Tableau(area, kind, title, 'd');
    }
    int gap = 0;
    ClipRect itemRect;
    switch (kind) {
    case 13:
      gap = 6;
      itemRect = new ClipRect(5, 15, 87, 26);
      break;
    case 14:
      itemRect = new ClipRect(5, 5, 85, 16);
      break;
    case 48:
    case 50:
      gap = 5;
      itemRect = new ClipRect(5, 0, 85, 11);
      break;
    case 72:
      itemRect = new ClipRect(5, 0, 85, 11);
      break;
    case 74:
    case 75:
      menu.update();
      itemRect = new ClipRect(0, 0, 85, 22);
      break;
    default:
      itemRect = new ClipRect(5, 0, 85, 11);
      break;
    }

    for (int j = 0; j < count; j++) {
      if (itemType == 6) {
        itemRect = new ClipRect(cardX[j], cardY[j], cardX[j] + 128, cardY[j] + 14);
        item = new FormItem(menu, itemRect, entries[j], null, '\006', 1, 4);
      } else if (itemType == 9) {
        if ((kind != 74) && (kind != 75)) {
          if (kind == 50) {
            item = new FormItem(menu, itemRect, entries[j], icons, '\t', 1, 1);
          } else {
            item = new FormItem(menu, itemRect, entries[j], icons, '\t', 1, 4);
          }
        } else {
          // the first character of a saved test's entry is its level icon
          byte sign = (byte)Integer.valueOf(entries[j].substring(0, 1)).intValue();
          // A digit of 8 or 9 gives no level icon; buildTestList writes 9 for empty entries. The
          // 11 spaces put before the name are what screens 74 and 75 strip with substring(11).
          icons[3] = (sign < 8 ? 38 + sign : -1);
          item = new FormItem(menu, itemRect, new StringBuffer().append("           ").append(entries[j].substring(1)).toString(), icons, '\t', 1, 4);
        }
        itemRect.offset(0, itemRect.getHeight() + gap);
      }
      menu.addCard(item);
    }

    return menu;
  }

  /**
   * Stops and drops the current clip; if stop throws, the failure is ignored and the reference
   * stays.
   */
  public static final void stopSound() {
    try {
      if (sound != null) {
        sound.stop();
        sound = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Plays sound index from ResourcePaths.RESOURCE_PATHS when sound is on, stopping the previous
   * clip first so only one is referenced. A failure to create or play the clip is printed and
   * otherwise ignored.
   */
  public static final void playSound(int index) {
    if (soundOn && index >= 0) {
      stopSound();
      try {
        sound = new AudioClip(1, ResourcePaths.RESOURCE_PATHS[index]);
        sound.play(1, 5);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs one loading step per call from state 1, once per frame, and advances loadStep when the
   * step is done. Step 1 opens the text archive from five resource parts, checks its magic number
   * and records where each of the 48 long texts starts; step 2 parses the short texts, returning
   * after each block; step 3 sets default dates and reads or creates the save; step 4 loads the
   * tables; step 5 builds the font metrics and moves to state -1 for the images.
   */
  public final void loadNext() {
    if (loadStep == 0) {
      currentMenu = null;
      playerNames = new String[3];
      advanceProgress(1);
      loadStep += 1;
    } else if (loadStep == 1) {
      imageCount = 46;
      try {
        String[] parts = { "/txt.d_1", "/txt.d_2", "/txt.d_3", "/txt.d_4", "/txt.d_5" };
        long[] partSizes = { 6793L, 6793L, 6793L, 6793L, 6795L };

        dataArchive = new ResourceStream(parts, partSizes);

        // Header values are four bytes, least significant first.
        int magic = dataArchive.readByte() & 0xFF;
        magic += ((dataArchive.readByte() & 0xFF) << 8);
        magic += ((dataArchive.readByte() & 0xFF) << 16);
        magic += ((dataArchive.readByte() & 0xFF) << 24);
        long position = 4L;

        // A wrong magic number leaves loadStep at 1 and sets state 255, which ends the run loop.
        if (magic != -1377724576) {
          gameState = 255;
          return;
        }
        // dataSize counts every record: the first 48 are long texts, the rest short texts.
        dataSize = (dataArchive.readByte() & 0xFF);
        dataSize += ((dataArchive.readByte() & 0xFF) << 8);
        dataSize += ((dataArchive.readByte() & 0xFF) << 16);
        dataSize += ((dataArchive.readByte() & 0xFF) << 24);

        position += 4L;
        advanceProgress(1);

        // remember where each of the long texts starts and skip over it
        dataOffsets = new long[48];
        for (int j = 0; j < 48; j++) {
          dataOffsets[j] = position;

          // Each long text is a two-byte little-endian length followed by that many bytes, and
          // position adds both. For example lengths 300 and 120 give offsets 8, 310 and 432.
          this.readValue = (dataArchive.readByte() & 0xFF);
          this.readValue += ((dataArchive.readByte() & 0xFF) << 8);

          // A short skip sets state 255, but the loop still records the remaining offsets.
          if (dataArchive.skip(this.readValue) != this.readValue)
            gameState = 255;
          position += (long)(this.readValue + 2);
        }
        textTable = new String[dataSize - 48][];
        // One progress tick per fifteenth of the short texts; step 2 returns after each such
        // block.
        this.textPerBlock = ((dataSize - 48) / 15);

        advanceProgress(3);
      } catch (Exception e) {
      }
      // Errors are swallowed here and the step still advances.
      loadStep += 1;
    } else if (loadStep == 2) {
      try {
        String[] fields = new String[12];
        advanceProgress(1);

        // textIndex persists, so a call that returned early resumes with the next text.
        while (this.textIndex < dataSize - 48) {
          this.readValue = (dataArchive.readByte() & 0xFF);
          this.readValue += ((dataArchive.readByte() & 0xFF) << 8);

          byte[] bytes = new byte[this.readValue];
          dataArchive.readBytes(bytes);

          String str = new String(bytes);
          int j = 0;
          int k = 0;
          int m = 0;
          // Splits at every '&': "a&b&" gives three fields, the last empty. At most 12 fields fit
          // in the buffer.
          while (j != -1) {
            j = str.indexOf('&', k);
            if (j == -1) {
              fields[(m++)] = new String(str.substring(k, str.length()));
            } else {
              fields[(m++)] = new String(str.substring(k, j));
              k = j + 1;
            }
          }
          textTable[this.textIndex] = new String[m];
          int n = 0;
          while (n < m) {
            textTable[this.textIndex][n] = new String(fields[n]);
            n++;
          }
          // Returning spreads parsing over frames; textIndex is advanced first so the text just
          // stored is not read again. With 20 texts per block the returns come after texts 20, 40
          // and so on.
          if ((this.textIndex != 0) && (this.textIndex % this.textPerBlock == 0)) {
            advanceProgress(1);
            this.textIndex += 1;
            return;
          }
          this.textIndex += 1;
        }
        System.gc();
      } catch (Exception e) {
      }
      loadStep += 1;
    } else if (loadStep == 3) {
      // Texts 0 and 1 are the default date and time that entry cards start from.
      birthDate = textTable[0][0];
      birthTime = textTable[1][0];
      partnerDate = textTable[0][0];
      partnerTime = textTable[1][0];
      advanceProgress(1);
      // An existing record is read and its sound and first-run flags applied; otherwise
      // saveMissing is set before writeSave, so the new record stores the first-run flag and '#'
      // for every player and test.
      if (hasSave())
        loadSave(1);
      else {
        saveMissing = true;
        writeSave();
      }
      advanceProgress(1);

      images = new Image[imageCount];
      loadStep += 1;
    } else if (loadStep == 4) {
      loadTables();
      loadStep += 1;
    } else if (loadStep == 5) {
      try {
        logoImage = Image.createImage("/logo.png");
      } catch (IOException e) {
      }
      for (int i = 0; i < 3; i++) {
        // Font 0 has 76 glyphs and fonts 1 and 2 have 73. Their widths come from tables[4],
        // which is released afterwards.
        fontCounts[i] = (i == 0 ? 76 : 73);
        fontWidths[i] = new byte[fontCounts[i]];
        fontOffsets[i] = new short[fontCounts[i]];
        for (int j = 0; j < fontCounts[i]; j++)
          fontWidths[i][j] = (byte)tables[4][1][i][j];
        // glyphs are packed in rows of 250 pixels
        short offset = 0;
        short row = 1;
        for (int j = 0; j < fontWidths[i].length; j++) {
          // A glyph that would cross the end of its row starts the next row instead. With offset
          // 245 and width 8, 245 > 242, so the glyph is placed at 250 and row becomes 2; drawChar
          // later turns 250 back into x 0 on the second 11-pixel row.
          if (offset > row * 250 - fontWidths[i][j]) {
            offset = (short)(row * 250);
            row++;
          }
          fontOffsets[i][j] = offset;
          offset += fontWidths[i][j];
        }
      }
      tables[4] = null;
      advanceProgress(1);
      gameState = -1;
      stateStart = System.currentTimeMillis();
    }
  }

  /**
   * Reads the graphics archive in slices from state -1, about ten images per call. The first call
   * reads a two-byte count and four-byte offsets and keeps the differences between neighbouring
   * offsets as sizes. Each image is read into a 7500-byte buffer, so none may be larger. After
   * image 45 the stream is closed, image 14 gets the main menu labels drawn on it and state -2
   * follows.
   */
  public final void loadGfx() {
    try {
      advanceProgress(1);
      if (gfxStream == null) {
        gfxStream = "".getClass().getResourceAsStream("/gfx");

        gfxCount = (gfxStream.read() & 0xFF);
        gfxCount += ((gfxStream.read() & 0xFF) << 8);

        gfxOffsets = new int[gfxCount];
        gfxSizes = new int[gfxCount];

        for (int i = 0; i < gfxCount; i++) {
          gfxOffsets[i] = (gfxStream.read() & 0xFF);
          gfxOffsets[i] += ((gfxStream.read() & 0xFF) << 8);
          gfxOffsets[i] += ((gfxStream.read() & 0xFF) << 16);
          gfxOffsets[i] += ((gfxStream.read() & 0xFF) << 24);
          if (i != 0)
            gfxSizes[(i - 1)] = (gfxOffsets[i] - gfxOffsets[(i - 1)]);
        }
        advanceProgress(1);
      }
      byte[] buffer = new byte[7500];
      while (this.gfxIndex < 46) {
        // Images are read back to back from the current stream position; the offsets serve only to
        // size them.
        new DataInputStream(this.gfxStream).readFully(buffer, 0, gfxSizes[this.gfxIndex]);

        images[this.gfxIndex] = Image.createImage(buffer, 0, gfxSizes[this.gfxIndex]);

        advanceProgress(1);

        // Calls load images 0..9, 10..19, 20..29, 30..39 and 40..45; the increment after the loop
        // moves past the image just read, so after the fifth call gfxIndex is 47.
        if ((this.gfxIndex % 10 == 9) || (this.gfxIndex == 46))
          break;
        this.gfxIndex += 1;
      }

      this.gfxIndex += 1;

      if (this.gfxIndex > 46) {
        this.gfxStream.close();
        this.gfxStream = null;

        gameState = -2;
        stateStart = System.currentTimeMillis();
        // Text can be drawn only into a mutable image, so image 14 is copied into a new 128 by 149
        // one; the labels sit 20 pixels right of each card position.
        Image source = images[14];
        images[14] = Image.createImage(128, 149);
        Graphics target = images[14].getGraphics();
        target.drawImage(source, 0, 0, 20);
        for (int j = 0; j != 5; j++) {
          drawText(textTable[53][j], cardX[j] + 20, cardY[j] + 1, target, 1);
        }
        advanceProgress(3);
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Moves each edge of from toward to by easeTable[i] percent, where i = easeSteps * percent /
   * 100. Percent 55 gives i 5 and 50 %, so a left edge going from 18 to 118 lands on 68. From 100
   * on, to itself is returned, not a copy; percent must not be negative, since it indexes the
   * table.
   */
  public final ClipRect interpolate(ClipRect from, ClipRect to, int percent) {
    ClipRect result = new ClipRect(0, 0, 0, 0);

    if (percent >= 100) {
      return to;
    }
    int i = easeSteps * percent / 100;

    result.left = (from.left + (to.left - from.left) * easeTable[i] / 100);
    result.top = (from.top + (to.top - from.top) * easeTable[i] / 100);
    result.right = (from.right + (to.right - from.right) * easeTable[i] / 100);
    result.bottom = (from.bottom + (to.bottom - from.bottom) * easeTable[i] / 100);

    return result;
  }

  /**
   * Long-text offsets are relative to textBase. The archive is rewound or advanced to that point
   * before skipping to the entry. A short skip or a read error ends the program, and the method
   * then returns null.
   */
  public final String readText(int index) {
    String str = null;
    try {
      if (dataArchive.position > textBase) {
        dataArchive.rewind();
        dataArchive.skip(textBase);
      } else if (dataArchive.position < textBase) {
        dataArchive.skip(textBase - dataArchive.position);
      }
    } catch (Exception e) {
    }
    try {
      if (dataArchive.skip(dataOffsets[index]) != dataOffsets[index]) {
        gameState = 255;
      }
      // The two-byte length is little-endian, as when the offsets were recorded.
      int length = (dataArchive.readByte() & 0xFF) + ((dataArchive.readByte() & 0xFF) << 8);

      byte[] bytes = new byte[length];
      dataArchive.readBytes(bytes);
      str = new String(bytes);
    } catch (Exception e) {
      gameState = 255;
    }
    return str;
  }

  /**
   * Reads the tables file into tables. After a magic check and a four-byte count, each table has
   * two skipped bytes, a frame count, a row count and one width per frame, then each frame's rows
   * of byte values. tables[j][0][0] keeps {frames, rows} and tables[j][0][1][m] the width of frame
   * m + 1. Each row must hold at most 100 values, the size of the read buffer.
   */
  public static final void loadTables() {
    try {
      String path = new String("/nb.d");

      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
      int magic = in.read() & 0xFF;
      magic += ((in.read() & 0xFF) << 8);
      magic += ((in.read() & 0xFF) << 16);
      magic += ((in.read() & 0xFF) << 24);

      if (magic != -1377724576) {
        gameState = 255;
      } else {
        int count = in.read() & 0xFF;
        count += ((in.read() & 0xFF) << 8);
        count += ((in.read() & 0xFF) << 16);
        count += ((in.read() & 0xFF) << 24);

        tables = new int[count][][][];
        for (int j = 0; j < count; j++) {
          in.read();
          in.read();
          int frames = in.read() & 0xFF;

          tables[j] = new int[frames + 1][][];
          tables[j][0] = new int[2][frames + 1];

          tables[j][0][0][0] = frames;
          tables[j][0][0][1] = (in.read() & 0xFF);

          for (int m = 0; m < frames; m++)
            tables[j][0][1][m] = (in.read() & 0xFF);
          byte[] buffer = new byte[100];

          for (int m = 1; m <= frames; m++) {
            tables[j][m] = new int[tables[j][0][0][1]][tables[j][0][1][(m - 1)]];
            for (int n = 0; n < tables[j][0][0][1]; n++) {
              in.readFully(buffer, 0, tables[j][0][1][(m - 1)]);
              for (int k = 0; k < tables[j][0][1][(m - 1)]; k++)
                tables[j][m][n][k] = (buffer[k] & 0xFF);
            }
          }
        }
      }
      in.close();
    } catch (Exception e) {
    }
    // Frames 1..12 of table 0 are adjusted after loading: row 0 becomes five sixths plus 2 and row
    // 1 gains 10, so 60 and 30 become 52 and 40.
    for (int j = 1; j < 13; j++)
      for (int k = 0; k < tables[0][0][1][(j - 1)]; k++) {
        tables[0][j][0][k] = (tables[0][j][0][k] * 5 / 6 + 2);

        tables[0][j][1][k] += 10;
      }
  }

  /**
   * Maps a character to its glyph index: 'a'..'z' to 0..25, 'A'..'Z' to 26..51, '1'..'9' to
   * 52..60, and any other character to 61 plus its place in textTable[60][0]. 'C' gives 28 and '9'
   * gives 60; '0' is outside the digit range and must appear in that text to be drawn. -1 means no
   * glyph.
   */
  private static int charIndex(char c) {
    if (c >= '1' && c <= '9') {
      return c - 49 + 52;
    }
    if (c >= 'A' && c <= 'Z') {
      return c - 65 + 26;
    }
    if (c >= 'a' && c <= 'z') {
      return c - 97;
    }
    for (int i = 0; i < textTable[60][0].length(); i++) {
      if (textTable[60][0].charAt(i) == c) {
        return 61 + i;
      }
    }
    return -1;
  }

  /**
   * Adds each glyph's width less the font's overlap charPad; a space counts 2 pixels and a
   * character without a glyph adds nothing. textTable must be loaded, since charIndex reads from
   * it.
   */
  public static final int textWidth(String text, int font) {
    int width = 0;
    int length = text.length();
    for (int k = 0; k < length; k++) {
      char c = text.charAt(k);
      if (c == ' ') {
        width += 2;
      } else {
        int index = charIndex(c);
        if (index != -1) {
          width += fontWidths[font][index] - charPad[font];
        }
      }
    }
    return width;
  }

  /**
   * Draws one glyph by clipping to its cell and drawing the whole font image shifted so the cell
   * lands at x, y. The offset splits into a row of 250 pixels and an x within it, rows being 11
   * pixels high: offset 260 is row 1, x 10, so the image is drawn at x - 10, y - 11. The clip
   * stays on the cell afterward. A missing glyph becomes a 5-pixel green block.
   */
  private static int drawChar(char c, int x, int y, Graphics g, int font) {
    int index = charIndex(c);
    if (index < 0) {
      g.setColor(65280);
      g.fillRect(x, y, 5, 10);
      return 5;
    }
    int row = 0;
    int offset = fontOffsets[font][index];
    while (offset >= 250) {
      offset -= 250;
      row++;
    }
    int rowY = row * 11;
    g.setClip(x, y, fontWidths[font][index], 11);
    g.drawImage(images[font], x - offset, y - rowY, 20);
    return fontWidths[font][index] - charPad[font];
  }

  /**
   * Draws left to right from x, moving each glyph left by drawOffset[font]; images[font] holds the
   * glyphs, so the font number is also an image index.
   */
  public static final void drawText(String text, int x, int y, Graphics g, int font) {
    int advance = 0;
    int length = text.length();
    for (int k = 0; k < length; k++) {
      char c = text.charAt(k);
      if (c == ' ')
        advance += 2;
      else
        advance += drawChar(c, x + advance - drawOffset[font], y, g, font);
    }
  }

  /**
   * Finds the ascendant from a sign, an "HH:MM" time and a "DD/MM/YYYY" date. The time becomes a
   * count of ten-minute steps, which is looked up among twelve intervals from the sign's row of
   * tables[2][1]; the result is (step + sign) % 12 for the interval holding it, or -1 if none
   * does.
   */
  public final byte findAscendant(byte sign, String time, String date) {
    short hour = (short)Integer.valueOf(time.substring(0, 2)).intValue();
    byte day = (byte)Integer.valueOf(date.substring(0, 2)).intValue();
    byte month = (byte)Integer.valueOf(date.substring(3, 5)).intValue();

    // summer time correction
    if (Integer.valueOf(date.substring(6, 10)).intValue() >= 1976 && (month > 3) && (month < 10) && --hour < 0) {
      hour += 24;
      if (sign > 0 && day == cuspDays[(sign - 1)] + 1 && month == sign + 3) {
        sign--;
      }
    }
    // For example 14:37 gives 14 * 10 + 3 = 143.
    short value = (short)(hour * 10 + Integer.valueOf(time.substring(3, 5)).intValue() / 10);

    short end = (short)tables[2][1][sign][0];
    for (byte step = 0; step < 12; step++) {
      short start = end;

      end = (short)(step != 11 ? tables[2][1][sign][(step + 1)] : tables[2][1][sign][0]);

      // Boundaries come from tables[2][1][sign]. An interval whose start is above its end
      // crosses midnight.
      if (start < end) {
        // Boundaries 40 and 60 hold values 40..59; at step 3 with sign 10 the result is (3 + 10) %
        // 12 = 1. Boundaries 230 and 10 hold 230..239 and 0..9.
        if ((value >= start) && (value < end))
          return (byte)((step + sign) % 12);
      } else if ((value >= start) || (value < end)) {
        return (byte)((step + sign) % 12);
      }
    }
    return -1;
  }

  /**
   * Turns a "DD/MM/YYYY" date into a sign 0..11: month minus 4, wrapped into 0..11, plus one when
   * the day is past cuspDays for that sign. 25/03 gives 11, and 25 > 20 moves it to 12, which
   * wraps to 0; 10/04 gives 0 directly.
   */
  public final byte findDateSign(String date) {
    byte day = (byte)Integer.valueOf(date.substring(0, 2)).intValue();
    byte sign = (byte)(Integer.valueOf(date.substring(3, 5)).intValue() - 4);
    if (sign < 0)
      sign = (byte)(sign + 12);
    if (day > cuspDays[sign])
      sign = (byte)(sign + 1);
    if (sign == 12) {
      sign = 0;
    }
    return sign;
  }

  /**
   * Builds the record text, each field followed by '$' and one more '$' at the end. A full build
   * writes the two flags, then the current player name, date and time three times and the current
   * test name, partner date, time and note thirty times, 131 fields in all. A partial build copies
   * one field group's current values into saveFields and writes all of saveFields, so other groups
   * keep their cached values; field -1 writes the cache unchanged.
   */
  private static String buildSave(boolean full, int field) {
    StringBuffer buffer = new StringBuffer("");
    if (full) {
      if (soundOn)
        buffer.append("1");
      else {
        buffer.append("0");
      }
      buffer.append("$");

      if (saveMissing)
        buffer.append("1");
      else {
        buffer.append("0");
      }
      buffer.append("$");

      for (int i = 0; i < 3; i++) {
        buffer.append(inputName);
        buffer.append("$");
        buffer.append(birthDate);
        buffer.append("$");
        buffer.append(birthTime);
        buffer.append("$");
      }

      for (int i = 0; i < 30; i++) {
        buffer.append(testName);
        buffer.append("$");
        buffer.append(partnerDate);
        buffer.append("$");
        buffer.append(partnerTime);
        buffer.append("$");
        buffer.append(testNote);
        buffer.append("$");
      }
    } else {
      if (field > -1) {
        if (field == 1) {
          if (soundOn)
            saveFields[0] = "1";
          else {
            saveFields[0] = "0";
          }
          if (saveMissing)
            saveFields[1] = "1";
          else
            saveFields[1] = "0";
        } else if ((field > 1) && (field <= 4)) {
          // Fields 2..4 are players 0..2, three indices each from 2; field 3 uses 5..7.
          saveFields[(3 * (field - 2) + 2)] = inputName;
          saveFields[(3 * (field - 2) + 3)] = birthDate;
          saveFields[(3 * (field - 2) + 4)] = birthTime;
        } else if (field > 4) {
          // Fields 5..34 are the thirty tests, four indices each from 11; field 34 (slot 2, test
          // 9) uses 127..130, the last four.
          saveFields[(4 * (field - 5) + 11)] = testName;
          saveFields[(4 * (field - 5) + 12)] = partnerDate;
          saveFields[(4 * (field - 5) + 13)] = partnerTime;
          saveFields[(4 * (field - 5) + 14)] = testNote;
        }
      }
      for (int i = 0; i < saveFields.length; i++) {
        buffer.append(saveFields[i]);
        buffer.append("$");
      }
    }
    buffer.append("$");
    return buffer.toString();
  }

  /**
   * Splits the record at '$' (character 36) into the 131 cached fields. Each field must be
   * followed by '$', as buildSave writes it, or indexOf returns -1 and substring fails.
   */
  private static void parseSave(String data) {
    int end = data.indexOf(36, 0);
    saveFields[0] = new String(data.substring(0, end));
    for (int k = 1; k < saveFields.length; k++) {
      int start = end + 1;
      end = data.indexOf(36, start);
      saveFields[k] = new String(data.substring(start, end));
    }
    saveLoaded = true;
  }

  /**
   * Reverses buildSave's mapping, but test fields are loaded into savedName, savedPartnerDate,
   * savedPartnerTime and savedNote instead of the variables buildSave writes from.
   */
  private static void applyField(int field) {
    // Field numbers follow buildSave: 1 the flags, 2..4 the players, 5..34 the tests.
    if (field == 1) {
      if (saveFields[0].equals("1"))
        soundOn = true;
      else
        soundOn = false;
      if (saveFields[1].equals("1"))
        saveMissing = true;
      else
        saveMissing = false;
    } else if ((field > 1) && (field <= 4)) {
      inputName = saveFields[(3 * (field - 2) + 2)];
      birthDate = saveFields[(3 * (field - 2) + 3)];
      birthTime = saveFields[(3 * (field - 2) + 4)];
    } else if (field > 4) {
      savedName = saveFields[(4 * (field - 5) + 11)];
      savedPartnerDate = saveFields[(4 * (field - 5) + 12)];
      savedPartnerTime = saveFields[(4 * (field - 5) + 13)];
      savedNote = saveFields[(4 * (field - 5) + 14)];
    }
  }

  /**
   * Copies the current player values into the current slot's player field and the current test
   * values into its ten test fields, 5 + slot * 10 through 14 + slot * 10, in the cache only.
   * Popup 154 sets the name markers to '#' first and then stores the cache with writeSlot.
   */
  private static void resetSaveFields() {
    buildSave(false, 2 + slot);
    buildSave(false, 5 + slot * 10);
    buildSave(false, 6 + slot * 10);
    buildSave(false, 7 + slot * 10);
    buildSave(false, 8 + slot * 10);

    buildSave(false, 9 + slot * 10);
    buildSave(false, 10 + slot * 10);
    buildSave(false, 11 + slot * 10);
    buildSave(false, 12 + slot * 10);
    buildSave(false, 13 + slot * 10);

    buildSave(false, 14 + slot * 10);
  }

  /**
   * Opens the record store, creating it if missing, and reports whether it holds a record; a
   * RecordStoreException skips the count and also yields true.
   */
  public static final boolean hasSave() {
    try {
      RecordStore store = RecordStore.openRecordStore("AMAAstroLove", true);
      int records = store.getNumRecords();
      if (records < 1) {
        store.closeRecordStore();
        return false;
      }

      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    return true;
  }

  /**
   * Replaces the whole store with one record holding the full build, written with writeUTF, then
   * parses that text so saveFields matches what was stored. A fresh store numbers its first record
   * 1, the id loadSave reads. Any failure closes the store if it was opened and is otherwise
   * ignored.
   */
  public static final void writeSave() {
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore("AMAAstroLove");

      store = RecordStore.openRecordStore("AMAAstroLove", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      String str = buildSave(true, -1);

      dataStream.writeUTF(str);

      byte[] bytes = byteStream.toByteArray();
      store.addRecord(bytes, 0, bytes.length);

      byteStream.close();
      store.closeRecordStore();
      parseSave(str);
      System.gc();
    } catch (Exception e) {
      if (store != null)
        try {
          store.closeRecordStore();
          System.gc();
        } catch (Exception e2) {
        }
    }
  }

  /**
   * Reads the record only on the first call, using field as the record id, and caches its fields;
   * every call then applies the given field group. When a save existed, loadNext's loadSave(1) is
   * the first call, and 1 is the only record's id; otherwise writeSave has already filled the
   * cache.
   */
  public static final void loadSave(int field) {
    if (!saveLoaded) {
      try {
        RecordStore store = RecordStore.openRecordStore("AMAAstroLove", true);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(field));
        DataInputStream dataStream = new DataInputStream(byteStream);
        parseSave(new String(dataStream.readUTF()));
        store.closeRecordStore();
        saveLoaded = true;
      } catch (Exception e) {
      }
    }
    applyField(field);
  }

  /**
   * Each entry text starts with a one-digit level that buildList turns into an icon. Empty
   * entries ("#") get 9, which has no icon, followed by the empty label.
   */
  public final void buildTestList() {
    testEntries = new String[10];

    for (int i = 0; i < 10; i++) {
      // applyField loads entry i of the current slot into the saved fields, and the loop
      // overwrites partnerSign and signLevel as it goes, so afterward they hold the last non-empty
      // entry's values.
      applyField(5 + slot * 10 + i);

      if (savedName.compareTo("#") == 0) {
        testEntries[i] = new String(new StringBuffer().append("9").append(textTable[3][0]).toString());
      } else {
        partnerSign = findDateSign(savedPartnerDate);

        // birthSign must already hold the current player's sign, 0..11.
        signLevel = (byte)tables[3][1][birthSign][partnerSign];
        testEntries[i] = new String(new StringBuffer().append("").append(signLevel).append(savedName).toString());
      }
    }
  }

  /**
   * Updates one field group in the cache from the current values and stores the whole cache as the
   * only record, as writeSave does; the cache must already be filled by loadSave or writeSave.
   */
  public static final void writeSlot(int field) {
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore("AMAAstroLove");

      store = RecordStore.openRecordStore("AMAAstroLove", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeUTF(buildSave(false, field));

      byte[] bytes = byteStream.toByteArray();
      store.addRecord(bytes, 0, bytes.length);

      byteStream.close();
      store.closeRecordStore();
      System.gc();
    } catch (Exception e) {
      if (store != null)
        try {
          store.closeRecordStore();
          System.gc();
        } catch (Exception e2) {
        }
    }
  }

  /**
   * Starts a transition (state 10) toward nextAction, action 0 meaning none. Flags 0 do only that
   * and return false, keeping the caller's startRect and endRect. Otherwise startRect is the
   * current area and flags choose endRect, later ones overriding earlier ones: 0x20 stay, 0x8
   * rectBottom, 0x4 rectTop, 0x40 rectTop with sound 6, 0x1 the middle line with sound 5, 0x10 a
   * line under the selected card, 0x2 slide off left. Flags 0x4 and 0x2 return false, the rest
   * true; callers store it as handled.
   */
  public static final boolean setMode(int action, int flags) {
    gameState = 10;
    stateStart = System.currentTimeMillis();
    currentMenu.redrawFlags |= 255;

    if (action == 0) {
      nextAction = -199;
    } else {
      nextAction = action;
    }
    if (flags == 0)
      return false;
    currentMenu.phase = 0;

    startRect = new ClipRect(currentMenu.area);

    if ((flags & 0x20) != 0) {
      endRect = new ClipRect(startRect);
      // Starts the transition 800 ms in; with the usual 700 ms duration it ends on the next frame.
      stateStart -= 800L;
    }
    if ((flags & 0x8) != 0) {
      endRect = new ClipRect(rectBottom);
      currentMenu.phase = 1;
    }
    if ((flags & 0x4) != 0) {
      endRect = new ClipRect(rectTop);
      // Flag 0x4 drops any action: the screen only grows to rectTop and state 10 then returns to
      // state 0.
      nextAction = -199;
      currentMenu.phase = 1;
      return false;
    }
    if ((flags & 0x40) != 0) {
      soundIndex = 6;
      endRect = new ClipRect(rectTop);
    }
    if ((flags & 0x1) != 0) {
      soundIndex = 5;
      endRect = new ClipRect(rectMiddle);
    }
    if ((flags & 0x10) != 0) {
      soundIndex = 5;
      // With selectedPage 2 the screen shrinks to the line at y 85 + 14 = 99, under that card.
      endRect = new ClipRect(startRect.left, cardY[selectedPage] + 14, startRect.right, cardY[selectedPage] + 14);
    }

    if ((flags & 0x2) != 0) {
      currentMenu.clearCards();
      endRect = new ClipRect(startRect);
      endRect.offset(-128, 0);
      // Kind 49 gets the 1000 ms duration in state 10, and action -10 rebuilds the main menu when
      // the slide ends.
      currentMenu.kind = 49;
      nextAction = -10;

      selectedPage = 0;
      return false;
    }
    return true;
  }

  /**
   * Clears the strip below the 149-pixel play area and centres loadingText in font 2; the
   * 160-pixel clip is what lets the strip be drawn.
   */
  public final void drawLoading(Graphics g) {
    g.setColor(1056832);
    g.setClip(0, 0, 128, 160);
    g.fillRect(0, 149, 128, 11);

    drawText(loadingText, (128 - textWidth(loadingText, 2)) / 2, 149, g, 2);
  }

  /**
   * Runs one frame of the state in gameState, drawing into g. Apart from loading, each state ends
   * by drawing currentMenu, or popupMenu in state 11, and moves on by setting gameState, often
   * through setMode. A sound requested on the previous frame is started first.
   */
  public final void drawState(Graphics g) {
    if (soundIndex >= 0) {
      if (soundOn)
        playSound(soundIndex);
      soundIndex = -1;
    }

    switch (gameState) {
    case -9:
      g.setClip(0, 0, 128, 160);
      g.setColor(16777215);
      g.fillRect(0, 0, 128, 160);
      try {
        // Drawn once; later loading steps only add to the progress bar below it.
        g.drawImage(Image.createImage("/ama.png"), 10, 53, 20);
      } catch (IOException e) {
      }
      // startProgress keeps g, and loadNext and loadGfx later draw the bar into it through
      // advanceProgress.
      startProgress(g);
      gameState = 1;
      return;
    case -3: {
      // The first splash frame draws the logo over the screen and frees the image; the menu built
      // in state -2 is laid out but not yet drawn.
      if (splashPending) {
        currentMenu.update();
        g.drawImage(logoImage, 0, 0, 20);

        logoImage = null;
        splashStart = System.currentTimeMillis();
        soundIndex = 8;
        System.gc();
        splashPending = false;

        return;
      }
      // The splash lasts until a key is held or 9 s pass with sound on, 4 s without.
      if ((keysHeld == 0) && (System.currentTimeMillis() <= splashStart + (soundOn ? 9000 : 4000))) {
        long now = System.currentTimeMillis();
        // Every 250 ms a 3-pixel band of image 3 is drawn, swayStep going 0, 2, 4, 6, 8 and then
        // starting over.
        if (now - lastSwayFrame > 250L) {
          g.setColor(1189968);
          g.fillRect(2, 140, 7, 12);
          g.setClip(2, 140 + swayStep, 7, 3);
          g.drawImage(images[3], 0, 132 + swayStep, 20);
          lastSwayFrame = now;
          swayStep += 2;
          if (swayStep >= 9) {
            swayStep = 0;
            return;
          }
        }
        break;
      }
      keysHeld = 0;
      // Shows the first menu by growing it to rectTop.
      setMode(0, 64);
      currentMenu.draw(g);
      stateStart = System.currentTimeMillis();
      currentMenu.redrawFlags |= 255;
      return;
    }
    case -2:
      // A missing save leads to the first-run screen (kind 21, long text 6), otherwise to the
      // start screen (kind 22, long text 0).
      if (saveMissing)
        currentMenu = buildMenu("", readText(6), rectMiddle, 1, 21, 'd');
      else
        currentMenu = buildMenu("", readText(0), rectMiddle, 1, 22, 'e');
      splashPending = true;
      gameState = -3;
      return;
    case -1:
      loadGfx();
      advanceProgress(1);
      return;
    case 0:
      if (currentMenu != null) {
        boolean handled = false;
        // A result of 2 acts on the current screen's active card and 1 goes back; which branch
        // runs depends on the screen's kind.
        int result = replayKey ? pendingKey : currentMenu.handleKey(keysPressed);
        if (result == 2) {
          int selected = currentMenu.findActiveCard();
          soundIndex = 9;
          switch (currentMenu.kind) {
          // Main menu: entries 0..4 open the players list, the options, two text pages and the
          // exit confirmation. Pages 0..3 grow from a line just under their card (cardY + 14),
          // moved 2 pixels right.
          case -10:
            selectedPage = -1;
            soundIndex = 6;
            switch (selected) {
            case 0:
              if (currentMenu != null) {
                currentMenu.clearCards();
              }
              endRect = new ClipRect(rectTop.left, cardY[selected] + 14, rectTop.right, cardY[selected] + 14 + 40);
              startRect = new ClipRect(rectTop.left, cardY[selected] + 14, rectTop.right, cardY[selected] + 14);
              endRect.offset(2, 0);
              startRect.offset(2, 0);
              // Players are save fields 2..4; unused slots, marked '#', are listed with the
              // empty-slot label textTable[2][0].
              for (int i = 2; i <= 4; i++) {
                loadSave(i);
                if (inputName.compareTo("#") != 0) {
                  playerNames[i - 2] = new String(inputName);
                } else {
                  playerNames[i - 2] = new String(textTable[2][0]);
                }
              }
              currentMenu = buildList(textTable[53][selected], playerNames, 3, startRect, 14, 9, 4);
              setMode(0, 0);
              break;
            case 1:
              if (currentMenu != null) {
                currentMenu.clearCards();
              }
              endRect = new ClipRect(rectTop.left, cardY[selected] + 14 - 20, rectTop.right, cardY[selected] + 14 + 45);
              startRect = new ClipRect(rectTop.left, cardY[selected] + 14, rectTop.right, cardY[selected] + 14);
              endRect.offset(2, 0);
              startRect.offset(2, 0);
              currentMenu = buildList(textTable[53][selected], textTable[54], 2, startRect, 13, 9, 4);
              // Options card 0 shows the sound state: textTable[54][0] when on, textTable[54][2]
              // when off.
              if (!soundOn) {
                currentMenu.cards[0].setText(textTable[54][2]);
              }
              setMode(0, 0);
              break;
            case 2:
              if (currentMenu != null) {
                currentMenu.clearCards();
              }
              endRect = new ClipRect(rectTop.left, 16, rectTop.right, 134);
              startRect = new ClipRect(rectTop.left, cardY[selected] + 14, rectTop.right, cardY[selected] + 14);
              endRect.offset(2, 0);
              startRect.offset(2, 0);
              currentMenu = buildMenu(textTable[53][selected], readText(1), startRect, 1, 11, 'h');
              setMode(0, 0);
              break;
            case 3:
              if (currentMenu != null) {
                currentMenu.clearCards();
              }
              endRect = new ClipRect(rectTop.left, 16, rectTop.right, 134);
              startRect = new ClipRect(rectTop.left, cardY[selected] + 14, rectTop.right, cardY[selected] + 14);
              endRect.offset(2, 0);
              startRect.offset(2, 0);
              currentMenu = buildMenu(textTable[53][selected], readText(7), startRect, 1, 12, 'h');
              setMode(0, 0);
              break;
            case 4:
              endRect = new ClipRect(rectTop.left, 30, rectTop.right, 70);
              startRect = new ClipRect(rectTop.left, 50, rectTop.right, 50);
              // Exit confirmation; selecting it in state 11 ends the program.
              popupMenu = buildBackedMenu("", textTable[30][0], startRect, 1, 152, 'd', g);
              handled = true;
              break;
            default:
              break;
            }
            break;
          case 13:
            handled = true;
            switch (selected) {
            case 0:
              // Toggling only rewrites card 0's text; the flag is saved when leaving the options
              // with back.
              soundOn = !soundOn;
              currentMenu.cards[currentMenu.findActiveCard()].setText(textTable[54][soundOn ? 0 : 2]);
              currentMenu.redrawFlags |= 6;
              break;
            case 1:
              endRect = new ClipRect(rectTop.left, 53, rectTop.right, 86);
              startRect = new ClipRect(rectTop.left, 60, rectTop.right, 60);
              // Popup 153 confirms erasing all data; state 11 handles it.
              popupMenu = buildBackedMenu("", textTable[31][0], startRect, 1, 153, 'd', g);
              break;
            default:
              break;
            }
            break;
          // Players list: an empty slot clears both signs, so the slide ends on name entry (55); a
          // used slot loads its fields and works out its signs, so it ends on the player menu
          // (50), as case 48 of state 10 decides.
          case 14:
            startRect = new ClipRect(currentMenu.area);
            endRect = new ClipRect(cardX[0], cardY[0] + 14, cardX[0] + 90, cardY[0] + 14);
            if (playerNames[selected].compareTo(textTable[2][0]) == 0) {
              birthSign = -1;
              ascendantSign = -1;
            } else {
              loadSave(2 + selected);
              birthSign = findDateSign(birthDate);
              // birthTime is passed as the time argument, so it must hold an "HH:MM" value. The
              // card that fills it is built with mode '(' and so allows 5 characters.
              ascendantSign = findAscendant(birthSign, birthTime, birthDate);
            }
            slot = (byte)selected;
            setMode(48, 0);
            handled = true;
            soundIndex = 5;
            break;
          // First-run sound question: select turns sound on and back turns it off; both save field
          // 1 and go to the start screen.
          case 20:
            soundOn = true;
            writeSlot(1);
            handled = setMode(22, 1);
            break;
          // First-run screen: selecting clears the first-run flag and writes a full record; back
          // ends the program.
          case 21:
            saveMissing = false;
            writeSave();
            handled = setMode(20, 1);
            break;
          // Start screen: selecting opens the main menu without a transition.
          case 22:
            currentMenu.clearCards();
            currentMenu = buildList("", textTable[53], 5, screenRect, -10, 6, 4);
            break;
          // Player menu: 0 starts a new test, 1 lists the signs, 2 shows the player's summary, 3
          // lists saved tests, 4 asks to delete the player.
          case 50:
            startRect = new ClipRect(rectTop.left, 106, rectTop.right, 194);
            selectedPage = selected;
            switch (selected) {
            case 0:
              // A new test starts from an empty name and note and the default date and time; the
              // date card opens under an explanation popup (174) and resumes editing when the
              // popup closes.
              viewingSavedTest = false;
              testName = new String("");
              partnerDate = new String(textTable[0][0]);
              partnerTime = new String(textTable[1][0]);
              testNote = new String("");
              currentMenu.clearCards();
              currentMenu = buildTextCard(textTable[9][0], textTable[0][0], null, 52, '\004', 1);
              currentMenu.update();
              endRect = new ClipRect(rectTop.left, 20, rectTop.right, 94);
              startRect = new ClipRect(rectTop.left, 65, rectTop.right, 65);
              currentMenu.cards[0].setEditing(false);
              popupMenu = buildBackedMenu("", readText(2), startRect, 1, 174, 'e', g);
              break;
            case 1:
              askPartner = false;
              if (currentMenu != null) {
                currentMenu.clearCards();
              }
              currentMenu = buildList(textTable[25][0], textTable[56], 12, null, 72, 9, 4);
              setMode(0, 4);
              break;
            case 2:
              askPartner = true;
              currentMenu.clearCards();
              selectedSign = birthSign;
              currentMenu = buildMenu("", null, null, 4, 77, 'd');
              setMode(0, 4);
              break;
            case 3:
              viewingSavedTest = true;
              currentMenu.clearCards();
              buildTestList();
              currentMenu = buildList("201/10", testEntries, 10, null, 74, 9, 4);
              setMode(0, 4);
              break;
            case 4: {
              endRect = new ClipRect(rectTop.left, 30, rectTop.right, 75);
              startRect = new ClipRect(rectTop.left, 52, rectTop.right, 52);
              // the name replaces the '#' placeholder of the confirmation text
              int hashAt = textTable[21][0].indexOf(35);
              popupMenu = buildBackedMenu("",
                  new StringBuffer().append(textTable[21][0].substring(0, hashAt))
                  .append(inputName)
                  .append(textTable[21][0].substring(hashAt + 1, textTable[21][0].length()))
                  .toString(), startRect, 1, 154, 'd', g);
              selectedPage = -1;
              handled = true;
              break;
            }
            default:
              handled = true;
              break;
            }
            break;
          // Partner date: a valid date sets the partner's sign and the level between the two birth
          // signs, then state 12 reveals the sign (animation 0) before the time entry (53).
          case 52:
            if (currentMenu.cards[0].isInvalidDate()) {
              endRect = new ClipRect(rectTop.left, 60, rectTop.right, 85);
              startRect = new ClipRect(rectTop.left, 75, rectTop.right, 75);
              popupMenu = buildBackedMenu("", textTable[34][0], startRect, 1, 155, 'e', g);
              handled = true;
              break;
            }
            partnerDate = new String(currentMenu.cards[0].getText());
            partnerSign = selectedSign = findDateSign(partnerDate);
            signLevel = (byte)tables[3][1][birthSign][partnerSign];
            currentMenu.clearCards();
            currentMenu = buildMenu(textTable[11][0], new StringBuffer().append("\r\n").append(textTable[56][selectedSign]).toString(), null, 1, 69, 'h');
            transitionStep = 0;
            nextAction = 53;
            gameState = 12;
            soundIndex = 0;
            stateStart = System.currentTimeMillis();
            break;
          case 53:
            // Partner time: an unreadable time drops the ascendant and goes through popup 172 to
            // the level reveal; a valid one finds the partner's ascendant and its level against
            // the player's own, reveals it, and then shows popup 172.
            if (currentMenu.cards[0].isInvalidTime()) {
              partnerTime = new String("");
              partnerAscendant = -1;
              ascendantLevel = -1;
              endRect = new ClipRect(rectTop.left, 20, rectTop.right, 86);
              startRect = new ClipRect(rectTop.left, 65, rectTop.right, 65);
              popupMenu = buildBackedMenu("", readText(4), startRect, 1, 172, 'd', g);
              handled = true;
              break;
            }
            partnerTime = new String(currentMenu.cards[0].getText());
            selectedSign = findAscendant(partnerSign, partnerTime, partnerDate);
            partnerAscendant = selectedSign;
            // ascendantSign is the player's own and must be a valid sign for this lookup.
            ascendantLevel = partnerAscendant >= 0 ? (byte)tables[3][1][ascendantSign][partnerAscendant] : (byte)-1;
            currentMenu = buildMenu(textTable[12][0], new StringBuffer().append("\r\n").append(textTable[56][selectedSign]).toString(), null, 1, 69, 'i');
            transitionStep = 0;
            nextAction = 172;
            gameState = 12;
            stateStart = System.currentTimeMillis();
            soundIndex = 0;
            break;
          // Name entry for a new player: an empty name or one used by another slot opens an error
          // popup (155); otherwise the name is capitalized and birth date entry (56) follows.
          case 55: {
            inputName = currentMenu.cards[0].getText().trim();
            endRect = new ClipRect(rectTop.left, 33, rectTop.right, 86);
            startRect = new ClipRect(rectTop.left, 65, rectTop.right, 65);
            if (inputName.length() == 0) {
              popupMenu = buildBackedMenu("", textTable[32][0], startRect, 1, 155, 'e', g);
              break;
            }
            inputName = capitalize(inputName);
            int i = 0;
            // look for another player slot that already uses this name
            while ((playerNames[i].toLowerCase().compareTo(inputName.toLowerCase()) != 0 || i == slot) && ++i < 3) {
            }
            // i stops below 3 only at another slot with the same name, ignoring case. With slot 1,
            // names Ann, Bob and Cy and input "bob", i passes 0 (different), 1 (own slot) and 2,
            // and ends at 3, so no error.
            if (i < 3) {
              popupMenu = buildBackedMenu("", textTable[33][0], startRect, 1, 155, 'e', g);
              break;
            }
            currentMenu.clearCards();
            currentMenu = buildTextCard(textTable[4][0], textTable[0][0], rectBottom, 56, '\004', 1);
            currentMenu.update();
            currentMenu.cards[0].setEditing(true);
            break;
          }
          // Player birth date: sets the birth sign, reveals it, then asks for the birth time (57).
          case 56:
            if (currentMenu.cards[0].isInvalidDate()) {
              endRect = new ClipRect(rectTop.left, 60, rectTop.right, 85);
              startRect = new ClipRect(rectTop.left, 75, rectTop.right, 75);
              popupMenu = buildBackedMenu("", textTable[34][0], startRect, 1, 155, 'e', g);
              handled = true;
              break;
            }
            birthDate = new String(currentMenu.cards[0].getText());
            selectedSign = findDateSign(birthDate);
            birthSign = selectedSign;
            currentMenu = buildMenu(textTable[6][0], new StringBuffer().append("\r\n").append(textTable[56][selectedSign]).toString(), null, 1, 69, 'i');
            transitionStep = 0;
            nextAction = 57;
            gameState = 12;
            stateStart = System.currentTimeMillis();
            soundIndex = 0;
            break;
          // Player birth time: name, date and time are saved to field 2 + slot before the
          // ascendant is found and revealed; the player summary (77) follows.
          case 57:
            if (currentMenu.cards[0].isInvalidTime()) {
              endRect = new ClipRect(rectTop.left, 57, rectTop.right, 85);
              startRect = new ClipRect(rectTop.left, 75, rectTop.right, 75);
              popupMenu = buildBackedMenu("", textTable[35][0], startRect, 1, 156, 'e', g);
              handled = true;
              break;
            }
            birthTime = new String(currentMenu.cards[0].getText());
            writeSlot(2 + slot);
            selectedSign = findAscendant(birthSign, birthTime, birthDate);
            ascendantSign = selectedSign;
            currentMenu = buildMenu(textTable[7][0], new StringBuffer().append("\r\n").append(textTable[56][selectedSign]).toString(), null, 1, 69, 'i');
            transitionStep = 0;
            nextAction = 77;
            gameState = 12;
            stateStart = System.currentTimeMillis();
            soundIndex = 0;
            break;
          // Fortune pages: 70 leads to 71; from 71 a saved test returns to the player menu and a
          // new one goes on to choosing a slot to save it.
          case 70:
            handled = setMode(71, 1);
            break;
          case 71:
            if (viewingSavedTest) {
              handled = setMode(50, 8);
              break;
            }
            handled = setMode(75, 1);
            break;
          case 72:
            // The list is textTable[56], which also names signs by index, so the position picked
            // is the sign number.
            selectedSign = (byte)currentMenu.findActiveCard();
            handled = setMode(73, 1);
            break;
          case 73:
            handled = setMode(50, 8);
            break;
          case 74:
            // Card text starts with the 11 spaces buildList puts before each test entry, so
            // substring(11) gives the entry name. A match with the empty label means the slot is
            // unused.
            if (currentMenu.cards[selected].getText().substring(11).compareTo(textTable[3][0]) == 0) {
              handled = true;
              soundIndex = 7;
              break;
            }
            testSlot = (byte)currentMenu.findActiveCard();
            handled = setMode(76, 1);
            break;
          // Choosing a slot for the new test: an empty slot goes to name entry (79), a used one
          // first asks to overwrite it (158).
          case 75:
            testSlot = (byte)selected;
            testName = "";
            if (currentMenu.cards[selected].getText().substring(11).toLowerCase().compareTo(textTable[3][0]) == 0) {
              handled = setMode(79, 1);
              break;
            }
            endRect = new ClipRect(rectTop.left, 33, rectTop.right, 75);
            startRect = new ClipRect(rectTop.left, 60, rectTop.right, 60);
            popupMenu = buildBackedMenu("", textTable[36][0], startRect, 1, 158, 'd', g);
            handled = true;
            break;
          case 76:
            handled = setMode(70, 1);
            break;
          case 77:
            selectedSign = birthSign;
            handled = setMode(73, 1);
            break;
          // Note entry: the test is saved to field 5 + slot * 10 + testSlot, then popup 171
          // confirms and leads to the saved tests list. Slot 1, test 3 gives field 18, cache
          // indices 63..66.
          case 78:
            testNote = new String(currentMenu.cards[0].getText());
            writeSlot(5 + slot * 10 + testSlot);
            endRect = new ClipRect(rectTop.left, 41, rectTop.right, 85);
            startRect = new ClipRect(rectTop.left, 65, rectTop.right, 65);
            popupMenu = buildBackedMenu("", textTable[37][0], startRect, 1, 171, 'e', g);
            break;
          // Test name, checked like player names: empty or used by another test of this player
          // opens an error popup, otherwise note entry (78) follows.
          case 79: {
            testName = currentMenu.cards[0].getText().trim();
            endRect = new ClipRect(rectTop.left, 35, rectTop.right, 85);
            startRect = new ClipRect(rectTop.left, 60, rectTop.right, 60);
            if (testName.length() == 0) {
              popupMenu = buildBackedMenu("", textTable[32][0], startRect, 1, 155, 'e', g);
              break;
            }
            testName = capitalize(testName);
            int i = 0;
            // look for another entry that already uses this name
            while ((testEntries[i].toLowerCase().substring(1).compareTo(testName.toLowerCase()) != 0 || i == testSlot) && ++i < 10) {
            }
            // Only the error popup uses the lowered rectangle; setMode with flag 1 replaces
            // endRect.
            endRect.top += 7;
            if (i >= 10) {
              setMode(78, 1);
            } else {
              popupMenu = buildBackedMenu("", textTable[33][0], startRect, 1, 155, 'e', g);
            }
            handled = true;
            break;
          }
          default:
            break;
          }
          // An unhandled selection keeps the current screen, lays it out again and redraws it in
          // full.
          if (!handled) {
            currentMenu.update();
            currentMenu.redrawFlags = 255;
            stateStart = System.currentTimeMillis();
          }
        } else if (result == 1) {
          switch (currentMenu.kind) {
          // Back from the main menu's pages and lists shrinks them into their card (flag 0x10) and
          // rebuilds the main menu; leaving the options saves the sound flag.
          case 11:
            selectedPage = 2;
            handled = setMode(-10, 16);
            break;
          case 12:
            selectedPage = 3;
            handled = setMode(-10, 16);
            break;
          case 13:
            writeSlot(1);
            selectedPage = 1;
            handled = setMode(-10, 16);
            break;
          case 14:
            selectedPage = 0;
            handled = setMode(-10, 16);
            break;
          case 20:
            soundOn = false;
            writeSlot(1);
            handled = setMode(22, 1);
            break;
          // Back on the first-run screen ends the program.
          case 21:
            gameState = 255;
            break;
          // Back from the player menu or name entry slides off left to the main menu.
          case 50:
          case 55:
            handled = setMode(-10, 2);
            break;
          // Back from the partner date returns to the player menu without a transition; back from
          // the partner time (53) or birth time (57) reopens the date entry with the date kept.
          case 52:
            currentMenu.clearCards();
            currentMenu = buildList("", textTable[55], 5, null, 50, 9, 1);
            break;
          case 53:
            currentMenu.clearCards();
            currentMenu = buildTextCard(textTable[9][0], partnerDate, null, 52, '\004', 1);
            currentMenu.update();
            currentMenu.cards[0].setEditing(true);
            handled = true;
            break;
          // Back from the birth date reopens name entry with the name in lower case.
          case 56:
            currentMenu.clearCards();
            currentMenu = buildTextCard(textTable[8][0], inputName.toLowerCase(), null, 55, '\002', 1);
            currentMenu.update();
            currentMenu.cards[0].setEditing(true);
            handled = true;
            break;
          case 57:
            currentMenu.clearCards();
            currentMenu = buildTextCard(textTable[4][0], birthDate, null, 56, '\004', 1);
            currentMenu.update();
            currentMenu.cards[0].setEditing(true);
            handled = true;
            break;
          // Back from the first fortune page: a saved test returns to its summary (76); a new test
          // gets popup 157, whose select picks a slot and whose back returns to the player menu.
          case 70:
            if (viewingSavedTest) {
              handled = setMode(76, 1);
              break;
            }
            endRect = new ClipRect(rectTop.left, 38, rectTop.right, 75);
            startRect = new ClipRect(rectTop.left, 60, rectTop.right, 60);
            popupMenu = buildBackedMenu("", textTable[14][0], startRect, 1, 157, 'd', g);
            handled = true;
            break;
          case 71:
            handled = setMode(70, 1);
            break;
          case 72:
          case 74:
          case 75:
            handled = setMode(50, 8);
            break;
          case 73:
            handled = setMode(askPartner ? 77 : 72, 1);
            break;
          case 76:
            handled = setMode(74, 1);
            break;
          case 77:
            handled = setMode(50, 8);
            break;
          case 78:
            handled = setMode(79, 1);
            break;
          case 79:
            handled = setMode(75, 1);
            break;
          default:
            break;
          }
          if (currentMenu != null && !handled) {
            currentMenu.update();
            currentMenu.redrawFlags = 255;
            stateStart = System.currentTimeMillis();
          }
          stateStart = System.currentTimeMillis();
        }
        // Only a screen still in state 0 is drawn here; transitions and popups draw on their own
        // frames.
        if (gameState == 0) {
          currentMenu.draw(g);
        }
        replayKey = false;
      }
      break;
    case 1:
      loadNext();
      return;
    // Transition: the screen's area moves from startRect to endRect over 700 ms, 1000 ms for kinds
    // 48 and 49, then the screen for nextAction is built and shown.
    case 10: {
      int kind = currentMenu.kind;
      long now = System.currentTimeMillis();
      currentMenu.redrawFlags |= 31;
      soundIndex = -1;

      int duration = 700;
      if ((kind == 49) || (kind == 48)) {
        duration = 1000;
      }
      if (now - stateStart > duration) {
        currentMenu.area = endRect;
        currentMenu.redrawFlags &= ~6;
        currentMenu.draw(g);

        // For actions 70, 71 and 73 this runs twice: the first pass sets replayKey and shows the
        // wait text, the second builds the screen.
        if (nextAction != 73 && nextAction != 71 && nextAction != 70 || replayKey) {
          // Screens built below grow from the middle line to rectTop unless their case sets other
          // rectangles.
          startRect = new ClipRect(rectMiddle);
          endRect = new ClipRect(rectTop);

          switch (nextAction) {
          case -10: {
            int offset = currentMenu.kind / 10 == 1 ? -5 : -1;
            currentMenu.clearCards();
            currentMenu = buildList("", textTable[53], 5, screenRect, -10, 6, 4);
            currentMenu.pendingIndex = offset;
            gameState = 0;
            break;
          }
          case 20:
            endRect = new ClipRect(rectTop.left, 35, rectTop.right, 90);
            currentMenu = buildMenu("", textTable[58][0], rectMiddle, 1, 20, 'd');
            setMode(0, 0);
            soundIndex = 6;
            break;
          case 22:
            currentMenu = buildMenu("", readText(0), rectMiddle, 1, 22, 'e');
            setMode(0, 64);
            break;
          // A blank screen slides in from the left into rectBottom and then, still in state 10,
          // moves on to name entry for an empty slot (55) or the player menu (50).
          case 48:
            endRect = new ClipRect(rectBottom);
            startRect = new ClipRect(endRect);
            startRect.offset(-128, 0);
            currentMenu.clearCards();
            currentMenu = new Tableau(startRect, 48, null, 'i');
            nextAction = (birthSign < 0 ? 55 : 50);
            currentMenu.phase = -3;
            gameState = 10;
            stateStart = System.currentTimeMillis();
            break;
          case 50:
            currentMenu.clearCards();
            currentMenu = buildList("", textTable[55], 5, rectBottom, 50, 9, 1);
            currentMenu.phase = 1;
            nextAction = -199;
            gameState = 0;
            break;
          case 55:
            currentMenu = buildTextCard(textTable[8][0], "", null, 55, '\002', 1);
            currentMenu.update();
            endRect = new ClipRect(rectTop.left, 41, rectTop.right, 86);
            startRect = new ClipRect(rectTop.left, 65, rectTop.right, 65);
            popupMenu = buildBackedMenu("", textTable[24][0], startRect, 1, 174, 'e', g);
            currentMenu.redrawFlags = 2;
            currentMenu.draw(g);
            break;
          case 70: {
            fortuneIndex = (20 + signLevel);
            String header = new StringBuffer().append("\r\n#             ").append(textTable[57][signLevel]).append("\r\n").toString();
            if (ascendantLevel >= 0) {
              header = new StringBuffer().append(header).append("#             ").append(textTable[57][ascendantLevel]).append("\r\n").toString();
              // pairTable gives each unordered pair of levels 0..3 a number from 0 to 9. Pair texts
              // are therefore 28..37 here and 38..47 on screen 71, and single-level texts are
              // 20..23 and 24..27, all within the 48 long texts.
              fortuneIndex = (28 + pairTable[signLevel][ascendantLevel]);
            }
            header = new StringBuffer().append(header).append("\r\n^").toString();
            currentMenu = buildMenu(textTable[55][0], new StringBuffer().append(header).append(readText(fortuneIndex)).toString(), null, 4, 70, 'd');
            setMode(0, 64);
            break;
          }
          case 71: {
            fortuneIndex = (24 + signLevel);
            String header = new StringBuffer().append("\r\n#             ").append(textTable[57][signLevel]).append("\r\n").toString();
            if (ascendantLevel >= 0) {
              header = new StringBuffer().append(header).append("#             ").append(textTable[57][ascendantLevel]).append("\r\n").toString();
              fortuneIndex = (38 + pairTable[signLevel][ascendantLevel]);
            }
            header = new StringBuffer().append(header).append("\r\n^").toString();
            currentMenu = buildMenu(textTable[55][0], new StringBuffer().append(header).append(readText(fortuneIndex)).toString(), null, 4, 71, 'd');
            setMode(0, 64);
            break;
          }
          case 72:
            currentMenu.clearCards();
            currentMenu = buildList(textTable[25][0], textTable[56], 12, null, 72, 9, 4);
            setMode(0, 64);
            break;
          case 73:
            currentMenu.clearCards();
            // Sign descriptions are long texts 8..19, one per sign.
            currentMenu = buildMenu("", readText(8 + selectedSign), null, 4, 73, 'd');
            currentMenu.update();
            setMode(0, 64);
            break;
          case 74:
            currentMenu.clearCards();
            buildTestList();
            currentMenu = buildList(new StringBuffer().append(textTable[20][0]).append("1/").append(10).toString(), testEntries, 10, startRect, 74, 9, 4);
            setMode(0, 64);
            break;
          case 75:
            currentMenu.clearCards();
            buildTestList();
            currentMenu = buildList(textTable[26][0], testEntries, 10, null, 75, 9, 4);
            setMode(0, 64);
            break;
          case 76:
            // Field 5 + testSlot + slot * 10 is the chosen test of the current player.
            loadSave(5 + testSlot + slot * 10);

            partnerSign = findDateSign(savedPartnerDate);
            signLevel = (byte)tables[3][1][birthSign][partnerSign];
            // savedPartnerTime must hold "HH:MM" and savedPartnerDate "DD/MM/YYYY". An empty time gives
            // no ascendant.
            partnerAscendant = (savedPartnerTime.compareTo("") == 0 ? (byte)-1 : findAscendant(partnerSign, savedPartnerTime, savedPartnerDate));

            ascendantLevel = (partnerAscendant >= 0 ? (byte)tables[3][1][ascendantSign][partnerAscendant] : (byte)-1);

            selectedSign = partnerSign;
            currentMenu.clearCards();
            currentMenu = buildMenu("", null, null, 4, 76, 'd');
            setMode(0, 64);
            break;
          case 77:
            currentMenu.clearCards();
            currentMenu = buildMenu("", null, rectMiddle, 4, 77, 'd');
            setMode(0, 64);
            break;
          case 78: {
            endRect = new ClipRect(rectTop.left, 23, rectTop.right, 95);
            // Note entry: the editable card (mode 8, 15 characters) is moved 55 pixels down, below
            // a hint card.
            currentMenu = buildTextCard(textTable[29][0], "", null, 78, '\b', 1);

            ClipRect hintRect = new ClipRect(0, 0, currentMenu.area.getWidth(), 33);

            FormItem hint = new FormItem(currentMenu, hintRect, textTable[13][0], null, '\004', 0, 1);

            currentMenu.addCard(hint);
            currentMenu.cards[0].bounds.offset(0, 55);
            currentMenu.update();
            currentMenu.cards[0].setEditing(true);
            setMode(0, 0);
            soundIndex = 6;
            break;
          }
          case 79: {
            currentMenu.clearCards();
            endRect = new ClipRect(rectTop.left, 23, rectTop.right, 95);
            currentMenu = buildTextCard(textTable[27][0], testName.toLowerCase(), null, 79, '\002', 1);

            ClipRect hintRect = new ClipRect(0, 0, currentMenu.area.getWidth(), 33);

            FormItem hint = new FormItem(currentMenu, hintRect, textTable[28][0], null, '\004', 0, 1);

            currentMenu.addCard(hint);
            currentMenu.cards[0].bounds.offset(0, 44);
            currentMenu.update();
            currentMenu.cards[0].setEditing(true);
            setMode(0, 0);
            soundIndex = 6;
            break;
          }
          default:
            gameState = 0;
            break;
          }

          currentMenu.update();
          stateStart = System.currentTimeMillis();
          currentMenu.redrawFlags |= 255;
          if (gameState != 11) {
            currentMenu.draw(g);
            return;
          }
          break;
        }
        // show the wait text for one frame before building the long text screens
        replayKey = true;
        drawLoading(g);
        return;
      }
      // 350 ms into a 700 ms transition gives 50 %, easing step 5 and half the distance.
      int percent = (int)(now - stateStart) * 100 / duration;
      currentMenu.area = interpolate(startRect, endRect, percent);
      currentMenu.redrawFlags |= 31;
      currentMenu.draw(g);
      replayKey = false;
      return;
    }
    // Popup: grows from startRect to endRect over 700 ms over the background captured by
    // buildBackedMenu, and reads keys only once it has settled.
    case 11: {
      g.setClip(0, 0, 128, 149);
      int settled = 0;
      long now = System.currentTimeMillis();
      if (now - stateStart <= 700L) {
        // Negative elapsed time is clamped to 0 so the easing index stays in range.
        int percent = (int)((now - stateStart > 0L ? now - stateStart : 0L) * 100L / 700L);
        popupMenu.area = interpolate(startRect, endRect, percent);
        popupMenu.redrawFlags |= 31;
      } else {
        popupMenu.area = endRect;
        popupMenu.redrawFlags |= 255;
        settled = 1;
      }

      popupMenu.draw(g);

      if (settled == 0)
        return;
      int result = replayKey ? pendingKey : popupMenu.handleKey(keysPressed);
      // Erasing all data (153) is put off one frame: the key result is kept in pendingKey and the
      // wait text is drawn first.
      if ((result == 2) && (popupMenu.kind == 153) && !replayKey) {
        replayKey = true;
        pendingKey = result;
        drawLoading(g);
        return;
      }
      if (result == 2) {
        soundIndex = 9;
        popupMenu.clearCards();

        switch (popupMenu.kind) {
        case 152:
          gameState = 255;
          break;
        case 153:
          // The full save repeats the current name, test and note values into every slot, so
          // setting the two markers to "#" first empties all three players and all thirty entries.
          inputName = "#";
          testName = "#";
          writeSave();
          gameState = 0;
          break;
        // Deleting a player: '#' goes into its player field and all ten of its test fields in the
        // cache, which is then written.
        case 154:
          inputName = "#";
          testName = "#";
          resetSaveFields();
          writeSlot(2 + slot);
          setMode(-10, 2);
          break;
        case 155:
        case 174:
          gameState = 0;
          // Only an editable text card (type 5, as buildTextCard makes) resumes editing.
          if (currentMenu.cards[0].kind == '\005')
            currentMenu.cards[0].setEditing(true);
          break;
        case 157:
          setMode(75, 1);
          break;
        case 158:
          setMode(79, 1);
          break;
        case 171:
          viewingSavedTest = true;
          setMode(74, 1);
          break;
        // After the partner time: the level between the birth signs is revealed (animation
        // signLevel + 1, with the matching sound), then the first fortune page follows.
        case 172:
          currentMenu.clearCards();
          currentMenu = buildMenu(textTable[22][0], new StringBuffer().append("\r\n").append(textTable[57][signLevel]).toString(), null, 1, 69, 'h');

          transitionStep = (byte)(signLevel + 1);
          currentMenu.update();
          nextAction = 70;
          gameState = 12;
          stateStart = System.currentTimeMillis();
          soundIndex = transitionStep;
          break;
        default:
          gameState = 0;
          break;
        }
      } else if (result == 1) {
        switch (popupMenu.kind) {
        case 157:
          setMode(50, 8);
          break;
        default:
          gameState = 0;
          break;
        }
      }

      // Leaving the popup frees it and redraws the screen below in full with a fresh layout.
      if (gameState != 11) {
        popupMenu.clearCards();
        popupMenu = null;
        currentMenu.redrawFlags = 255;
        currentMenu.layoutValid = false;
        currentMenu.update();
        currentMenu.draw(g);
        replayKey = false;
        return;
      }
      break;
    }
    case 12: {
      long now = System.currentTimeMillis();
      currentMenu.redrawFlags |= 31;
      currentMenu.flashStart = now;
      currentMenu.lastBlinkTime = (now - 100L);
      currentMenu.blinkOn = false;

      // The animation lasts 8 s and transitionStep picks its style: 0 for a date sign, and signLevel
      // + 1 (1..4) for the level screens.
      int elapsed = (int)(now - stateStart);
      switch (transitionStep) {
      case 0:
        // Fade in over the first 2 s: 1000 ms gives intensity 127.
        if (elapsed < 2000) {
          currentMenu.segmentCount = 0;
          currentMenu.intensity = (elapsed * 255 / 2000);
          if (currentMenu.intensity > 255)
            currentMenu.intensity = 255;
        }
        if ((elapsed > 2000) && (elapsed < 6000)) {
          currentMenu.highlight = true;
          // After 2 s, one more segment every 100 ms, capped at the sign's count in
          // tables[1][0][1].
          currentMenu.segmentCount = ((elapsed - 2000) / 100);
          if (currentMenu.segmentCount > tables[1][0][1][selectedSign])
            currentMenu.segmentCount = tables[1][0][1][selectedSign];
        }
        // From 1 s to 5 s one point per frame starts at y 108 and x 87 + randomInt(20), up to 38;
        // after 5 s points, segments and intensity shrink each frame, intensity reaching 0 from
        // 255 in 15 frames.
        if (elapsed > 1000) {
          if (currentMenu.points == null) {
            currentMenu.points = new int[40][3];
          }
          if (elapsed < 5000) {
            if (currentMenu.pointCount < 38) {
              currentMenu.points[currentMenu.pointCount][0] = (87 + randomInt(20));
              currentMenu.points[currentMenu.pointCount][1] = 108;
              currentMenu.pointCount += 1;
            }
          } else {
            currentMenu.highlight = false;
            currentMenu.pointCount -= 3;
            if (currentMenu.pointCount < 0) {
              currentMenu.pointCount = 0;
            }
            currentMenu.intensity -= 17;
            currentMenu.segmentCount -= 2;
            if (currentMenu.intensity < 0)
              currentMenu.intensity = 0;
            if (currentMenu.segmentCount < 0) {
              currentMenu.segmentCount = 0;
            }
          }
          for (int j = 0; j < currentMenu.pointCount; j++) {
            // Points drift by randomInt(4) / 2 and are pushed back toward x 80..104; each rises by
            // randomInt(3) + 2 and restarts at y 108 once it reaches 73 or less.
            currentMenu.points[j][0] += randomInt(4) / 2 + 2 * (currentMenu.points[j][0] < 80 ? 1 : 0) - 2 * (currentMenu.points[j][0] > 104 ? 1 : 0);

            if (currentMenu.points[j][1] > 73)
              currentMenu.points[j][1] -= (randomInt(3) + 2);
            else
              currentMenu.points[j][1] = 108;
          }
        }
        break;
      case 1:
        // From 1 s to 4 s one point per frame is added with a random position and speed; after 4 s
        // all move by their speed while segmentCount counts down from 153 by one per frame and
        // intensity rises.
        if ((elapsed > 1000) && (elapsed <= 4000)) {
          currentMenu.highlight = true;
          currentMenu.intensity = 0;
          if (currentMenu.points == null) {
            currentMenu.points = new int[40][4];
            currentMenu.segmentCount = 153;
          }
          if (currentMenu.pointCount < 38) {
            currentMenu.points[currentMenu.pointCount][0] = randomInt(50);
            currentMenu.points[currentMenu.pointCount][1] = randomInt(50);
            currentMenu.points[currentMenu.pointCount][2] = randomInt(60);
            currentMenu.points[currentMenu.pointCount][3] = randomInt(60);
            currentMenu.pointCount += 1;
          }
          break;
        }
        if (elapsed > 4000) {
          currentMenu.intensity += 1;
          if (currentMenu.segmentCount > 0)
            currentMenu.segmentCount -= 1;
          else {
            currentMenu.segmentCount = 0;
          }
          for (int j = 0; j < currentMenu.pointCount; j++) {
            currentMenu.points[j][0] += currentMenu.points[j][2];
            currentMenu.points[j][1] += currentMenu.points[j][3];
          }
          currentMenu.highlight = false;
        }
        break;
      case 2:
        // After 1 s points start at 0, 0 with sideways speed randomInt(10) and upward speed 30 +
        // randomInt(20) that drops by 3 each frame, so they rise, fall back and restart once y
        // passes 200; from 5.5 s three are removed per frame.
        if (elapsed > 1000) {
          if (currentMenu.points == null) {
            currentMenu.points = new int[50][4];
          }
          currentMenu.highlight = true;

          if (elapsed < 5500) {
            if (currentMenu.pointCount < 48) {
              currentMenu.points[currentMenu.pointCount][0] = 0;
              currentMenu.points[currentMenu.pointCount][1] = 0;
              currentMenu.points[currentMenu.pointCount][2] = randomInt(10);
              currentMenu.points[currentMenu.pointCount][3] = (30 + randomInt(20));
              currentMenu.pointCount += 1;
            }
          } else {
            currentMenu.highlight = false;
            currentMenu.pointCount -= 3;
            if (currentMenu.pointCount < 0) {
              currentMenu.pointCount = 0;
            }
          }
          for (int j = 0; j < currentMenu.pointCount; j++) {
            currentMenu.points[j][0] += currentMenu.points[j][2];
            currentMenu.points[j][1] -= currentMenu.points[j][3];
            currentMenu.points[j][3] -= 3;
            if (currentMenu.points[j][1] > 200) {
              currentMenu.points[j][0] = 0;
              currentMenu.points[j][1] = 0;
              currentMenu.points[j][2] = randomInt(10);
              currentMenu.points[j][3] = (30 + randomInt(20));
            }
          }
        }
        break;
      case 3:
        // For the first 2 s only the beam's start rectangle and its moved and grown end rectangle
        // are set up.
        if (elapsed < 2000) {
          if (currentMenu.beamArea == null) {
            currentMenu.beamArea = new ClipRect(91, 73, 91, 79);
            startRect = new ClipRect(currentMenu.beamArea);
            endRect = new ClipRect(currentMenu.beamArea);
            endRect.offset(-100, 2);
            endRect.grow(200, -3);
            currentMenu.intensity = 0;
            currentMenu.segmentCount = 0;
            currentMenu.pointCount = 0;
          }
          break;
        }
        if (elapsed < 2900) {
          if (currentMenu.segmentCount == 0)
            currentMenu.segmentCount = 1;
          else {
            currentMenu.segmentCount = -1;
          }
          // The beam spreads over 800 ms of the 900 ms window, so percent is capped at 100.
          // Intensity fades with it, with a third of the remainder added below 80 %: at 50 % it is
          // 127 + (255 - 127) / 3 = 169.
          int percent = (elapsed - 2000) * 100 / 800;
          currentMenu.blinkInterval = 0;
          if (percent > 100)
            percent = 100;
          currentMenu.beamArea = interpolate(startRect, endRect, percent);

          currentMenu.intensity = (255 * (100 - percent) / 100);
          if (percent < 80) {
            currentMenu.intensity += (255 - currentMenu.intensity) / 3;
          }

          currentMenu.highlight = true;
          if (currentMenu.points == null) {
            currentMenu.points = new int[40][4];
            currentMenu.pointCount = 0;
          }
          // Three points per frame while fewer than 37 exist, so at most 39 fill the 40-row array.
          if (currentMenu.pointCount < 37) {
            for (int k = 0; k < 3; k++) {
              currentMenu.points[currentMenu.pointCount][0] = randomInt(currentMenu.beamArea.getWidth() * 2);
              currentMenu.points[currentMenu.pointCount][1] = randomInt(currentMenu.beamArea.getHeight() * 10);
              currentMenu.points[currentMenu.pointCount][2] = 0;
              currentMenu.points[currentMenu.pointCount][3] = (15 + randomInt(15));
              currentMenu.pointCount += 1;
            }
          }
          break;
        }
        // From 3.8 s points fall with growing speed and bounce at 340 with half their speed
        // reversed; slow points near the floor stop.
        if (elapsed >= 3800) {
          currentMenu.intensity = 0;
          if (currentMenu.cursorState < 0)
            currentMenu.cursorState = 0;
          for (int k = 0; k < currentMenu.pointCount; k++) {
            currentMenu.points[k][1] += currentMenu.points[k][2];
            currentMenu.points[k][2] += currentMenu.points[k][3];

            if (currentMenu.points[k][1] > 340) {
              currentMenu.points[k][2] = (-currentMenu.points[k][2]);
              currentMenu.points[k][2] /= 2;
            }
            if ((currentMenu.points[k][2] < 15) && (currentMenu.points[k][2] > -15) && (currentMenu.points[k][1] > 329)) {
              currentMenu.points[k][2] = 0;
              currentMenu.points[k][3] = 0;
            }

            if (elapsed >= 4800) {
              currentMenu.highlight = false;
            }
          }
        }
        break;
      case 4: {
        // A narrow vertical beam, set up on the first frame, widens over 1.5 s from the 1.5 s mark
        // while intensity goes from 0 to 5.
        if (currentMenu.beamArea == null) {
          currentMenu.highlight = true;
          currentMenu.beamArea = new ClipRect(89, 0, 90, 95);
          startRect = new ClipRect(currentMenu.beamArea);
          endRect = new ClipRect(currentMenu.beamArea);
          endRect.offset(-3, 0);
          endRect.grow(6, 0);
          currentMenu.intensity = 0;
          currentMenu.pointCount = 0;
        }
        if (currentMenu.points == null) {
          currentMenu.points = new int[20][2];
          currentMenu.pointCount = 0;
        }
        if (elapsed > 1500) {
          int percent;
          if ((percent = (elapsed - 1500) * 100 / 1500) > 100)
            percent = 100;
          currentMenu.beamArea = interpolate(startRect, endRect, percent);
          currentMenu.intensity = (percent / 20);
          currentMenu.segmentCount = randomInt(2);
        }
        if (elapsed > 3500) {
          currentMenu.highlight = true;
          // After 3.5 s three points are added per frame while fewer than 15 exist, so at most 17
          // of the 20 rows are used: the first of each triple enters at the left edge, the second
          // at the top right, the third at the bottom right.
          if (currentMenu.pointCount < 15) {
            currentMenu.points[currentMenu.pointCount][0] = 0;
            currentMenu.points[currentMenu.pointCount][1] = randomInt(10);
            currentMenu.pointCount += 1;

            currentMenu.points[currentMenu.pointCount][0] = (128 - randomInt(10));
            currentMenu.points[currentMenu.pointCount][1] = 0;
            currentMenu.pointCount += 1;

            currentMenu.points[currentMenu.pointCount][0] = 128;
            currentMenu.points[currentMenu.pointCount][1] = (149 - randomInt(10));
            currentMenu.pointCount += 1;
          }
        }

        // Each triple member moves by randomInt(10) + 20 along its edge and wraps when it leaves
        // the screen.
        for (int k = 0; k < currentMenu.pointCount; k += 3) {
          currentMenu.points[k][1] += (currentMenu.points[k][1] > 149 ? -150 : randomInt(10) + 20);
        }

        for (int k = 1; k < currentMenu.pointCount; k += 3) {
          currentMenu.points[k][0] -= (currentMenu.points[k][0] < 0 ? -128 : randomInt(10) + 20);
        }

        for (int k = 2; k < currentMenu.pointCount; k += 3) {
          currentMenu.points[k][1] -= (currentMenu.points[k][1] < 0 ? -149 : randomInt(10) + 20);
        }
        break;
      }
      default:
        break;
      }

      // The cursor toggles each frame between 2 and 3.5 s and then stays 0.
      if (elapsed > 3500) {
        currentMenu.cursorState = 0;
      } else if (elapsed > 2000) {
        if (currentMenu.cursorState < 0)
          currentMenu.cursorState = 0;
        else {
          currentMenu.cursorState ^= 1;
        }
      }
      // Every 100 ms leftFace cycles 0, 1, 2 and rightFace takes its old value: leftFace 2 gives
      // rightFace 2 and leftFace 0. From 6.5 s both stay at 2.
      if (now - lastFaceMillis > 100L) {
        if (elapsed < 6500) {
          currentMenu.rightFace = currentMenu.leftFace++;
          currentMenu.leftFace %= 3;
          currentMenu.rightFace %= 3;
          lastFaceMillis = now;
        } else {
          currentMenu.leftFace = 2;
          currentMenu.rightFace = 2;
        }
      }

      // After 8 s the animation's data is dropped and nextAction picks what follows: a time entry
      // after a date sign, the first fortune page after a level, the player summary after the
      // birth time, popup 172 after the partner's ascendant.
      if (elapsed > 8000) {
        currentMenu.highlight = false;
        currentMenu.points = null;
        currentMenu.beamArea = null;
        switch (nextAction) {
        case 53:
          currentMenu.clearCards();
          currentMenu = buildTextCard(textTable[10][0], textTable[1][0], null, 53, '(', 1);
          currentMenu.cards[0].setEditing(true);
          gameState = 0;
          break;
        case 57:
          currentMenu.clearCards();
          currentMenu = buildTextCard(textTable[5][0], textTable[1][0], rectBottom, 57, '(', 1);
          currentMenu.cards[0].setEditing(true);
          gameState = 0;
          break;
        case 70: {
          currentMenu.clearCards();
          fortuneIndex = (20 + signLevel);
          String header = new StringBuffer().append("\r\n#             ").append(textTable[57][signLevel]).append("\r\n").toString();
          if (ascendantLevel >= 0) {
            header = new StringBuffer().append(header).append("#             ").append(textTable[57][ascendantLevel]).append("\r\n").toString();
            fortuneIndex = (28 + pairTable[signLevel][ascendantLevel]);
          }
          header = new StringBuffer().append(header).append("\r\n^").toString();
          currentMenu = buildMenu(textTable[55][0], new StringBuffer().append(header).append(readText(fortuneIndex)).toString(), null, 4, 70, 'd');
          setMode(0, 4);
          break;
        }
        case 77:
          askPartner = true;
          currentMenu.clearCards();
          selectedSign = birthSign;
          currentMenu = buildMenu("", null, rectBottom, 4, 77, 'd');
          setMode(0, 4);
          break;
        case 172:
          endRect = new ClipRect(rectTop.left, 34, rectTop.right, 85);
          startRect = new ClipRect(rectTop.left, 65, rectTop.right, 65);
          popupMenu = buildBackedMenu("", readText(3), startRect, 1, 172, 'e', g);
          break;
        default:
          break;
        }

        currentMenu.update();
        stateStart = System.currentTimeMillis();
      }
      currentMenu.draw(g);
      return;
    }
    default:
      break;
    }
  }

  /**
   * Upper-cases the first character and every character after a space, so "anna maria" gives "Anna
   * Maria". The text must not be empty; callers trim and reject empty names first.
   */
  public static final String capitalize(String text) {
    char[] chars = text.toCharArray();
    chars[0] = Character.toUpperCase(chars[0]);
    for (int i = chars.length - 2; i != -1; i--) {
      if (chars[i] == ' ')
        chars[i + 1] = Character.toUpperCase(chars[i + 1]);
    }
    return new String(chars);
  }

  /**
   * Shows this canvas full screen on cMIDlet.instance's display and starts the thread that runs
   * the frame loop.
   */
  public GameCanvas() {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    setFullScreenMode(true);
    new Thread(this).start();
  }

  /**
   * A press replaces the held bits rather than adding to them, so only the last key counts.
   */
  public final void keyPressed(int keyCode) {
    keysHeld = mapKey(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    keysHeld = mapKey(keyCode);
  }

  /**
   * A key already seen by a paint is cleared at once; one pressed and released between paints is
   * only flagged, so the next paint still sees it pressed and then clears it.
   */
  public final void keyReleased(int keyCode) {
    if ((keysDown & mapKey(keyCode)) != 0) {
      keysHeld &= ~mapKey(keyCode);
      return;
    }
    keysReleased |= mapKey(keyCode);
  }

  /**
   * Turns a key code into one bit: -1..-4 give 1, 2, 4 and 8, -6 and -7 give 16 and 32, -10 gives
   * 64, -8 and -5 give 1048576 and 2097152; '1'..'9' give 256 shifted by the digit minus one, '0'
   * 131072, '*' 262144 and '#' 524288. Other codes give 0.
   */
  private int mapKey(int keyCode) {
    switch (keyCode) {
    case -10:
      return 64;
    case -8:
      return 1048576;
    case -7:
      return 32;
    case -6:
      return 16;
    case -5:
      return 2097152;
    case -4:
      return 8;
    case -3:
      return 4;
    case -2:
      return 2;
    case -1:
      return 1;
    case 35:
      return 524288;

    case 42:
      return 262144;

    case 48:
      return 131072;

    case 49:
      return 256;

    case 50:
      return 512;

    case 51:
      return 1024;

    case 52:
      return 2048;

    case 53:
      return 4096;

    case 54:
      return 8192;

    case 55:
      return 16384;

    case 56:
      return 32768;

    case 57:
      return 65536;
    }
    return 0;
  }

  /**
   * Ends a pause: shows the canvas again if needed, marks the whole screen for redraw, then asks
   * for a repaint.
   */
  public final void refresh() {
    if (paused) {
      paused = false;
      // Naming the canvas that is already shown makes MicroEmulator hide it again after showing it.
      if (!isShown())
        Display.getDisplay(cMIDlet.instance).setCurrent(this);

      if (currentMenu != null)
        currentMenu.redrawFlags |= 255;
    }
    repaint();
  }

  public final void pauseGame() {
    paused = true;
  }

  /**
   * Waits until millis have passed since frameStart, sleeping 1 ms at a time, so a frame that
   * already took longer returns at once.
   */
  public static final void waitFrame(long millis) {
    while (System.currentTimeMillis() - frameStart < millis) {
      Thread.yield();
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Frame loop: each pass paints synchronously through serviceRepaints, so drawState runs inside
   * paint, then waits out the rest of 50 ms. State -9 makes the first frame start loading. While
   * paused nothing is painted but the loop keeps its pace; state 255 ends the loop and the
   * application.
   */
  public final void run() {
    gameState = -9;
    frameCounter = 0L;
    while (gameState != 255) {
      frameStart = System.currentTimeMillis();
      if (!paused) {
        repaint();
        serviceRepaints();
      }
      waitFrame(50L);
      frameCounter += 1L;
      if (frameCounter % 50L == 0L)
        System.gc();
    }
    cMIDlet.instance.destroyApp(true);
  }

  /**
   * keysPressed gets the bits held now but not at the last paint, so a held key acts once:
   * keysDown 0 and keysHeld 16 give 16, and the next paint, with both 16, gives 0.
   */
  public final void paint(Graphics g) {
    keysPressed = (~keysDown & keysHeld);

    keysDown = keysHeld;
    drawState(g);

    // A key flagged as released, or the single bit 16 or 32, is dropped after this frame so it
    // does not stay held.
    if ((keysReleased != 0) || (keysHeld == 16) || (keysHeld == 32)) {
      keysHeld = 0;
    }
    keysReleased = 0;
  }

  /**
   * Clears key state, pauses drawing and notes when the canvas was hidden.
   */
  public final void hideNotify() {
    keysReleased = (keysDown = keysHeld = keysPressed = 0);

    paused = true;
    hideTime = System.currentTimeMillis();
  }

  public final void showNotify() {
    keysReleased = (keysDown = keysHeld = keysPressed = 0);

    if (hideTime != 0L) {
      pausedMillis = (System.currentTimeMillis() - hideTime);
      hideTime = 0L;
    }
    // stateStart moves forward by the hidden time so transitions and animations continue where
    // they stopped, but never past now.
    if (pausedMillis > 0L) {
      stateStart += pausedMillis;
      pausedMillis = 0L;
      if (stateStart > System.currentTimeMillis())
        stateStart = System.currentTimeMillis();
    }
    if (currentMenu != null)
      currentMenu.redrawFlags = 255;
    else
      selectedPage = -9;
    paused = false;
    repaint();
    // MicroEmulator calls showNotify before the canvas is current; serviceRepaints waits until then.
    if (isShown())
      serviceRepaints();
  }

  /**
   * Keeps graphics for advanceProgress and draws the bar's 101 by 3 frame at 14, 120; progress
   * restarts at 0.
   */
  public final void startProgress(Graphics graphics) {
    this.graphics = graphics;
    this.graphics.setColor(8360092);
    this.graphics.drawRect(14, 120, 101, 3);
    this.progress = 0;
  }

  /**
   * Adds amount to progress, clamped to 0..100, redraws the frame and fills (100 * progress + 50)
   * / 100 pixels, which for whole numbers equals progress: 37 fills 37 pixels. startProgress must
   * have run first.
   */
  public final void advanceProgress(int amount) {
    progress += amount;
    if (progress > 100) {
      progress = 100;
    }
    if (progress < 0) {
      progress = 0;
    }
    this.graphics.setColor(8360092);
    this.graphics.drawRect(14, 120, 101, 3);

    int width = (100 * progress + 50) / 100;
    this.graphics.fillRect(15, 121, width, 2);
  }
}
