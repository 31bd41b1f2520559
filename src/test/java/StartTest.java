/*
 * Runs one program instance on a memory record store, which starts empty, so the program goes
 * through a first start. Each test goes on from the screen the previous one left, in
 * NAME_ASCENDING order: loading and the terms, the sound question, the main menu's five entries,
 * help and about, options, clips, and pause and resume. Exit comes last because it ends the
 * instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.util.AudioClip;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 1-6, 16 and 17: a first start with sound on, the main menu and what it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  @BeforeClass
  public static void start() {
    Phone.start("memory");
  }

  /** Moves the main menu's selection to entry and selects it. */
  static void open(int entry) {
    // At most five DOWNs, one per entry of the wrapping menu, so a missing entry fails the
    // assertion below instead of looping forever.
    for (int i = 0; i < 5 && GameCanvas.currentMenu.findActiveCard() != entry; i++)
      Phone.press(Phone.DOWN);
    assertEquals(entry, GameCanvas.currentMenu.findActiveCard());
    Phone.press(Phone.LEFT);
  }

  @Test
  public void t01_loadsEverythingThenShowsTheTermsOnAFirstStart() {
    Phone.screen(21);
    // These counts match what tools/DataGen writes: 61 short texts, 46 images and 5 tables.
    assertEquals(61, GameCanvas.textTable.length);
    assertEquals(46, GameCanvas.images.length);
    for (int i = 0; i < 46; i++)
      assertNotNull("image " + i, GameCanvas.images[i]);
    assertEquals(5, GameCanvas.tables.length);
    assertTrue(cMIDlet.engine.progress > 20);
    assertTrue(Phone.shown(), Phone.shown().startsWith("This program is for fun only."));
  }

  @Test
  public void t02_termsAndSoundYesAreSavedThenTheWelcomeLeadsToTheMenu() throws Exception {
    // LEFT accepts the terms and screen 20 asks about sound; LEFT there answers yes, which sets
    // field 0 to "1".
    Phone.press(Phone.LEFT);
    Phone.screen(20);
    assertEquals("0", Phone.saved()[1]);
    Phone.press(Phone.LEFT);
    Phone.screen(22);
    assertTrue(GameCanvas.soundOn);
    assertEquals("1", Phone.saved()[0]);
    Phone.press(Phone.LEFT);
    Phone.screen(-10);
  }

  @Test
  public void t03_mainMenuMovesOverItsFiveEntries() {
    Tableau menu = GameCanvas.currentMenu;
    assertEquals(5, menu.cardCount);
    assertEquals("Players", menu.cards[0].getText());
    // The menu wraps: two DOWNs from 0 reach 2, three UPs go to 1, 0 and round to 4, and DOWN from
    // 4 returns to 0.
    Phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(2, menu.findActiveCard());
    Phone.press(Phone.UP, Phone.UP, Phone.UP);
    assertEquals(4, menu.findActiveCard());
    Phone.press(Phone.DOWN);
    assertEquals(0, menu.findActiveCard());
  }

  @Test
  public void t04_helpAndAboutScrollAndReturnToTheirEntry() {
    String[] starts = { "Players: up to three", "Love horoscope" };
    // Entries 2 and 3 open screens 11 and 12 after a slide in state 10.
    for (int entry = 2; entry <= 3; entry++) {
      open(entry);
      Phone.waitFor("the slide", () -> GameCanvas.gameState == 10);
      Phone.screen(9 + entry);
      Tableau page = GameCanvas.currentMenu;
      assertTrue(Phone.shown(), Phone.shown().startsWith(starts[entry - 2]));
      assertEquals(0, page.scroll.top);
      Phone.press(Phone.DOWN);
      // One DOWN scrolls the page by 15; back on the menu, the selection is still on the entry
      // that was opened.
      assertEquals(-15, page.scroll.top);
      Phone.press(Phone.UP);
      assertEquals(0, page.scroll.top);
      Phone.press(Phone.RIGHT);
      Phone.screen(-10);
      assertEquals(entry, GameCanvas.currentMenu.findActiveCard());
    }
  }

  @Test
  public void t05_optionsToggleTheSoundAndSaveIt() throws Exception {
    // The sound has been on since t02, so the first pass turns it off and saves "0", and the
    // second turns it on and saves "1". The card shows textTable[54][0] when the sound is on and
    // textTable[54][2] when it is off.
    for (String saved : new String[] { "0", "1" }) {
      open(1);
      Phone.screen(13);
      Phone.press(Phone.LEFT);
      assertEquals(saved.equals("1"), GameCanvas.soundOn);
      assertEquals(GameCanvas.textTable[54][saved.equals("1") ? 0 : 2], GameCanvas.currentMenu.cards[0].getText());
      Phone.press(Phone.RIGHT);
      Phone.screen(-10);
      assertEquals(saved, Phone.saved()[0]);
    }
  }

  @Test
  public void t06_clipsPlayOnlyWhileTheSoundIsOn() {
    // With the sound on, opening help makes a new clip that plays; with it off, opening about
    // keeps the same AudioClip object, so no clip was made.
    AudioClip before = GameCanvas.sound;
    open(2);
    Phone.screen(11);
    assertNotSame(before, GameCanvas.sound);
    assertTrue(GameCanvas.sound.playing);
    Phone.press(Phone.RIGHT);
    Phone.screen(-10);
    open(1);
    Phone.screen(13);
    // LEFT, RIGHT in options turns the sound off and leaves.
    Phone.press(Phone.LEFT, Phone.RIGHT);
    Phone.screen(-10);
    assertFalse(GameCanvas.soundOn);
    before = GameCanvas.sound;
    open(3);
    Phone.screen(12);
    Phone.press(Phone.RIGHT);
    Phone.screen(-10);
    assertSame(before, GameCanvas.sound);
  }

  /** Pauses and resumes as the emulator's window does on minimise and restore, then as a hidden canvas. */
  @Test
  public void t07_pauseStopsDrawingAndStartOrShowResumes() throws Exception {
    MIDletAccess host = MIDletBridge.getMIDletAccess(cMIDlet.instance);
    Tableau menu = GameCanvas.currentMenu;
    // Way 0 pauses through the MIDlet, as on a minimise; way 1 hides the canvas.
    for (int way = 0; way < 2; way++) {
      if (way == 0)
        host.pauseApp();
      else
        cMIDlet.engine.hideNotify();
      // After 300 ms any tick under way is over; lastTickTime must then stay the same for 600 ms.
      Phone.sleep(300);
      long drawn = menu.lastTickTime;
      Phone.sleep(600);
      assertEquals(drawn, menu.lastTickTime);
      if (way == 0) {
        // The window restores it while the display's event thread is busy, as on a loaded machine.
        CountDownLatch restored = new CountDownLatch(1);
        // A task queued with callSerially holds the display's event thread on the latch while
        // startApp runs, and is freed only afterwards; a startApp that waited on that thread would
        // never return.
        Display.getDisplay(cMIDlet.instance).callSerially(() -> {
          try {
            restored.await();
          } catch (InterruptedException e) {
          }
        });
        host.startApp();
        restored.countDown();
      } else
        cMIDlet.engine.showNotify();
      Phone.waitFor("the drawing to resume", () -> menu.lastTickTime > drawn);
      assertSame(menu, GameCanvas.currentMenu);
      int entry = menu.findActiveCard();
      Phone.press(Phone.DOWN);
      // Keys must still work afterwards: DOWN moves the selection on by one, wrapping after entry
      // 4.
      Phone.waitFor("the menu to move", () -> menu.findActiveCard() == (entry + 1) % 5);
    }
  }

  @Test
  public void t08_exitAsksFirstThenEnds() {
    // Exit asks with popup 152. RIGHT declines and keeps the selection on exit, so LEFT asks
    // again, and LEFT then confirms, ending in state 255.
    open(4);
    Phone.popup(152);
    Phone.press(Phone.RIGHT);
    Phone.screen(-10);
    Phone.press(Phone.LEFT);
    Phone.popup(152);
    Phone.press(Phone.LEFT);
    Phone.waitFor("the end", () -> GameCanvas.gameState == 255);
  }
}
