import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts cMIDlet in MicroEmulator's headless 128x160 device in this JVM and presses
 * its keys as the emulator's window does, through its display's event queue.
 */
final class Phone {
  static final int LEFT = -6, RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, CLEAR = -8, POUND = 35;

  /** rms is "memory" for a store that starts empty, or "file" for one under user.home. */
  static void start(String rms) {
    Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--resizableDevice", "128", "160", "cMIDlet" });
    waitFor("the loading to end", () -> GameCanvas.gameState == -3);
  }

  static void waitFor(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ", screen "
            + (GameCanvas.currentMenu == null ? "none" : "" + GameCanvas.currentMenu.kind) + ")");
      sleep(5);
    }
  }

  /** Waits until the screen of this kind takes keys. */
  static void screen(int kind) {
    waitFor("screen " + kind, () -> GameCanvas.gameState == 0 && GameCanvas.currentMenu != null && GameCanvas.currentMenu.kind == kind);
    sleep(100);
  }

  /** Waits until the popup of this kind has slid in and takes keys. */
  static void popup(int kind) {
    waitFor("popup " + kind, () -> GameCanvas.gameState == 11 && GameCanvas.popupMenu != null && GameCanvas.popupMenu.kind == kind
        && System.currentTimeMillis() - GameCanvas.stateStart > 800);
  }

  static void press(int... keys) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(cMIDlet.instance).getDisplayAccess();
    for (int key : keys) {
      display.keyPressed(key);
      sleep(150);
      display.keyReleased(key);
      sleep(150);
    }
  }

  /** Types digits, or letters by multi-tap, pausing so each key press starts a new character. */
  static void type(String text) {
    String[] keys = { " ", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
    for (char c : text.toCharArray()) {
      if (Character.isDigit(c)) {
        press(c);
        continue;
      }
      for (int k = 0; k < keys.length; k++)
        for (int i = keys[k].indexOf(c); i >= 0; i--)
          press(k == 0 ? POUND : '1' + k);
      sleep(1100);
    }
  }

  /** The text on the current screen's first card. */
  static String shown() {
    return String.join("", GameCanvas.currentMenu.cards[0].lines);
  }

  /** Selecting on the current screen is refused with a popup showing textTable[text]. */
  static void refused(int popup, int text) {
    int screen = GameCanvas.currentMenu.kind;
    press(LEFT);
    popup(popup);
    String shown = String.join("", GameCanvas.popupMenu.cards[0].lines);
    if (!shown.startsWith(GameCanvas.textTable[text][0]))
      throw new AssertionError("popup shows " + shown);
    press(LEFT);
    screen(screen);
  }

  /** The '$'-separated fields of the saved record. */
  static String[] saved() throws Exception {
    RecordStore store = RecordStore.openRecordStore("AMAAstroLove", false);
    String data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
    store.closeRecordStore();
    return data.split("\\$", -1);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
