import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {
   public final void updateStage() {
      try {
         if (System.currentTimeMillis() > stageStartTime + (long)(stageThresholds[MidiStream.currentTrack + 1] - stageThresholds[MidiStream.currentTrack] - (MidiStream.currentTrack == 3 ? -100 : 200))) {
            MidiStream.stopPlayer();
         }

      } catch (Exception exception) {
      }
   }

   public static long frameCount = 0L;
   public static Random random = new Random();
   public static boolean hasSaveRecord = false;
   public static Image[] images;
   public static int[][][][] tables;
   public static String[][] texts;
   public static Battlefield currentScreen = null;
   public static Battlefield overlayScreen = null;
   public static long lastRepaintTime;
   public static byte selectedSign = -1;
   public static byte animOffset = 0;
   public int animPhase;
   public static String[] choices = null;
   public static String[] saveLabels = null;
   public static String inputName = "#";
   public static String birthDate;
   public static String birthTime;
   public static byte birthSign = -1;
   public static byte ascendantSign = -1;
   public static byte slotIndex = -1;
   public static String testName = "#";
   public static String partnerDate;
   public static String partnerTime;
   public static String testNote = "";
   public static byte partnerSign = -1;
   public static byte partnerAscendant = -1;
   public static byte choiceIndex = -1;
   public static String savedName = "#";
   public static String savedPartnerDate;
   public static String savedPartnerTime;
   public static String savedNote = "";
   public static byte signLevel = -1;
   public static byte ascendantLevel = -1;
   public static boolean matchMode = false;
   public static boolean showHints = true;
   public static int selectedStone = -1;
   public static int[] buttonX = new int[]{156, 129, 166, 142, 168};
   public static int[] buttonY = new int[]{62, 86, 175, 217, 240};
   public static final ClipRect slotRectTop = new ClipRect(26, 243, 214, 261);
   public static final ClipRect slotRectMid = new ClipRect(26, 22, 214, 259);
   public static final ClipRect slotRectLow = new ClipRect(26, 150, 214, 150);
   public static final ClipRect screenRect = new ClipRect(0, 0, 240, 281);
   public static byte[][] signPairs = new byte[][]{{0, 1, 2, 3}, {1, 4, 5, 6}, {2, 5, 7, 8}, {3, 6, 8, 9}};
   public static byte[] monthDays = new byte[]{19, 20, 21, 22, 22, 22, 22, 21, 21, 19, 18, 20};
   public static String resourcePath;
   public static InputStream dataStream = null;
   public static int recordCount = 0;
   public static long[] textOffsets;
   public static String dataPath;
   public static int headerCount;
   public static int[] offsets;
   public static int headerSize;
   public static int[] sizes;
   public static int pendingSound = -1;
   public static boolean soundOn = false;
   public static MidiStream soundManager;
   public static ClipRect fromRect;
   public static ClipRect toRect;
   public static int nextState = -199;
   public static long stateStartTime = 0L;
   public static int[] easeTable = new int[]{1, 3, 7, 13, 27, 50, 78, 92, 98, 100};
   public static int easeSteps = 10;
   public static long pauseStart = 0L;
   public static long pausedDuration = 0L;
   public static int loadStep = 0;
   public static int[] stageThresholds = new int[]{0, 1500, 3300, 4900, 5900, 14500, 21900, 29300, 36700, 43900, 49500};
   public static long stageStartTime;
   public static long lastFrameStart;
   public static int inputLock = 0;
   public static int prevKeys = 0;
   public static int pressedKeys = 0;
   public static int currentKeys = 0;
   private static int releasedKeys = 0;
   public static int appState = 255;
   public static boolean paused = false;
   public static boolean trackTime = true;
   public static boolean altKeyMap = false;

   public static final void loadOffsets(String path) {
      dataPath = path;

      try {
         InputStream in = path.getClass().getResourceAsStream(path);
         headerCount = in.read() & 255;
         headerCount += (in.read() & 255) << 8;
         headerSize = 2 + 4 * headerCount;
         offsets = new int[headerCount];
         sizes = new int[headerCount];

         for (int index = 0; index < headerCount; index++) {
            offsets[index] = in.read() & 255;
            offsets[index] += (in.read() & 255) << 8;
            offsets[index] += (in.read() & 255) << 16;
            offsets[index] += (in.read() & 255) << 24;
            if (index != 0) {
               sizes[index - 1] = offsets[index] - offsets[index - 1];
            }
         }

         in.close();
         System.gc();
      } catch (Exception exception) {
      }
   }

   public static final int randomOffset(int range) {
      if (range == 0) {
         return 0;
      } else {
         int value;
         return (value = random.nextInt() % range) > range / 2 ? value - range : value;
      }
   }

   public final Battlefield createListScreen(int imageIndex, int kind) {
      ClipRect area = new ClipRect(0, 0, 240, 299);
      ClipRect itemRect = new ClipRect(10, 37, 230, 279);
      if (kind == -2) {
         itemRect = area;
      }

      int[] icons = new int[]{imageIndex, -1, -1, -1};
      Battlefield screen = new Battlefield(area, kind, "", 'i');
      screen.addUnit(new FormItem(screen, itemRect, "", icons, 7, 0, 4));
      return screen;
   }

   public final Battlefield createTextScreen(String title, String body, ClipRect area, int font, int kind, char style) {
      int[] icons = new int[]{-1, -1, -1, -1};
      if (area == null) {
         area = new ClipRect(currentScreen.viewport);
      }

      Battlefield screen = new Battlefield(area, kind, title, style);
      icons[0] = 12;
      ClipRect textRect;
      FormItem last;
      if (kind == 73) {
         (textRect = new ClipRect(area)).setOrigin(0, 0);
         FormItem textItem;
         (textItem = new FormItem(screen, textRect, body, null, 4, 0, font)).interactive = false;
         screen.addUnit(textItem);
         icons[1] = 14 + selectedSign;
         ClipRect iconRect = new ClipRect(0, 9, 45, 56);
         (last = new FormItem(screen, iconRect, "", icons, 7, 0, font)).interactive = false;
         screen.addUnit(last);
      } else if (kind != 71 && kind != 70) {
         if (kind == 76) {
            String summary = texts[15][0]
               + "\r\n"
               + "^   "
               + savedName
               + "\r\n"
               + "\r\n"
               + "#"
               + texts[22][0]
               + "\r\n"
               + "^   "
               + texts[57][signLevel]
               + "\r\n"
               + "   "
               + (ascendantLevel < 0 ? " " : texts[57][ascendantLevel])
               + "\r\n"
               + "\r\n"
               + texts[16][0]
               + "\r\n"
               + "^   "
               + texts[56][partnerSign]
               + "\r\n"
               + texts[17][0]
               + "\r\n"
               + "^   "
               + (partnerAscendant < 0 ? " n/a" : texts[56][partnerAscendant])
               + "\r\n"
               + "\r\n"
               + "#"
               + texts[29][0]
               + "\r\n"
               + "^   "
               + (savedNote.length() == 0 ? " n/a" : savedNote)
               + "\r\n"
               + "\r\n"
               + texts[18][0]
               + "\r\n"
               + "^   "
               + savedPartnerDate
               + "\r\n"
               + texts[19][0]
               + "\r\n"
               + "^   "
               + (savedPartnerTime.compareTo("") == 0 ? " n/a" : savedPartnerTime)
               + "\r\n";
            (textRect = new ClipRect(area)).setOrigin(0, 10);
            FormItem textItem;
            (textItem = new FormItem(screen, textRect, summary, null, 4, 0, font)).interactive = false;
            screen.addUnit(textItem);
            icons[1] = 38 + signLevel;
            ClipRect iconRect = new ClipRect(area.getWidth() - 50, 60, area.getWidth() - 50 + 45, 107);
            FormItem compatIcon;
            (compatIcon = new FormItem(screen, iconRect, "", icons, 7, 0, font)).interactive = false;
            screen.addUnit(compatIcon);
            icons[1] = 14 + partnerSign;
            iconRect.move(0, 67);
            (last = new FormItem(screen, iconRect, "", icons, 7, 0, font)).interactive = false;
            screen.addUnit(last);
         } else if (kind == 77) {
            String summary = texts[15][0]
               + "\r\n"
               + "^   "
               + inputName
               + "\r\n"
               + "\r\n"
               + texts[16][0]
               + "\r\n"
               + "^   "
               + texts[56][birthSign]
               + "\r\n"
               + texts[17][0]
               + "\r\n"
               + "^   "
               + texts[56][ascendantSign]
               + "\r\n"
               + "\r\n"
               + texts[18][0]
               + "\r\n"
               + "^   "
               + birthDate
               + "\r\n"
               + texts[19][0]
               + "\r\n"
               + "^   "
               + birthTime;
            (textRect = new ClipRect(area)).setOrigin(0, 10);
            FormItem textItem;
            (textItem = new FormItem(screen, textRect, summary, null, 4, 0, font)).interactive = false;
            screen.addUnit(textItem);
            ClipRect iconRect = new ClipRect(area.getWidth() - 50, 50, area.getWidth() - 50 + 45, 97);
            icons[1] = 14 + birthSign;
            (last = new FormItem(screen, iconRect, "", icons, 7, 0, font)).interactive = false;
            screen.addUnit(last);
         } else {
            (textRect = new ClipRect(area)).setOrigin(0, 0);
            (last = new FormItem(screen, textRect, body, null, 4, 0, font)).interactive = false;
            screen.addUnit(last);
         }
      } else {
         (textRect = new ClipRect(area)).setOrigin(0, 0);
         FormItem textItem;
         (textItem = new FormItem(screen, textRect, body, null, 4, 0, font)).interactive = false;
         screen.addUnit(textItem);
         icons[1] = 38 + signLevel;
         ClipRect iconRect = new ClipRect(0, 9, 45, 56);
         (last = new FormItem(screen, iconRect, "", icons, 7, 0, font)).interactive = false;
         screen.addUnit(last);
      }

      textRect.move(0, last.region.getHeight());
      return screen;
   }

   public final Battlefield createImageScreen(String title, String body, ClipRect area, int font, int kind, char style, Graphics graphics) {
      int[] icons = new int[]{-1, -1, -1, -1};
      Battlefield screen;
      (screen = new Battlefield(area, kind, title, style)).snapshot = Image.createImage(240, 281);
      Graphics snapshotGraphics = screen.snapshot.getGraphics();
      // capture the current screen as the backdrop of the popup
      currentScreen.dirty |= 31;
      currentScreen.render(snapshotGraphics);
      ClipRect textRect;
      (textRect = new ClipRect(area)).setOrigin(0, 0);
      FormItem textItem;
      (textItem = new FormItem(screen, textRect, body, icons, 4, 0, font)).interactive = false;
      screen.addUnit(textItem);
      appState = 11;
      stateStartTime = System.currentTimeMillis();
      pendingSound = 2;
      return screen;
   }

   public final Battlefield createLabelScreen(String title, String text, ClipRect area, int kind, char mode, int font) {
      if (area == null) {
         area = new ClipRect(currentScreen.viewport);
      }

      ClipRect fieldRect = new ClipRect(0, 0, area.getWidth(), 18);
      int length = 10;
      Battlefield screen = new Battlefield(area, kind, title, 'd');
      if ((mode & 32) != 0) {
         fieldRect.move(65, 0);
         length = 5;
      } else if ((mode & 4) != 0) {
         fieldRect.move(48, 0);
      } else if ((mode & 8) != 0) {
         fieldRect.move(5, 0);
         length = 15;
      }

      FormItem field;
      (field = new FormItem(screen, fieldRect, text, null, 5, 0, font)).textLength = length;
      field.inputMode = mode;
      screen.addUnit(field);
      return screen;
   }

   public final Battlefield createChoiceScreen(String title, String[] items, int count, ClipRect area, int kind, int itemStyle, int font) {
      if (area == null) {
         area = new ClipRect(currentScreen.viewport);
      }

      ClipRect baseRect = new ClipRect(area);
      ClipRect itemRect = new ClipRect(baseRect);
      FormItem item = null;
      int[] icons = new int[]{-1, -1, -1, -1};
      Battlefield screen;
      if (kind == -10) {
         screen = new Battlefield(area, kind, title, 'e');
      } else {
         screen = new Battlefield(area, kind, title, 'd');
      }

      int spacing = 0;
      switch (kind) {
         case -10:
            icons[0] = 4;
            icons[1] = 4;
            break;
         case 13:
            spacing = 6;
            icons[1] = 8;
            itemRect = new ClipRect(5, 15, area.getWidth() - 10, 33);
            break;
         case 14:
            icons[1] = 8;
            itemRect = new ClipRect(5, 5, area.getWidth() - 10, 23);
            break;
         case 48:
         case 50:
            itemRect = new ClipRect(5, 0, area.getWidth() - 10, 18);
            break;
         case 72:
            icons[1] = 8;
            itemRect = new ClipRect(5, 10, area.getWidth() - 10, 28);
            break;
         case 74:
         case 75:
            icons[1] = 8;
            itemRect = new ClipRect(0, 0, area.getWidth() - 10, 46);
            spacing = 6;
            break;
         default:
            itemRect = new ClipRect(5, 0, area.getWidth() - 10, 18);
            new ClipRect(0, 113, 240, 131);
            break;
      }

      for (int index = 0; index < count; index++) {
         if (itemStyle == 6) {
            itemRect = new ClipRect(
               buttonX[index], buttonY[index], buttonX[index] + images[icons[0]].getWidth(), buttonY[index] + images[icons[0]].getHeight() + 1
            );
            item = new FormItem(screen, itemRect, items[index], icons, 6, 1, 4);
         } else if (itemStyle == 9) {
            if (kind != 74 && kind != 75) {
               if (kind == 50) {
                  item = new FormItem(screen, itemRect, items[index], icons, 9, 1, 1);
               } else {
                  item = new FormItem(screen, itemRect, items[index], icons, 9, 1, 4);
               }
            } else {
               // the first character of a save label holds its compatibility icon
               byte iconIndex = (byte)Integer.valueOf(items[index].substring(0, 1)).intValue();
               icons[3] = iconIndex < 8 ? 38 + iconIndex : -1;
               item = new FormItem(screen, itemRect, "           " + items[index].substring(1), icons, 9, 1, 4);
            }

            itemRect.move(0, itemRect.getHeight() + spacing);
         }

         screen.addUnit(item);
      }

      return screen;
   }

   public final void performLoadStep(int step) {
      try {
         switch (step) {
            case 2:
               choices = new String[3];
               if (hasRecords()) {
                  loadSave(1);
                  break;
               }

               hasSaveRecord = true;
               break;
            case 3:
               soundManager = new MidiStream("/snd");
               loadOffsets("/gfx");
               break;
            case 4: {
               resourcePath = new String("/txt.d");
               dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
               int magic = (dataStream.read() & 255) + ((dataStream.read() & 255) << 8) + ((dataStream.read() & 255) << 16)
                  + ((dataStream.read() & 255) << 24);
               long position = 4L;
               if (magic != -1377724576) {
                  appState = 255;
               } else {
                  recordCount = dataStream.read() & 255;
                  recordCount += (dataStream.read() & 255) << 8;
                  recordCount += (dataStream.read() & 255) << 16;
                  recordCount += (dataStream.read() & 255) << 24;
                  position += 4L;
                  // the first 48 records are long texts read on demand
                  textOffsets = new long[48];

                  for (int index = 0; index < 48; index++) {
                     textOffsets[index] = position;
                     int length = (dataStream.read() & 255) + ((dataStream.read() & 255) << 8);
                     if (dataStream.skip((long)length) != (long)length) {
                        appState = 255;
                     }

                     position += (long)(length + 2);
                  }

                  texts = new String[recordCount - 48][];
                  String[] parts = new String[12];

                  for (int index = 0; index < recordCount - 48; index++) {
                     int length = (dataStream.read() & 255) + ((dataStream.read() & 255) << 8);
                     byte[] bytes = new byte[length];
                     new DataInputStream(dataStream).readFully(bytes);
                     String record = new String(bytes);
                     int separator = 0;
                     int start = 0;
                     int partCount = 0;

                     // parts of a record are separated by '&'
                     while (separator != -1) {
                        if ((separator = record.indexOf('&', start)) == -1) {
                           parts[partCount++] = new String(record.substring(start, record.length()));
                           continue;
                        }

                        parts[partCount++] = new String(record.substring(start, separator));
                        start = separator + 1;
                     }

                     texts[index] = new String[partCount];

                     for (int part = 0; part < partCount; part++) {
                        texts[index][part] = new String(parts[part]);
                     }
                  }
               }

               dataStream.close();
               dataStream = null;
               birthDate = texts[0][0];
               birthTime = texts[1][0];
               partnerDate = texts[0][0];
               partnerTime = texts[1][0];
               dataStream = dataPath.getClass().getResourceAsStream(dataPath);
               dataStream.skip((long)headerSize);
               break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
               loadImages(step - 5);
               break;
            case 11:
               dataStream.close();
               dataStream = null;
               loadTables();
               initGlyphs();
               renderTitleImage();
               break;
            default:
               break;
         }
      } catch (Exception exception) {
      }
   }

   private static void renderTitleImage() {
      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(240, 281)).getGraphics()).drawImage(images[11], 0, 0, 20);

      for (int index = 0; index < 5; index++) {
         drawText(texts[53][index], buttonX[index] + 28, buttonY[index] + 2, graphics, 1);
      }

      images[11] = image;
   }

   public static final void loadImages(int batch) {
      try {
         for (int index = 0; index < 9; index++) {
            if (index + 9 * batch < 48) {
               byte[] bytes = new byte[sizes[index + 9 * batch]];
               new DataInputStream(dataStream).readFully(bytes, 0, sizes[index + 9 * batch]);
               images[index + 9 * batch] = Image.createImage(bytes, 0, sizes[index + 9 * batch]);
            }
         }
      } catch (Exception exception) {
      }
   }

   private void drawProgressBar(Graphics graphics, int progress) {
      graphics.setColor(8360092);
      graphics.drawRect(45, 210, 150, 3);
      graphics.fillRect(45, 210, progress * 150 / 11, 3);
   }

   public static final int easeInt(int value, long percent) {
      if (percent >= 100L) {
         return value;
      } else {
         int step = (int)((long)easeSteps * (percent & 255L) / 100L);
         return value * easeTable[step] / 100;
      }
   }

   public final ClipRect easeRect(ClipRect from, ClipRect to, long percent) {
      ClipRect result = new ClipRect(0, 0, 0, 0);
      if (percent >= 100L) {
         return to;
      } else {
         int step = easeSteps * (int)percent / 100;
         result.left = from.left + (to.left - from.left) * easeTable[step] / 100;
         result.top = from.top + (to.top - from.top) * easeTable[step] / 100;
         result.right = from.right + (to.right - from.right) * easeTable[step] / 100;
         result.bottom = from.bottom + (to.bottom - from.bottom) * easeTable[step] / 100;
         return result;
      }
   }

   public final String readText(int index) {
      String text = null;
      dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);

      try {
         if (dataStream.skip(textOffsets[index]) != textOffsets[index]) {
            appState = 255;
         }

         int length = (dataStream.read() & 255) + ((dataStream.read() & 255) << 8);
         byte[] bytes = new byte[length];
         new DataInputStream(dataStream).readFully(bytes);
         text = new String(bytes);
         dataStream.close();
         dataStream = null;
      } catch (Exception exception) {
         appState = 255;
      }

      return text;
   }

   public static final void loadTables() {
      try {
         String path = new String("/nb.d");
         InputStream in = path.getClass().getResourceAsStream(path);
         int magic = (in.read() & 255) + ((in.read() & 255) << 8) + ((in.read() & 255) << 16) + ((in.read() & 255) << 24);
         if (magic != -1377724576) {
            appState = 255;
         } else {
            int tableCount = (in.read() & 255) + ((in.read() & 255) << 8) + ((in.read() & 255) << 16) + ((in.read() & 255) << 24);
            tables = new int[tableCount][][][];

            // each table: two skipped bytes, section count, row count, column counts, then the sections
            for (int table = 0; table < tableCount; table++) {
               in.read();
               in.read();
               int sections = in.read() & 255;
               tables[table] = new int[sections + 1][][];
               tables[table][0] = new int[2][sections + 1];
               tables[table][0][0][0] = sections;
               tables[table][0][0][1] = in.read() & 255;

               for (int section = 0; section < sections; section++) {
                  tables[table][0][1][section] = in.read() & 255;
               }

               for (int section = 1; section <= sections; section++) {
                  tables[table][section] = new int[tables[table][0][0][1]][tables[table][0][1][section - 1]];

                  for (int row = 0; row < tables[table][0][0][1]; row++) {
                     for (int column = 0; column < tables[table][0][1][section - 1]; column++) {
                        tables[table][section][row][column] = in.read() & 255;
                     }
                  }
               }
            }
         }

         in.close();
      } catch (Exception exception) {
      }

      // scale the coordinates of the first table to the screen
      for (int section = 1; section < 13; section++) {
         for (int column = 0; column < tables[0][0][1][section - 1]; column++) {
            tables[0][section][0][column] *= 650;
            tables[0][section][0][column] /= 400;
            tables[0][section][0][column] += 5;
            tables[0][section][1][column] *= 650;
            tables[0][section][1][column] /= 400;
            tables[0][section][1][column] += 50;
         }
      }
   }

   private static int[] glyphCounts = new int[]{0, 0, 0, 0};
   private static byte[][] glyphWidths = new byte[][]{null, null, null, null};
   private static short[][] glyphXs = new short[][]{null, null, null, null};
   private static int[] fontIds = new int[]{0, 0, 0, 0};
   private static String[] saveFields = new String[131];
   private static boolean saveLoaded = false;

   public static final void initGlyphs() {
      fontIds[0] = 0;
      fontIds[1] = 1;
      fontIds[2] = 2;

      for (int font = 0; font < 3; font++) {
         glyphCounts[font] = font == 0 ? 76 : 73;
         glyphWidths[font] = new byte[glyphCounts[font]];
         glyphXs[font] = new short[glyphCounts[font]];

         for (int glyph = 0; glyph < glyphCounts[font]; glyph++) {
            glyphWidths[font][glyph] = (byte)tables[4][1][font][glyph];
         }

         short x = 0;

         for (int glyph = 0; glyph < glyphWidths[font].length; glyph++) {
            glyphXs[font][glyph] = x;
            x += glyphWidths[font][glyph];
         }
      }
   }

   private static int glyphIndex(char character) {
      if (character >= '1' && character <= '9') {
         return 52 + (character - '1');
      } else if (character >= 'A' && character <= 'Z') {
         return 26 + (character - 'A');
      } else if (character >= 'a' && character <= 'z') {
         return character - 'a';
      } else {
         for (int index = 0; index < texts[60][0].length(); index++) {
            if (texts[60][0].charAt(index) == character) {
               return 61 + index;
            }
         }

         return -1;
      }
   }

   private static int kerningFor(boolean leading, char character) {
      int trailingKerning = 0;
      int leadingKerning = 0;
      switch (character) {
         case ',':
            leadingKerning = 3;
         case 'H':
         case 'K':
         case 'N':
         case 'R':
         case 'T':
            trailingKerning = 4;
            break;
         case 'J':
            trailingKerning = 3;
            leadingKerning = 3;
            break;
         case 'U':
         case 'V':
         case 'W':
         case 'X':
         case 'Y':
            trailingKerning = 2;
            break;
         case 'd':
            trailingKerning = 4;
            break;
         case 'f':
            trailingKerning = 11;
            leadingKerning = 6;
            break;
         case 'g':
            trailingKerning = 2;
            leadingKerning = 2;
            break;
         case 'j':
            trailingKerning = 4;
            leadingKerning = 4;
            break;
         case 'k':
            trailingKerning = 4;
            break;
         case 'l':
            trailingKerning = 4;
            break;
         case 'p':
            trailingKerning = 3;
            leadingKerning = 3;
            break;
         case 'x':
            trailingKerning = 4;
            leadingKerning = 2;
            break;
         case 'y':
         case 'z':
            trailingKerning = 3;
            leadingKerning = 3;
            break;
         default:
            break;
      }

      if (leading) {
         return leadingKerning;
      } else {
         return trailingKerning;
      }
   }

   public static final int textWidth(String text, int font) {
      int width = 0;

      for (int index = 0; index < text.length(); index++) {
         char character;
         if ((character = text.charAt(index)) == ' ') {
            width += 5;
         } else if (glyphIndex(character) != -1) {
            width += glyphWidths[font][glyphIndex(character)] - (font == 1 ? kerningFor(false, character) : 0);
         }
      }

      return width;
   }

   private static int drawGlyph(char character, int x, int y, Graphics graphics, int font) {
      int glyph;
      if ((glyph = glyphIndex(character)) == -1) {
         graphics.setColor(0);
         graphics.drawRect(x, y, 8, 8);
         return 8;
      } else {
         short glyphX = glyphXs[font][glyph];
         byte glyphWidth = glyphWidths[font][glyph];
         graphics.drawRegion(images[font], glyphX, 0, glyphWidth, 18 - (font == 0 ? 1 : 0) - (font == 2 ? 9 : 0), 0, x, y, 20);
         return glyphWidth - (font == 1 ? kerningFor(false, character) : 0);
      }
   }

   public static final void drawText(String text, int x, int y, Graphics graphics, int font) {
      int offset = 0;

      for (int index = 0; index < text.length(); index++) {
         char character;
         if ((character = text.charAt(index)) == ' ') {
            offset += 5;
         } else {
            offset += drawGlyph(character, x + offset - (font == 1 ? kerningFor(true, character) : 0), y, graphics, font);
         }
      }
   }

   public final byte findAscendant(byte sign, String time, String date) {
      short hour = (short)Integer.valueOf(time.substring(0, 2)).intValue();
      byte day = (byte)Integer.valueOf(date.substring(0, 2)).intValue();
      byte month = (byte)Integer.valueOf(date.substring(3, 5)).intValue();
      // shift the hour back by one for dates from 1976 in months 4 to 9
      if (Integer.valueOf(date.substring(6, 10)).intValue() >= 1976 && month > 3 && month < 10 && --hour < 0) {
         hour = (short)(hour + 24);
         if (sign > 0 && day == monthDays[sign - 1] + 1 && month == sign + 3) {
            sign--;
         }
      }

      short tenMinutes = (short)((short)(hour * 10) + (short)(Integer.valueOf(time.substring(3, 5)).intValue() / 10));
      short boundary = (short)tables[2][1][sign][0];

      for (byte step = 0; step < 12; step++) {
         short previous = boundary;
         boundary = (short)(step != 11 ? tables[2][1][sign][step + 1] : tables[2][1][sign][0]);
         if (previous < boundary) {
            if (tenMinutes >= previous && tenMinutes < boundary) {
               return (byte)((step + sign) % 12);
            }
         } else if (tenMinutes >= previous || tenMinutes < boundary) {
            return (byte)((step + sign) % 12);
         }
      }

      return -1;
   }

   public final byte findDateSign(String date) {
      byte day = (byte)Integer.valueOf(date.substring(0, 2)).intValue();
      byte house;
      if ((house = (byte)(Integer.valueOf(date.substring(3, 5)).intValue() - 4)) < 0) {
         house = (byte)(house + 12);
      }

      if (day > monthDays[house]) {
         house = (byte)(house + 1);
      }

      if (house == 12) {
         house = 0;
      }

      return house;
   }

   private static String serializeState(boolean defaults, int field) {
      StringBuffer buffer = new StringBuffer("");
      if (defaults) {
         if (soundOn) {
            buffer.append("1");
         } else {
            buffer.append("0");
         }

         buffer.append("$");
         if (hasSaveRecord) {
            buffer.append("1");
         } else {
            buffer.append("0");
         }

         buffer.append("$");

         for (int slot = 0; slot < 3; slot++) {
            buffer.append(inputName);
            buffer.append("$");
            buffer.append(birthDate);
            buffer.append("$");
            buffer.append(birthTime);
            buffer.append("$");
         }

         for (int entry = 0; entry < 30; entry++) {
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
               if (soundOn) {
                  saveFields[0] = "1";
               } else {
                  saveFields[0] = "0";
               }

               if (hasSaveRecord) {
                  saveFields[1] = "1";
               } else {
                  saveFields[1] = "0";
               }
            } else if (field > 1 && field <= 4) {
               saveFields[3 * (field - 2) + 2] = inputName;
               saveFields[3 * (field - 2) + 3] = birthDate;
               saveFields[3 * (field - 2) + 4] = birthTime;
            } else if (field > 4) {
               saveFields[4 * (field - 5) + 11] = testName;
               saveFields[4 * (field - 5) + 12] = partnerDate;
               saveFields[4 * (field - 5) + 13] = partnerTime;
               saveFields[4 * (field - 5) + 14] = testNote;
            }
         }

         for (int index = 0; index < saveFields.length; index++) {
            buffer.append(saveFields[index]);
            buffer.append("$");
         }
      }

      buffer.append("$");
      return buffer.toString();
   }

   private static void restoreState(String data) {
      int separator = data.indexOf('$', 0);
      saveFields[0] = new String(data.substring(0, separator));

      for (int index = 1; index < saveFields.length; index++) {
         int start = separator + 1;
         separator = data.indexOf('$', start);
         saveFields[index] = new String(data.substring(start, separator));
      }

      saveLoaded = true;
   }

   private static void applyState(int field) {
      if (field == 1) {
         if (saveFields[0].equals("1")) {
            soundOn = true;
         } else {
            soundOn = false;
         }

         if (saveFields[1].equals("1")) {
            hasSaveRecord = true;
         } else {
            hasSaveRecord = false;
         }
      } else if (field > 1 && field <= 4) {
         inputName = saveFields[3 * (field - 2) + 2];
         birthDate = saveFields[3 * (field - 2) + 3];
         birthTime = saveFields[3 * (field - 2) + 4];
      } else if (field > 4) {
         savedName = saveFields[4 * (field - 5) + 11];
         savedPartnerDate = saveFields[4 * (field - 5) + 12];
         savedPartnerTime = saveFields[4 * (field - 5) + 13];
         savedNote = saveFields[4 * (field - 5) + 14];
      }
   }

   private static void saveChoices() {
      serializeState(false, 2 + slotIndex);

      for (int field = 5 + slotIndex * 10; field < 15 + slotIndex * 10; field++) {
         serializeState(false, field);
      }
   }

   public static final boolean hasRecords() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("AMAAstroLove", true)).getNumRecords() < 1) {
            store.closeRecordStore();
            return false;
         }

         store.closeRecordStore();
      } catch (RecordStoreException exception) {
      }

      return true;
   }

   public static final void writeFullSave() {
      RecordStore store = null;

      try {
         RecordStore.deleteRecordStore("AMAAstroLove");
         store = RecordStore.openRecordStore("AMAAstroLove", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         String data = serializeState(true, -1);
         out.writeUTF(data);
         byte[] record = bytes.toByteArray();
         store.addRecord(record, 0, record.length);
         bytes.close();
         store.closeRecordStore();
         restoreState(data);
         System.gc();
      } catch (Exception exception) {
         exception.printStackTrace();
         if (store != null) {
            try {
               store.closeRecordStore();
               System.gc();
            } catch (Exception closeException) {
               closeException.printStackTrace();
            }
         }
      }
   }

   public static final void loadSave(int field) {
      if (!saveLoaded) {
         try {
            RecordStore store = RecordStore.openRecordStore("AMAAstroLove", true);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(field));
            DataInputStream in = new DataInputStream(bytes);
            restoreState(new String(in.readUTF()));
            store.closeRecordStore();
            saveLoaded = true;
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }

      applyState(field);
   }

   public final void buildSaveLabels() {
      saveLabels = new String[10];

      for (int entry = 0; entry < 10; entry++) {
         applyState(5 + slotIndex * 10 + entry);
         if (savedName.compareTo("#") == 0) {
            saveLabels[entry] = new String("9" + texts[3][0]);
         } else {
            signLevel = (byte)tables[3][1][birthSign][partnerSign = this.findDateSign(savedPartnerDate)];
            saveLabels[entry] = new String("" + signLevel + savedName);
         }
      }
   }

   public static final void writeSlot(int field) {
      RecordStore store = null;

      try {
         RecordStore.deleteRecordStore("AMAAstroLove");
         store = RecordStore.openRecordStore("AMAAstroLove", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(serializeState(false, field));
         byte[] record = bytes.toByteArray();
         store.addRecord(record, 0, record.length);
         bytes.close();
         store.closeRecordStore();
         System.gc();
      } catch (Exception exception) {
         exception.printStackTrace();
         if (store != null) {
            try {
               store.closeRecordStore();
               System.gc();
            } catch (Exception closeException) {
               closeException.printStackTrace();
            }
         }
      }
   }

   public static final boolean setState(int state, int transition) {
      appState = 10;
      stateStartTime = System.currentTimeMillis();
      currentScreen.dirty |= 255;
      if (state == 0) {
         nextState = -199;
      } else {
         nextState = state;
      }

      if (transition == 0) {
         return false;
      } else {
         currentScreen.phase = 0;
         fromRect = new ClipRect(currentScreen.viewport);
         if ((transition & 32) != 0) {
            toRect = new ClipRect(fromRect);
            stateStartTime -= 600L;
         }

         if ((transition & 8) != 0) {
            pendingSound = 1;
            toRect = new ClipRect(slotRectTop);
            currentScreen.phase = 1;
         }

         if ((transition & 4) != 0) {
            pendingSound = 2;
            toRect = new ClipRect(slotRectMid);
            nextState = -199;
            currentScreen.phase = 1;
            return false;
         } else {
            if ((transition & 64) != 0) {
               pendingSound = 2;
               toRect = new ClipRect(slotRectMid);
            }

            if ((transition & 1) != 0) {
               pendingSound = 1;
               toRect = new ClipRect(slotRectLow);
            }

            if ((transition & 16) != 0) {
               pendingSound = 1;
               toRect = new ClipRect(fromRect.left, buttonY[selectedStone] + 20, fromRect.right, buttonY[selectedStone] + 20);
               toRect.move(20, 0);
            }

            return true;
         }
      }
   }

   public final void paintFrame(Graphics graphics) {
      if (pendingSound >= 0) {
         if (soundOn) {
            soundManager.playTrack(pendingSound);
         }

         pendingSound = -1;
      }

      switch (appState) {
         case -1: {
            graphics.setClip(0, 0, 240, 302);
            graphics.setColor(1255504);
            graphics.fillRect(0, 0, 240, 302);
            graphics.drawImage(images[3], 0, 0, 0);
            if (animPhase < 200) {
               animPhase += 10;
            } else {
               animPhase = 0;
            }

            if (animPhase < 0) {
               animPhase = 0;
            }

            animOffset = animPhase <= 100 ? (byte)easeInt(5, (long)animPhase) : (byte)easeInt(5, (long)(200 - animPhase));
            graphics.setClip(5, 296 - animOffset - 5, 9, 5);
            graphics.drawImage(images[36], 0, 296 - animOffset, 36);
            if (System.currentTimeMillis() <= stateStartTime + 8000L - (soundOn ? 0 : 4000) && pressedKeys == 0) {
               break;
            }

            if (hasSaveRecord) {
               currentScreen = createTextScreen("", readText(6), slotRectLow, 1, 21, 'd');
            } else {
               currentScreen = createTextScreen("", readText(0), slotRectLow, 1, 22, 'e');
            }

            setState(0, 64);
            currentScreen.endTurn();
            stateStartTime = System.currentTimeMillis();
            currentScreen.dirty |= 255;
            return;
         }
         case 0:
            if (currentScreen != null) {
               boolean handled = false;
               int result;
               if ((result = currentScreen.handleInput(pressedKeys)) == 2) {
                  int active = currentScreen.findActiveIndex();
                  pendingSound = 0;
                  switch (currentScreen.kind) {
                     case -10:
                        pendingSound = 2;
                        selectedStone = active;
                        switch (active) {
                           case 0:
                              if (currentScreen != null) {
                                 currentScreen.clearUnits();
                              }

                              toRect = new ClipRect(slotRectMid.left, buttonY[active] + 20, slotRectMid.right, buttonY[active] + 20 + 60);
                              fromRect = new ClipRect(slotRectMid.left, buttonY[active] + 20, slotRectMid.right, buttonY[active] + 20);
                              fromRect.move(20, 0);

                              for (int slot = 2; slot <= 4; slot++) {
                                 loadSave(slot);
                                 if (inputName.compareTo("#") != 0) {
                                    choices[slot - 2] = new String(inputName);
                                 } else {
                                    choices[slot - 2] = new String(texts[2][0]);
                                 }
                              }

                              currentScreen = createChoiceScreen(texts[53][active], choices, 3, fromRect, 14, 9, 4);
                              setState(0, 0);
                              break;
                           case 1:
                              if (currentScreen != null) {
                                 currentScreen.clearUnits();
                              }

                              toRect = new ClipRect(slotRectMid.left, buttonY[active] + 20 - 20, slotRectMid.right, buttonY[active] + 20 + 50);
                              fromRect = new ClipRect(slotRectMid.left, buttonY[active] + 20, slotRectMid.right, buttonY[active] + 20);
                              fromRect.move(20, 0);
                              currentScreen = createChoiceScreen(texts[53][active], texts[54], 2, fromRect, 13, 9, 4);
                              if (!soundOn) {
                                 currentScreen.units[0].setText(texts[54][2]);
                              }

                              setState(0, 0);
                              break;
                           case 2:
                              if (currentScreen != null) {
                                 currentScreen.clearUnits();
                              }

                              toRect = new ClipRect(slotRectMid.left, 36, slotRectMid.right, 254);
                              fromRect = new ClipRect(slotRectMid.left, buttonY[active] + 20, slotRectMid.right, buttonY[active] + 20);
                              fromRect.move(20, 0);
                              currentScreen = createTextScreen(texts[53][active], this.readText(1), fromRect, 1, 11, 'h');
                              setState(0, 0);
                              break;
                           case 3:
                              if (currentScreen != null) {
                                 currentScreen.clearUnits();
                              }

                              toRect = new ClipRect(slotRectMid.left, 36, slotRectMid.right, 254);
                              fromRect = new ClipRect(slotRectMid.left, buttonY[active] + 20, slotRectMid.right, buttonY[active] + 20);
                              fromRect.move(20, 0);
                              currentScreen = createTextScreen(texts[53][active], this.readText(7), fromRect, 1, 12, 'h');
                              setState(0, 0);
                              break;
                           case 4:
                              toRect = new ClipRect(slotRectMid.left, 85, slotRectMid.right, 160);
                              fromRect = new ClipRect(slotRectMid.left, 150, slotRectMid.right, 150);
                              overlayScreen = createImageScreen("", texts[30][0], fromRect, 1, 152, 'd', graphics);
                              handled = true;
                              break;
                           default:
                              break;
                        }
                        break;
                     case 13:
                        handled = true;
                        switch (active) {
                           case 0:
                              soundOn = !soundOn;
                              currentScreen.units[currentScreen.findActiveIndex()].setText(texts[54][soundOn ? 0 : 2]);
                              currentScreen.dirty |= 6;
                              break;
                           case 1:
                              toRect = new ClipRect(slotRectMid.left, 95, slotRectMid.right, 150);
                              fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                              overlayScreen = createImageScreen("", texts[31][0], fromRect, 1, 153, 'd', graphics);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 14:
                        fromRect = new ClipRect(currentScreen.viewport);
                        toRect = new ClipRect(buttonX[0], buttonY[0] + 20, buttonX[0] + 90, buttonY[0] + 20);
                        if (choices[active].compareTo(texts[2][0]) == 0) {
                           birthSign = -1;
                           ascendantSign = -1;
                        } else {
                           loadSave(2 + active);
                           birthSign = this.findDateSign(birthDate);
                           ascendantSign = this.findAscendant(birthSign, birthTime, birthDate);
                        }

                        slotIndex = (byte)active;
                        setState(48, 0);
                        handled = true;
                        pendingSound = 1;
                        break;
                     case 20:
                        soundOn = true;
                        writeSlot(1);
                        handled = setState(22, 1);
                        break;
                     case 21:
                        hasSaveRecord = false;
                        writeFullSave();
                        handled = setState(20, 1);
                        break;
                     case 22:
                        currentScreen.clearUnits();
                        currentScreen = createChoiceScreen("", texts[53], 5, screenRect, -10, 6, 4);
                        currentScreen.endTurn();
                        break;
                     case 50:
                        fromRect = new ClipRect(slotRectMid.left, 113, slotRectMid.right, 201);
                        selectedStone = active;
                        currentScreen.matchMode = false;
                        switch (active) {
                           case 0:
                              matchMode = false;
                              testName = new String("");
                              partnerDate = new String(texts[0][0]);
                              partnerTime = new String(texts[1][0]);
                              testNote = new String("");
                              currentScreen.clearUnits();
                              currentScreen = createLabelScreen(texts[9][0], texts[0][0], null, 52, '\u0004', 1);
                              currentScreen.endTurn();
                              currentScreen.dirty &= ~32;
                              toRect = new ClipRect(slotRectMid.left, 31, slotRectMid.right, 160);
                              fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                              currentScreen.units[0].setEditing(false);
                              handled = true;
                              overlayScreen = createImageScreen("", this.readText(2), fromRect, 1, 174, 'd', graphics);
                              break;
                           case 1:
                              showHints = false;
                              if (currentScreen != null) {
                                 currentScreen.clearUnits();
                              }

                              currentScreen = createChoiceScreen(texts[25][0], texts[56], 12, null, 72, 9, 4);
                              setState(0, 4);
                              break;
                           case 2:
                              showHints = true;
                              currentScreen.clearUnits();
                              selectedSign = birthSign;
                              currentScreen = createTextScreen("", null, null, 4, 77, 'd');
                              setState(0, 4);
                              break;
                           case 3:
                              matchMode = true;
                              currentScreen.clearUnits();
                              this.buildSaveLabels();
                              currentScreen = createChoiceScreen("201/10", saveLabels, 10, null, 74, 9, 4);
                              setState(0, 4);
                              break;
                           case 4:
                              toRect = new ClipRect(slotRectMid.left, 90, slotRectMid.right, 145);
                              fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                              overlayScreen = createImageScreen("", texts[21][0] + inputName + "?", fromRect, 1, 154, 'd', graphics);
                              selectedStone = -1;
                              handled = true;
                              break;
                           default:
                              handled = true;
                              break;
                        }
                        break;
                     case 52:
                        if (currentScreen.units[0].isInvalidDate()) {
                           toRect = new ClipRect(slotRectMid.left, 80, slotRectMid.right, 140);
                           fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                           overlayScreen = createImageScreen("", texts[34][0], fromRect, 1, 155, 'e', graphics);
                           handled = true;
                           break;
                        }

                        partnerDate = new String(currentScreen.units[0].getText());
                        partnerSign = selectedSign = this.findDateSign(partnerDate);
                        signLevel = (byte)tables[3][1][birthSign][partnerSign];
                        currentScreen = createTextScreen(texts[11][0], "", null, 1, 69, 'h');
                        nextState = 53;
                        appState = 12;
                        pendingSound = 4;
                        stateStartTime = System.currentTimeMillis();
                        animOffset = 0;
                        break;
                     case 53:
                        if (currentScreen.units[0].isInvalidTime()) {
                           partnerTime = new String("");
                           partnerAscendant = -1;
                           ascendantLevel = -1;
                           toRect = new ClipRect(slotRectMid.left, 40, slotRectMid.right, 150);
                           fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                           overlayScreen = createImageScreen("", this.readText(4), fromRect, 1, 172, 'd', graphics);
                           handled = true;
                           break;
                        }

                        partnerTime = new String(currentScreen.units[0].getText());
                        selectedSign = this.findAscendant(partnerSign, partnerTime, partnerDate);
                        partnerAscendant = selectedSign;
                        ascendantLevel = partnerAscendant >= 0 ? (byte)tables[3][1][ascendantSign][partnerAscendant] : (byte)-1;
                        currentScreen = createTextScreen(texts[12][0], "", null, 1, 69, 'i');
                        nextState = 172;
                        appState = 12;
                        stateStartTime = System.currentTimeMillis();
                        animOffset = 0;
                        pendingSound = 4;
                        break;
                     case 55: {
                        inputName = currentScreen.units[0].getText().trim();
                        toRect = new ClipRect(slotRectMid.left, 60, slotRectMid.right, 140);
                        fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                        if (inputName.length() == 0) {
                           overlayScreen = createImageScreen("", texts[32][0], fromRect, 1, 155, 'e', graphics);
                           break;
                        }

                        // capitalize every word of the name
                        inputName = new StringBuffer(String.valueOf(inputName.substring(0, 1).toUpperCase()))
                           .append(inputName.substring(1))
                           .toString();

                        for (int space = inputName.indexOf(' '); space != -1; space = inputName.indexOf(' ', space + 1)) {
                           inputName = new StringBuffer(String.valueOf(inputName.substring(0, space + 1)))
                              .append(inputName.substring(space + 1, space + 2).toUpperCase())
                              .append(inputName.substring(space + 2))
                              .toString();
                        }

                        int slot = 0;

                        while ((choices[slot].toLowerCase().compareTo(inputName.toLowerCase()) != 0 || slot == slotIndex) && ++slot < 3) {
                        }

                        if (slot < 3) {
                           overlayScreen = createImageScreen("", texts[33][0], fromRect, 1, 155, 'e', graphics);
                           break;
                        }

                        currentScreen.clearUnits();
                        currentScreen = createLabelScreen(texts[4][0], texts[0][0], slotRectTop, 56, '\u0004', 1);
                        currentScreen.endTurn();
                        currentScreen.units[0].setEditing(true);
                        break;
                     }
                     case 56:
                        if (currentScreen.units[0].isInvalidDate()) {
                           toRect = new ClipRect(slotRectMid.left, 80, slotRectMid.right, 140);
                           fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                           overlayScreen = createImageScreen("", texts[34][0], fromRect, 1, 155, 'e', graphics);
                           handled = true;
                           break;
                        }

                        birthDate = new String(currentScreen.units[0].getText());
                        selectedSign = this.findDateSign(birthDate);
                        birthSign = selectedSign;
                        currentScreen = createTextScreen(texts[6][0], "", null, 1, 69, 'i');
                        nextState = 57;
                        appState = 12;
                        stateStartTime = System.currentTimeMillis();
                        animOffset = 0;
                        pendingSound = 4;
                        break;
                     case 57:
                        if (currentScreen.units[0].isInvalidTime()) {
                           toRect = new ClipRect(slotRectMid.left, 80, slotRectMid.right, 130);
                           fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                           overlayScreen = createImageScreen("", texts[35][0], fromRect, 1, 156, 'e', graphics);
                           handled = true;
                           break;
                        }

                        birthTime = new String(currentScreen.units[0].getText());
                        writeSlot(2 + slotIndex);
                        selectedSign = this.findAscendant(birthSign, birthTime, birthDate);
                        ascendantSign = selectedSign;
                        currentScreen = createTextScreen(texts[7][0], "", null, 1, 69, 'i');
                        nextState = 77;
                        appState = 12;
                        stateStartTime = System.currentTimeMillis();
                        animOffset = 0;
                        pendingSound = 4;
                        break;
                     case 70:
                        handled = setState(71, 1);
                        break;
                     case 71:
                        if (matchMode) {
                           handled = setState(50, 8);
                           break;
                        }

                        handled = setState(75, 1);
                        break;
                     case 72:
                        selectedSign = (byte)currentScreen.findActiveIndex();
                        handled = setState(73, 1);
                        break;
                     case 73:
                        handled = setState(50, 8);
                        break;
                     case 74:
                        if (currentScreen.units[active].getText().substring(11).toLowerCase().compareTo(texts[3][0]) == 0) {
                           handled = true;
                           pendingSound = 3;
                           break;
                        }

                        choiceIndex = (byte)currentScreen.findActiveIndex();
                        handled = setState(76, 1);
                        break;
                     case 75:
                        choiceIndex = (byte)active;
                        testName = "";
                        if (currentScreen.units[active].getText().substring(11).toLowerCase().compareTo(texts[3][0]) == 0) {
                           handled = setState(79, 1);
                           break;
                        }

                        toRect = new ClipRect(slotRectMid.left, 120, slotRectMid.right, 185);
                        fromRect = new ClipRect(slotRectLow);
                        overlayScreen = createImageScreen("", texts[36][0], fromRect, 1, 158, 'd', graphics);
                        handled = true;
                        break;
                     case 76:
                        handled = setState(70, 1);
                        break;
                     case 77:
                        selectedSign = birthSign;
                        handled = setState(73, 1);
                        break;
                     case 78:
                        testNote = new String(currentScreen.units[0].getText());
                        writeSlot(5 + slotIndex * 10 + choiceIndex);
                        toRect = new ClipRect(slotRectMid.left, 125, slotRectMid.right, 190);
                        fromRect = new ClipRect(slotRectLow);
                        overlayScreen = createImageScreen("", texts[37][0], fromRect, 1, 171, 'e', graphics);
                        break;
                     case 79: {
                        testName = currentScreen.units[0].getText().trim();
                        if (testName.length() == 0) {
                           toRect = new ClipRect(slotRectMid.left, 115, slotRectMid.right, 200);
                           fromRect = new ClipRect(slotRectLow);
                           overlayScreen = createImageScreen("", texts[32][0], fromRect, 1, 155, 'e', graphics);
                           break;
                        }

                        // capitalize every word of the name
                        testName = new StringBuffer(String.valueOf(testName.substring(0, 1).toUpperCase())).append(testName.substring(1)).toString();

                        for (int space = testName.indexOf(' '); space != -1; space = testName.indexOf(' ', space + 1)) {
                           testName = new StringBuffer(String.valueOf(testName.substring(0, space + 1)))
                              .append(testName.substring(space + 1, space + 2).toUpperCase())
                              .append(testName.substring(space + 2))
                              .toString();
                        }

                        int entry = 0;

                        while ((saveLabels[entry].substring(1).compareTo(testName) != 0 || entry == choiceIndex) && ++entry < 10) {
                        }

                        toRect = new ClipRect(slotRectMid.left, 115, slotRectMid.right, 200);
                        fromRect = new ClipRect(slotRectLow);
                        if (entry >= 10) {
                           setState(78, 1);
                        } else {
                           overlayScreen = createImageScreen("", texts[33][0], fromRect, 1, 155, 'e', graphics);
                        }

                        handled = true;
                        break;
                     }
                     default:
                        break;
                  }

                  if (!handled) {
                     currentScreen.endTurn();
                     currentScreen.dirty = 255;
                     stateStartTime = System.currentTimeMillis();
                  }
               } else if (result == 1) {
                  switch (currentScreen.kind) {
                     case 11:
                     case 12:
                        handled = setState(-10, 16);
                        break;
                     case 13:
                        writeSlot(1);
                        handled = setState(-10, 16);
                        break;
                     case 14:
                        handled = setState(-10, 16);
                        break;
                     case 20:
                        soundOn = false;
                        writeSlot(1);
                        handled = setState(22, 1);
                        break;
                     case 21:
                        appState = 255;
                        break;
                     case 50:
                     case 55:
                        if (currentScreen != null) {
                           currentScreen.clearUnits();
                        }

                        fromRect = new ClipRect(slotRectTop);
                        toRect = new ClipRect(fromRect);
                        toRect.move(-240, 0);
                        currentScreen.kind = 49;
                        appState = 10;
                        stateStartTime = System.currentTimeMillis();
                        nextState = -10;
                        break;
                     case 52:
                        currentScreen.clearUnits();
                        currentScreen = createChoiceScreen("", texts[55], 5, null, 50, 9, 1);
                        break;
                     case 53:
                        currentScreen.clearUnits();
                        currentScreen = createLabelScreen(texts[9][0], partnerDate, null, 52, '\u0004', 1);
                        currentScreen.endTurn();
                        currentScreen.units[0].setEditing(true);
                        handled = true;
                        break;
                     case 56:
                        currentScreen.clearUnits();
                        currentScreen = createLabelScreen(texts[8][0], inputName.toLowerCase(), null, 55, '\u0002', 1);
                        currentScreen.endTurn();
                        currentScreen.units[0].textLength = 10;
                        currentScreen.units[0].setEditing(true);
                        handled = true;
                        break;
                     case 57:
                        currentScreen.clearUnits();
                        currentScreen = createLabelScreen(texts[4][0], birthDate, null, 56, '\u0004', 1);
                        currentScreen.endTurn();
                        currentScreen.units[0].setEditing(true);
                        handled = true;
                        break;
                     case 70:
                        if (matchMode) {
                           handled = setState(76, 1);
                           break;
                        }

                        toRect = new ClipRect(slotRectMid.left, 125, slotRectMid.right, 175);
                        fromRect = new ClipRect(slotRectLow);
                        overlayScreen = createImageScreen("", texts[14][0], fromRect, 1, 157, 'd', graphics);
                        handled = true;
                        break;
                     case 71:
                        handled = setState(70, 1);
                        break;
                     case 72:
                     case 74:
                     case 75:
                        handled = setState(50, 8);
                        break;
                     case 73:
                        handled = setState(showHints ? 77 : 72, 1);
                        break;
                     case 76:
                        handled = setState(74, 1);
                        break;
                     case 77:
                        handled = setState(50, 8);
                        break;
                     case 78:
                        handled = setState(79, 1);
                        break;
                     case 79:
                        handled = setState(75, 1);
                        break;
                     default:
                        break;
                  }

                  if (currentScreen != null && !handled) {
                     currentScreen.endTurn();
                     currentScreen.dirty = 255;
                     stateStartTime = System.currentTimeMillis();
                  }

                  stateStartTime = System.currentTimeMillis();
               }

               currentScreen.render(graphics);
            }
            break;
         case 1:
            graphics.setClip(0, 0, 240, 299);
            if (loadStep == 0) {
               loadStep++;
               images = new Image[49];

               try {
                  images[48] = Image.createImage("/ama.png");
               } catch (Exception exception) {
               }

               currentScreen = createListScreen(48, -1);
               currentScreen.endTurn();
               currentScreen.render(graphics);
            }

            if (loadStep < 11) {
               if (needsRedraw) {
                  graphics.setClip(0, 0, 240, 299);
                  needsRedraw = false;
                  graphics.drawImage(images[48], 120, 158, 3);
                  this.drawProgressBar(graphics, loadStep - 1);
               }

               loadStep++;
               this.performLoadStep(loadStep);
               if (needsRedraw) {
                  graphics.setClip(0, 0, 240, 299);
                  needsRedraw = false;
                  graphics.drawImage(images[48], 120, 158, 3);
               }

               this.drawProgressBar(graphics, loadStep);
               return;
            }

            appState = -1;
            stateStartTime = System.currentTimeMillis();
            pendingSound = 9;
            pressedKeys = 0;
            animOffset = 0;
            return;
         case 10: {
            int kind = currentScreen.kind;
            long now = System.currentTimeMillis();
            currentScreen.dirty |= 31;
            int duration = 500;
            if (kind == 49 || kind == 48) {
               duration = 1000;
            }

            if (now - stateStartTime > (long)duration) {
               currentScreen.viewport = toRect;
               fromRect = new ClipRect(slotRectLow);
               toRect = new ClipRect(slotRectMid);
               switch (nextState) {
                  case -10:
                     currentScreen.clearUnits();
                     currentScreen = createChoiceScreen("", texts[53], 5, screenRect, -10, 6, 4);
                     currentScreen.endTurn();
                     appState = 0;
                     break;
                  case 20:
                     toRect = new ClipRect(slotRectMid.left, 105, slotRectMid.right, 195);
                     currentScreen = createTextScreen("", texts[58][0], slotRectLow, 1, 20, 'd');
                     setState(0, 0);
                     pendingSound = 2;
                     break;
                  case 22:
                     currentScreen = createTextScreen("", this.readText(0), slotRectLow, 1, 22, 'e');
                     setState(0, 64);
                     break;
                  case 48:
                     toRect = new ClipRect(slotRectTop);
                     fromRect = new ClipRect(toRect);
                     fromRect.move(-240, 0);
                     currentScreen.clearUnits();
                     currentScreen = new Battlefield(fromRect, 48, null, 'i');
                     currentScreen.endTurn();
                     nextState = birthSign < 0 ? 55 : 50;
                     appState = 10;
                     stateStartTime = System.currentTimeMillis();
                     break;
                  case 50:
                     currentScreen.clearUnits();
                     currentScreen = createChoiceScreen("", texts[55], 5, slotRectTop, 50, 9, 1);
                     currentScreen.endTurn();
                     currentScreen.phase = 1;
                     nextState = -199;
                     appState = 0;
                     break;
                  case 55:
                     currentScreen = createLabelScreen(texts[8][0], "", slotRectTop, 55, '\u0002', 1);
                     currentScreen.endTurn();
                     toRect = new ClipRect(slotRectMid.left, 45, slotRectMid.right, 150);
                     fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                     overlayScreen = createImageScreen("", texts[24][0], fromRect, 1, 174, 'd', graphics);
                     break;
                  case 70: {
                     animPhase = 20 + signLevel;
                     String[] header = new String[1];
                     header[0] = "\r\n#             " + texts[57][signLevel] + "\r\n";
                     if (ascendantLevel >= 0) {
                        header[0] = header[0] + "#             " + texts[57][ascendantLevel] + "\r\n";
                        animPhase = 28 + signPairs[signLevel][ascendantLevel];
                     }

                     header[0] = header[0] + "\r\n^";
                     currentScreen = createTextScreen(texts[55][0], header[0] + this.readText(animPhase), null, 4, 70, 'd');
                     setState(0, 64);
                     break;
                  }
                  case 71: {
                     animPhase = 24 + signLevel;
                     String[] header = new String[1];
                     header[0] = "\r\n#             " + texts[57][signLevel] + "\r\n";
                     if (ascendantLevel >= 0) {
                        header[0] = header[0] + "#             " + texts[57][ascendantLevel] + "\r\n";
                        animPhase = 38 + signPairs[signLevel][ascendantLevel];
                     }

                     header[0] = header[0] + "\r\n^";
                     currentScreen = createTextScreen(texts[55][0], header[0] + this.readText(animPhase), null, 4, 71, 'd');
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  }
                  case 72:
                     currentScreen.clearUnits();
                     currentScreen = createChoiceScreen(texts[25][0], texts[56], 12, null, 72, 9, 4);
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  case 73:
                     currentScreen.clearUnits();
                     currentScreen = createTextScreen("", this.readText(8 + selectedSign), null, 4, 73, 'd');
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  case 74:
                     currentScreen.clearUnits();
                     this.buildSaveLabels();
                     currentScreen = createChoiceScreen(texts[20][0] + "1/" + 10, saveLabels, 10, fromRect, 74, 9, 4);
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  case 75:
                     currentScreen.clearUnits();
                     this.buildSaveLabels();
                     currentScreen = createChoiceScreen(texts[26][0], saveLabels, 10, null, 75, 9, 4);
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  case 76:
                     loadSave(5 + choiceIndex + slotIndex * 10);
                     signLevel = (byte)tables[3][1][birthSign][partnerSign = this.findDateSign(savedPartnerDate)];
                     partnerAscendant = savedPartnerTime.compareTo("") == 0 ? (byte)-1 : this.findAscendant(partnerSign, savedPartnerTime, savedPartnerDate);
                     ascendantLevel = partnerAscendant >= 0 ? (byte)tables[3][1][ascendantSign][partnerAscendant] : (byte)-1;
                     selectedSign = partnerSign;
                     currentScreen.clearUnits();
                     currentScreen = createTextScreen("", null, fromRect, 4, 76, 'd');
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  case 77:
                     currentScreen.clearUnits();
                     currentScreen = createTextScreen("", null, slotRectLow, 4, 77, 'd');
                     currentScreen.endTurn();
                     setState(0, 64);
                     break;
                  case 78: {
                     toRect = new ClipRect(slotRectMid.left, 103, slotRectMid.right, 205);
                     fromRect = new ClipRect(slotRectMid.left, 150, slotRectMid.right, 150);
                     currentScreen = createLabelScreen(texts[29][0], "", null, 78, '\b', 1);
                     ClipRect labelRect = new ClipRect(0, 0, currentScreen.viewport.getWidth(), 54);
                     FormItem label = new FormItem(currentScreen, labelRect, texts[13][0], null, 4, 0, 1);
                     currentScreen.addUnit(label);
                     currentScreen.units[0].region.move(0, currentScreen.units[1].region.getHeight() + 5);
                     currentScreen.endTurn();
                     currentScreen.units[0].setEditing(true);
                     setState(0, 0);
                     break;
                  }
                  case 79: {
                     currentScreen.clearUnits();
                     toRect = new ClipRect(slotRectMid.left, 103, slotRectMid.right, 205);
                     fromRect = new ClipRect(slotRectMid.left, 150, slotRectMid.right, 150);
                     currentScreen = createLabelScreen(texts[27][0], testName.toLowerCase(), null, 79, '\u0002', 1);
                     ClipRect labelRect = new ClipRect(0, 0, currentScreen.viewport.getWidth(), 54);
                     FormItem label = new FormItem(currentScreen, labelRect, texts[28][0], null, 4, 0, 1);
                     currentScreen.addUnit(label);
                     currentScreen.units[0].region.move(0, currentScreen.units[1].region.getHeight() + 10);
                     currentScreen.endTurn();
                     currentScreen.units[0].setEditing(true);
                     setState(0, 0);
                     break;
                  }
                  default:
                     appState = 0;
                     break;
               }

               currentScreen.endTurn();
               stateStartTime = System.currentTimeMillis();
               currentScreen.dirty |= 255;
               currentScreen.render(graphics);
               return;
            }

            long progress = (now - stateStartTime) * 100L / (long)duration;
            currentScreen.viewport = this.easeRect(fromRect, toRect, progress);
            currentScreen.dirty |= 31;
            currentScreen.render(graphics);
            return;
         }
         case 11: {
            System.currentTimeMillis();
            graphics.setClip(0, 0, 240, 281);
            int arrived = 0;
            long now;
            if ((now = System.currentTimeMillis()) - stateStartTime <= 500L) {
               long progress = (now - stateStartTime) * 100L / 500L;
               overlayScreen.viewport = this.easeRect(fromRect, toRect, progress);
               overlayScreen.dirty |= 31;
            } else {
               overlayScreen.viewport = toRect;
               overlayScreen.dirty |= 255;
               arrived = 1;
            }

            overlayScreen.render(graphics);
            if (arrived == 0) {
               return;
            }

            int result;
            if ((result = overlayScreen.handleInput(pressedKeys)) == 2) {
               pendingSound = 0;
               switch (overlayScreen.kind) {
                  case 152:
                     appState = 255;
                     break;
                  case 153:
                     inputName = "#";
                     testName = "#";
                     writeFullSave();
                     appState = 0;
                     break;
                  case 154:
                     inputName = "#";
                     testName = "#";
                     saveChoices();
                     writeSlot(2 + slotIndex);
                     currentScreen.clearUnits();
                     fromRect = new ClipRect(slotRectTop);
                     toRect = new ClipRect(fromRect);
                     toRect.move(-240, 0);
                     currentScreen.kind = 49;
                     currentScreen.endTurn();
                     appState = 10;
                     stateStartTime = System.currentTimeMillis();
                     nextState = -10;
                     break;
                  case 155:
                  case 174:
                     appState = 0;
                     if (currentScreen.units[0].itemType == 5) {
                        currentScreen.units[0].setEditing(true);
                     }
                     break;
                  case 157:
                     setState(75, 1);
                     break;
                  case 158:
                     setState(79, 1);
                     break;
                  case 171:
                     matchMode = true;
                     setState(74, 1);
                     break;
                  case 172:
                     currentScreen.clearUnits();
                     currentScreen = createTextScreen(texts[22][0], "", null, 1, 69, 'h');
                     currentScreen.endTurn();
                     nextState = 70;
                     appState = 12;
                     stateStartTime = System.currentTimeMillis();
                     animOffset = (byte)(signLevel + 1);
                     pendingSound = 4 + animOffset;
                     break;
                  default:
                     appState = 0;
                     break;
               }

               currentScreen.dirty = 255;
            } else if (result == 1) {
               if (overlayScreen.kind == 157) {
                  setState(50, 8);
               } else if (overlayScreen.kind == 174) {
                  if (birthSign == -1) {
                     currentScreen.clearUnits();
                     fromRect = new ClipRect(slotRectTop);
                     toRect = new ClipRect(fromRect);
                     toRect.move(-240, 0);
                     currentScreen.kind = 49;
                     currentScreen.endTurn();
                     appState = 10;
                     stateStartTime = System.currentTimeMillis();
                     nextState = -10;
                  } else {
                     currentScreen.clearUnits();
                     currentScreen = createChoiceScreen("", texts[55], 5, slotRectTop, 50, 9, 1);
                     currentScreen.endTurn();
                     currentScreen.phase = 1;
                     nextState = -199;
                     appState = 0;
                  }
               } else {
                  appState = 0;
               }

               currentScreen.dirty = 255;
            }

            if (appState != 11) {
               currentScreen.render(graphics);
               overlayScreen = null;
               return;
            }
            break;
         }
         case 12: {
            long now = System.currentTimeMillis();
            currentScreen.dirty = 255;
            currentScreen.flashStart = now;
            currentScreen.blinkStart = now - 100L;
            currentScreen.blinkOn = false;
            int elapsed = (int)(now - stateStartTime);
            switch (animOffset) {
               case 0:
                  if (elapsed < 2000) {
                     currentScreen.pendingClears = 0;
                     currentScreen.power = elapsed * 255 / 2000;
                     if (currentScreen.power > 255) {
                        currentScreen.power = 255;
                     }
                  }

                  if (elapsed > 2000 + currentScreen.pendingClears * 150) {
                     currentScreen.weaponIndex = 1;
                     currentScreen.highlighted = true;
                     if (currentScreen.pendingClears < tables[1][0][1][selectedSign]) {
                        currentScreen.pendingClears++;
                     }
                  }

                  if (elapsed > 1000) {
                     if (currentScreen.particles == null) {
                        currentScreen.particles = new int[70][3];
                     }

                     if (elapsed < 5000) {
                        if (currentScreen.particleCount < 68) {
                           currentScreen.particles[currentScreen.particleCount][0] = 168 + randomOffset(30);
                           currentScreen.particles[currentScreen.particleCount][1] = 210;
                           currentScreen.particleCount++;
                        }
                     } else {
                        currentScreen.weaponIndex = 1;
                        currentScreen.highlighted = false;
                        currentScreen.particleCount -= 3;
                        if (currentScreen.particleCount < 0) {
                           currentScreen.particleCount = 0;
                        }

                        currentScreen.power -= 17;
                        currentScreen.pendingClears -= 2;
                        if (currentScreen.power < 0) {
                           currentScreen.power = 0;
                        }

                        if (currentScreen.pendingClears < 0) {
                           currentScreen.pendingClears = 0;
                        }
                     }

                     for (int index = 0; index < currentScreen.particleCount; index++) {
                        currentScreen.particles[index][0] += randomOffset(4) / 2 + 2 * (currentScreen.particles[index][0] < 145 ? 1 : 0)
                           - 2 * (currentScreen.particles[index][0] > 190 ? 1 : 0);
                        if (currentScreen.particles[index][1] > 140) {
                           currentScreen.particles[index][1] -= randomOffset(3) + 2;
                        } else {
                           currentScreen.particles[index][1] = 210;
                        }
                     }
                  }
                  break;
               case 1:
                  if (elapsed > 1000 && elapsed <= 4000) {
                     currentScreen.highlighted = true;
                     currentScreen.power = 0;
                     if (currentScreen.particles == null) {
                        currentScreen.particles = new int[40][4];
                        currentScreen.pendingClears = 153;
                     }

                     currentScreen.weaponIndex = 1;
                     if (currentScreen.particleCount < 38) {
                        currentScreen.particles[currentScreen.particleCount][0] = 0 + randomOffset(50);
                        currentScreen.particles[currentScreen.particleCount][1] = 0 + randomOffset(50);
                        currentScreen.particles[currentScreen.particleCount][2] = randomOffset(60);
                        currentScreen.particles[currentScreen.particleCount][3] = randomOffset(60);
                        currentScreen.particleCount++;
                     }
                     break;
                  }

                  if (elapsed > 4000) {
                     currentScreen.power++;
                     if (currentScreen.pendingClears > 0) {
                        currentScreen.pendingClears--;
                     } else {
                        currentScreen.pendingClears = 0;
                     }

                     for (int index = 0; index < currentScreen.particleCount; index++) {
                        currentScreen.particles[index][0] += currentScreen.particles[index][2];
                        currentScreen.particles[index][1] += currentScreen.particles[index][3];
                        currentScreen.particles[index][3] -= 0;
                     }

                     currentScreen.highlighted = false;
                     currentScreen.weaponIndex = 2;
                     if (elapsed > 5000) {
                        currentScreen.weaponIndex = 1;
                     }
                  }
                  break;
               case 2:
                  if (elapsed > 1000) {
                     if (elapsed < 2800) {
                        currentScreen.weaponIndex = 2;
                     } else {
                        currentScreen.weaponIndex = 1;
                     }

                     if (currentScreen.particles == null) {
                        currentScreen.particles = new int[50][4];
                     }

                     currentScreen.highlighted = true;
                     if (elapsed < 5500) {
                        if (currentScreen.particleCount < 48) {
                           currentScreen.particles[currentScreen.particleCount][0] = 0;
                           currentScreen.particles[currentScreen.particleCount][1] = 0;
                           currentScreen.particles[currentScreen.particleCount][2] = randomOffset(10);
                           currentScreen.particles[currentScreen.particleCount][3] = 30 + randomOffset(20);
                           currentScreen.particleCount++;
                        }
                     } else {
                        currentScreen.weaponIndex = 0;
                        currentScreen.highlighted = false;
                        currentScreen.particleCount -= 3;
                        if (currentScreen.particleCount < 0) {
                           currentScreen.particleCount = 0;
                        }
                     }

                     for (int index = 0; index < currentScreen.particleCount; index++) {
                        currentScreen.particles[index][0] += currentScreen.particles[index][2];
                        currentScreen.particles[index][1] -= currentScreen.particles[index][3];
                        currentScreen.particles[index][3] -= 3;
                        if (currentScreen.particles[index][1] > 250) {
                           currentScreen.particles[index][0] = 0;
                           currentScreen.particles[index][1] = 0;
                           currentScreen.particles[index][2] = randomOffset(10);
                           currentScreen.particles[index][3] = 30 + randomOffset(20);
                        }
                     }
                  }
                  break;
               case 3:
                  if (elapsed < 2000) {
                     if (currentScreen.target == null) {
                        currentScreen.target = new ClipRect(167, 147, 167, 153);
                        currentScreen.weaponIndex = 1;
                        fromRect = new ClipRect(currentScreen.target);
                        toRect = new ClipRect(currentScreen.target);
                        toRect.move(-100, 2);
                        toRect.expand(200, -3);
                        currentScreen.power = 0;
                        currentScreen.pendingClears = 0;
                        currentScreen.particleCount = 0;
                     }
                     break;
                  }

                  if (elapsed < 2900) {
                     currentScreen.weaponIndex = 2;
                     if (currentScreen.pendingClears == 0) {
                        currentScreen.pendingClears = 1;
                     } else {
                        currentScreen.pendingClears = -1;
                     }

                     int progress = (elapsed - 2000) * 100 / 800;
                     currentScreen.blinkInterval = 0;
                     if (progress > 100) {
                        progress = 100;
                     }

                     currentScreen.target = this.easeRect(fromRect, toRect, progress);
                     currentScreen.power = 255 * (100 - progress) / 100;
                     if (progress < 80) {
                        currentScreen.power += (255 - currentScreen.power) / 3;
                     }

                     currentScreen.highlighted = true;
                     if (currentScreen.particles == null) {
                        currentScreen.particles = new int[40][4];
                        currentScreen.particleCount = 0;
                     }

                     if (currentScreen.particleCount < 37) {
                        for (int spawn = 0; spawn < 3; spawn++) {
                           currentScreen.particles[currentScreen.particleCount][0] = randomOffset(currentScreen.target.getWidth() * 2);
                           currentScreen.particles[currentScreen.particleCount][1] = randomOffset(currentScreen.target.getHeight() * 10);
                           currentScreen.particles[currentScreen.particleCount][2] = 0;
                           currentScreen.particles[currentScreen.particleCount][3] = 15 + randomOffset(15);
                           currentScreen.particleCount++;
                        }
                     }
                     break;
                  }

                  if (elapsed >= 3800) {
                     currentScreen.weaponIndex = 1;
                     currentScreen.power = 0;
                     if (currentScreen.flicker < 0) {
                        currentScreen.flicker = 0;
                     }

                     for (int index = 0; index < currentScreen.particleCount; index++) {
                        currentScreen.particles[index][1] += currentScreen.particles[index][2];
                        currentScreen.particles[index][2] += currentScreen.particles[index][3];
                        // bounce off the floor with half the speed
                        if (currentScreen.particles[index][1] > 340) {
                           currentScreen.particles[index][2] = -currentScreen.particles[index][2];
                           currentScreen.particles[index][2] /= 2;
                        }

                        if (currentScreen.particles[index][2] < 15
                           && currentScreen.particles[index][2] > -15
                           && currentScreen.particles[index][1] > 329) {
                           currentScreen.particles[index][2] = 0;
                           currentScreen.particles[index][3] = 0;
                        }

                        if (elapsed >= 4800) {
                           currentScreen.highlighted = false;
                        }
                     }
                  }
                  break;
               case 4: {
                  if (currentScreen.target == null) {
                     currentScreen.target = new ClipRect(167, 0, 168, 165);
                     fromRect = new ClipRect(currentScreen.target);
                     toRect = new ClipRect(currentScreen.target);
                     toRect.move(-3, 0);
                     toRect.expand(6, 0);
                     currentScreen.power = 0;
                     currentScreen.particleCount = 0;
                  }

                  if (currentScreen.particles == null) {
                     currentScreen.particles = new int[20][2];
                     currentScreen.particleCount = 0;
                  }

                  if (elapsed > 1500) {
                     int progress;
                     if ((progress = (elapsed - 1500) * 100 / 1500) > 100) {
                        progress = 100;
                     }

                     currentScreen.target = this.easeRect(fromRect, toRect, progress);
                     currentScreen.power = progress / 20;
                     currentScreen.pendingClears = randomOffset(2);
                  }

                  currentScreen.highlighted = true;
                  if (elapsed > 3500) {
                     if (elapsed > 4500) {
                        currentScreen.weaponIndex = 1;
                     } else {
                        currentScreen.weaponIndex = 2;
                     }

                     if (currentScreen.particleCount < 15) {
                        currentScreen.particles[currentScreen.particleCount][0] = 0;
                        currentScreen.particles[currentScreen.particleCount][1] = 0 + randomOffset(10);
                        currentScreen.particleCount++;
                        currentScreen.particles[currentScreen.particleCount][0] = 240 - randomOffset(15);
                        currentScreen.particles[currentScreen.particleCount][1] = 0;
                        currentScreen.particleCount++;
                        currentScreen.particles[currentScreen.particleCount][0] = 240;
                        currentScreen.particles[currentScreen.particleCount][1] = 281 - randomOffset(15);
                        currentScreen.particleCount++;
                     }
                  }

                  for (int index = 0; index < currentScreen.particleCount; index += 3) {
                     currentScreen.particles[index][1] += currentScreen.particles[index][1] > 281 ? -281 : randomOffset(10) + 20;
                  }

                  for (int index = 1; index < currentScreen.particleCount; index += 3) {
                     currentScreen.particles[index][0] -= currentScreen.particles[index][0] < 0 ? -240 : randomOffset(10) + 20;
                  }

                  for (int index = 2; index < currentScreen.particleCount; index += 3) {
                     currentScreen.particles[index][1] -= currentScreen.particles[index][1] < 0 ? -281 : randomOffset(10) + 20;
                  }
                  break;
               }
               default:
                  break;
            }

            if (elapsed > 3500) {
               currentScreen.flicker = 0;
            } else if (elapsed > 2000) {
               if (currentScreen.flicker < 0) {
                  currentScreen.flicker = 0;
               } else {
                  currentScreen.flicker ^= 1;
               }
            }

            if (now - lastRepaintTime > 100L) {
               if (elapsed < 6500) {
                  currentScreen.headType = currentScreen.bodyType++;
                  currentScreen.bodyType %= 3;
                  currentScreen.headType %= 3;
                  lastRepaintTime = now;
               } else {
                  currentScreen.bodyType = 2;
                  currentScreen.headType = 2;
               }
            }

            if (elapsed > 6500) {
               currentScreen.weaponIndex = 0;
            }

            if (elapsed > 8000) {
               currentScreen.highlighted = false;
               currentScreen.particles = null;
               currentScreen.target = null;
               switch (nextState) {
                  case 53:
                     currentScreen.clearUnits();
                     currentScreen = createLabelScreen(texts[10][0], texts[1][0], null, 53, '(', 1);
                     currentScreen.units[0].setEditing(true);
                     appState = 0;
                     break;
                  case 57:
                     currentScreen.clearUnits();
                     currentScreen = createLabelScreen(texts[5][0], texts[1][0], slotRectTop, 57, '(', 1);
                     currentScreen.units[0].setEditing(true);
                     appState = 0;
                     break;
                  case 70: {
                     currentScreen.clearUnits();
                     animPhase = 20 + signLevel;
                     String[] header = new String[1];
                     header[0] = "\r\n#             " + texts[57][signLevel] + "\r\n";
                     if (ascendantLevel >= 0) {
                        header[0] = header[0] + "#             " + texts[57][ascendantLevel] + "\r\n";
                        animPhase = 28 + signPairs[signLevel][ascendantLevel];
                     }

                     header[0] = header[0] + "\r\n^";
                     currentScreen = createTextScreen(texts[55][0], header[0] + this.readText(animPhase), null, 4, 70, 'd');
                     setState(0, 4);
                     break;
                  }
                  case 77:
                     showHints = true;
                     currentScreen.clearUnits();
                     selectedSign = birthSign;
                     currentScreen = createTextScreen("", null, slotRectTop, 4, 77, 'd');
                     setState(0, 4);
                     break;
                  case 172:
                     toRect = new ClipRect(slotRectMid.left, 75, slotRectMid.right, 140);
                     fromRect = new ClipRect(slotRectMid.left, 100, slotRectMid.right, 100);
                     overlayScreen = createImageScreen("", this.readText(3), fromRect, 1, 172, 'e', graphics);
                     break;
                  default:
                     break;
               }

               currentScreen.endTurn();
               stateStartTime = System.currentTimeMillis();
            }

            currentScreen.render(graphics);
            return;
         }
         default:
            break;
      }
   }

   public Game() {
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      this.setFullScreenMode(true);
      new Thread(this).start();
   }

   public final void keyPressed(int keyCode) {
      if (inputLock > 0) {
         return;
      }

      currentKeys = keyCodeToMask(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      if (inputLock > 0) {
         return;
      }

      currentKeys = keyCodeToMask(keyCode);
   }

   public final void keyReleased(int keyCode) {
      if ((prevKeys & keyCodeToMask(keyCode)) != 0) {
         currentKeys &= ~keyCodeToMask(keyCode);
      } else {
         releasedKeys |= keyCodeToMask(keyCode);
      }
   }

   private int keyCodeToMask(int keyCode) {
      switch (keyCode) {
         case -23:
         case 23:
            return 64;
         case -22:
         case -7:
         case 22:
            return 32;
         case -21:
         case 21:
            return 16;
         case -20:
         case 20:
            return 1048576;
         case -8:
            return 2097152;
         case -6:
         case 6:
            return altKeyMap ? 16 : 2;
         case -5:
         case 5:
            return altKeyMap ? 1048576 : 8;
         case -2:
         case 2:
            return altKeyMap ? 2 : 4;
         case -1:
         case 1:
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
         default:
            return 0;
      }
   }

   public final void resume() {
      if (paused) {
         needsRedraw = true;
         if (pauseStart != 0L) {
            pausedDuration = System.currentTimeMillis() - pauseStart;
            pauseStart = 0L;
         }

         // shift running timers by the time spent paused
         if (pausedDuration > 0L) {
            stateStartTime += pausedDuration;
            stageStartTime += pausedDuration;
            pausedDuration = 0L;
            if (stateStartTime > System.currentTimeMillis()) {
               stateStartTime = System.currentTimeMillis();
            }
         }

         if (currentScreen != null) {
            currentScreen.dirty = 255;
         }

         paused = false;
         releasedKeys = 0;
         currentKeys = 0;
         prevKeys = 0;
         pressedKeys = 0;
         return;
      }

      if (!paused) {
         this.repaint();
      }
   }

   public final void pause() {
      paused = true;
      pauseStart = System.currentTimeMillis();
   }

   public final void collectGarbage() {
      System.gc();
   }

   public static final void waitMillis(long millis) {
      while (System.currentTimeMillis() - lastFrameStart < millis) {
         Thread.yield();
      }
   }

   public final void run() {
      appState = 1;
      frameCount = 0L;

      while (appState != 255) {
         Thread.yield();
         if (null != MidiStream.player) {
            this.updateStage();
         }

         if (inputLock > 0) {
            inputLock--;
         }

         lastFrameStart = System.currentTimeMillis();
         if (!paused) {
            this.repaint();
            this.serviceRepaints();
         }

         waitMillis(50L);
         frameCount = frameCount + 1L;
         if (frameCount % 20L == 0L) {
            System.gc();
         }
      }

      cMIDlet.instance.destroyApp(true);
   }

   private static boolean needsRedraw = false;
   private static long fpsSnapshot = 0L;
   private static long fpsAccum = 0L;
   private static long lastTickTime = System.currentTimeMillis() - 100L;

   public final void paint(Graphics graphics) {
      // keys that went down since the previous frame
      pressedKeys = ~prevKeys & currentKeys;
      prevKeys = currentKeys;
      if (paused) {
         return;
      } else {
         try {
            this.paintFrame(graphics);
            if (frameCount % 100L == 0L && currentScreen != null) {
               currentScreen.dirty |= 31;
            }
         } catch (Exception exception) {
            exception.printStackTrace();
         }

         if (releasedKeys != 0) {
            currentKeys = 0;
         }

         releasedKeys = 0;
         if (trackTime) {
            fpsAccum -= lastTickTime;
            lastTickTime = System.currentTimeMillis();
            fpsAccum += lastTickTime;
            if (fpsAccum >= 1000L) {
               fpsAccum = 0L;
               fpsSnapshot = frameCount;
            }
         }
      }
   }

   public final void hideNotify() {
      needsRedraw = true;
   }

   public final void showNotify() {
      needsRedraw = true;
   }
}
