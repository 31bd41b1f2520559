/*
 * Drives one program instance through a chain of tests, started on a file record store under a
 * fresh home directory. Each test begins on the screen the previous one left, so the
 * NAME_ASCENDING order is required and an early failure makes later ones time out. Each step
 * presses keys through Phone, waits for a screen or popup kind, then checks GameCanvas state or
 * the '$'-separated fields of the saved record. t10 runs main in a second JVM on the same home
 * directory; main prints what it loaded and erases the data, and t10 checks the printed lines
 * before t11 and t12 go on in the first JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7-15, the sound question's no and the erase of job 5: a player, two compatibility tests saved under names, a
 * restart in a second JVM on the same file store, then the player deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
  @BeforeClass
  public static void start() throws Exception {
    // Set before Phone.start so that the "file" store is created in an empty temporary directory;
    // t10 passes the same path on to the second JVM.
    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    Phone.start("file");
  }

  /**
   * Checks each part on its own, with the whole screen text as the failure message.
   */
  static void contains(String shown, String... parts) {
    for (String part : parts)
      assertTrue(shown, shown.contains(part));
  }

  @Test
  public void t01_soundNoLeavesItOffAndIsSaved() throws Exception {
    // The first start shows screen 21; LEFT accepts it and leads to screen 20, where RIGHT answers
    // no.
    Phone.screen(21);
    Phone.press(Phone.LEFT);
    Phone.screen(20);
    Phone.press(Phone.RIGHT);
    Phone.screen(22);
    assertFalse(GameCanvas.soundOn);
    // Field 0 of the record holds the sound setting: "0" here, and "1" once t10 turns the sound
    // on.
    assertEquals("0", Phone.saved()[0]);
    Phone.press(Phone.LEFT);
    Phone.screen(-10);
  }

  @Test
  public void t02_playersListsThreeEmptySlots() {
    Phone.press(Phone.LEFT);
    Phone.screen(14);
    // Here the players screen has three slots, and each empty one shows textTable[2][0].
    assertEquals(3, GameCanvas.currentMenu.cardCount);
    for (int i = 0; i < 3; i++)
      assertEquals(GameCanvas.textTable[2][0], GameCanvas.currentMenu.cards[i].getText());
  }

  @Test
  public void t03_newPlayerRefusesWhatIsImpossibleThenIsSaved() throws Exception {
    Phone.press(Phone.LEFT);
    // LEFT on the first, empty slot asks with popup 174; LEFT there opens the name entry, screen
    // 55.
    Phone.popup(174);
    Phone.press(Phone.LEFT);
    Phone.screen(55);
    // With nothing typed, selecting is refused with textTable[32].
    Phone.refused(155, 32);
    Phone.type("ann");
    Phone.press(Phone.LEFT);
    Phone.screen(56);
    // An empty date is refused with textTable[34], and so is 31/02/1990, since February has no
    // 31st; 15/03/1990 is then taken.
    Phone.refused(155, 34);
    Phone.type("31021990");
    Phone.refused(155, 34);
    Phone.type("15031990");
    Phone.press(Phone.LEFT);
    // The sign is read once state 12 is reached; 15/03/1990 gives 11, just as findDateSign does in
    // RulesTest.
    Phone.waitFor("the sign", () -> GameCanvas.gameState == 12);
    assertEquals(11, GameCanvas.birthSign);
    Phone.screen(57);
    Phone.refused(156, 35);
    // The time screen refuses with popup 156 and textTable[35]; the card's invalid flag is 1 while
    // the time is empty and drops to 0 once 14:30 is typed.
    Phone.waitFor("the empty time to be marked invalid", () -> GameCanvas.currentMenu.cards[0].invalid == 1);
    Phone.type("1430");
    Phone.waitFor("a valid time to lose the mark", () -> GameCanvas.currentMenu.cards[0].invalid == 0);
    Phone.press(Phone.LEFT);
    Phone.waitFor("the ascendant", () -> GameCanvas.gameState == 12);
    // Sign 11 born at 14:30 on 15/03/1990 gives ascendant 3, the same case RulesTest checks.
    assertEquals(3, GameCanvas.ascendantSign);
    Phone.screen(77);
    String[] saved = Phone.saved();
    // The record has 133 fields, and the first player slot is fields 2 to 4; the name is stored as
    // "Ann" though "ann" was typed.
    assertEquals(133, saved.length);
    assertEquals(Arrays.asList("Ann", "15/03/1990", "14:30"), Arrays.asList(saved).subList(2, 5));
  }

  @Test
  public void t04_profileShowsThePlayerAndSelectShowsTheSignText() {
    // Profile screen 77 shows the name, both signs (11 as Pisces, 3 as Cancer), the date and the
    // time; its LEFT opens the text of the player's sign, and two RIGHTs lead back to screen 50.
    contains(Phone.shown(), "Ann", "Pisces", "Cancer", "15/03/1990", "14:30");
    Phone.press(Phone.LEFT);
    Phone.screen(73);
    assertTrue(Phone.shown().startsWith("Pisces:"));
    Phone.press(Phone.RIGHT);
    Phone.screen(77);
    Phone.press(Phone.RIGHT);
    Phone.screen(50);
  }

  @Test
  public void t05_signsListsTwelveAndShowsOne() {
    // DOWN, LEFT opens the list of twelve signs; four DOWNs from its first sign reach index 4,
    // Leo, whose text then opens.
    Phone.press(Phone.DOWN, Phone.LEFT);
    Phone.screen(72);
    assertEquals(12, GameCanvas.currentMenu.cardCount);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
    Phone.screen(73);
    assertTrue(Phone.shown().startsWith("Leo:"));
    Phone.press(Phone.RIGHT);
    Phone.screen(72);
    Phone.press(Phone.RIGHT);
    Phone.screen(50);
  }

  @Test
  public void t06_compatibilityTestGivesTheLevelsOfBothPeople() {
    // UP, LEFT opens the entry above the signs list: a compatibility test, asked through popup 174
    // and the partner's date on screen 52.
    Phone.press(Phone.UP, Phone.LEFT);
    Phone.popup(174);
    Phone.press(Phone.LEFT);
    Phone.screen(52);
    Phone.type("31041985");
    // 31/04 is refused with textTable[34]; 01/08/1985 gives partner sign 4, Leo.
    Phone.refused(155, 34);
    Phone.type("01081985");
    Phone.press(Phone.LEFT);
    Phone.waitFor("the partner's sign", () -> GameCanvas.gameState == 12);
    assertEquals(4, GameCanvas.partnerSign);
    Phone.screen(53);
    Phone.type("2030");
    Phone.press(Phone.LEFT);
    Phone.popup(172);
    // Leo born at 20:30 on 01/08/1985 gives ascendant 10, as in RulesTest.
    assertEquals(10, GameCanvas.partnerAscendant);
    Phone.press(Phone.LEFT);
    Phone.screen(70);
    // Sign level 0 shows as "Stormy" and ascendant level 1 as "Fair"; t09 expects the same
    // fortuneIndex 29 when this test is reopened from its saved slot.
    assertEquals(0, GameCanvas.signLevel);
    assertEquals(1, GameCanvas.ascendantLevel);
    assertEquals(29, cMIDlet.engine.fortuneIndex);
    contains(Phone.shown(), "Stormy", "Fair", "Stormy signs, a fair rising");
    Phone.press(Phone.LEFT);
    Phone.screen(71);
    contains(Phone.shown(), "Time is on your side.");
  }

  @Test
  public void t07_theTestIsSavedUnderANameWithANote() throws Exception {
    // From the results LEFT moves on to saving: first screen 75, then name entry on screen 79,
    // where an empty name is refused.
    Phone.press(Phone.LEFT);
    Phone.screen(75);
    Phone.press(Phone.LEFT);
    Phone.screen(79);
    Phone.refused(155, 32);
    Phone.type("tel");
    Phone.press(Phone.LEFT);
    // Screen 78 takes a note; after popup 171 the list of saved tests, screen 74, appears.
    Phone.screen(78);
    Phone.type("55512");
    Phone.press(Phone.LEFT);
    Phone.popup(171);
    Phone.press(Phone.LEFT);
    Phone.screen(74);
    // The first test slot is fields 11 to 14: the name, the partner's date, the partner's time and
    // the note.
    assertEquals(Arrays.asList("Tel", "01/08/1985", "20:30", "55512"), Arrays.asList(Phone.saved()).subList(11, 15));
  }

  @Test
  public void t08_aSkippedTimeAUsedSlotAndAUsedNameAreHandled() throws Exception {
    // A second test of the same partner skips the time, and LEFT on the empty time field is
    // accepted.
    Phone.press(Phone.RIGHT);
    Phone.screen(50);
    Phone.press(Phone.LEFT);
    Phone.popup(174);
    Phone.press(Phone.LEFT);
    Phone.screen(52);
    Phone.type("01081985");
    Phone.press(Phone.LEFT);
    Phone.screen(53);
    Phone.press(Phone.LEFT);
    Phone.popup(172);
    // With no time the ascendant level is -1 and the fortune index is 20, whose text speaks of the
    // signs alone.
    assertEquals(-1, GameCanvas.ascendantLevel);
    Phone.press(Phone.LEFT);
    Phone.screen(70);
    assertEquals(20, cMIDlet.engine.fortuneIndex);
    contains(Phone.shown(), "Your signs pull in different ways.");
    Phone.press(Phone.LEFT);
    Phone.screen(71);
    Phone.press(Phone.LEFT);
    Phone.screen(75);
    Phone.press(Phone.LEFT);
    // The first entry of screen 75 already holds Tel, so LEFT asks with popup 158; RIGHT declines
    // it and DOWN moves to the next entry.
    Phone.popup(158);
    Phone.press(Phone.RIGHT);
    Phone.screen(75);
    Phone.press(Phone.DOWN, Phone.LEFT);
    Phone.screen(79);
    Phone.type("tel");
    // "tel" is now refused with textTable[33] as a name already in use; " b" is then added, with
    // the space coming from the pound key in Phone.type.
    Phone.refused(155, 33);
    Phone.type(" b");
    Phone.press(Phone.LEFT);
    Phone.screen(78);
    Phone.press(Phone.LEFT);
    Phone.popup(171);
    Phone.press(Phone.LEFT);
    Phone.screen(74);
    // The second slot, fields 15 to 18, keeps empty strings for the skipped time and note.
    assertEquals(Arrays.asList("Tel B", "01/08/1985", "", ""), Arrays.asList(Phone.saved()).subList(15, 19));
  }

  @Test
  public void t09_savedTestsOpenTheirSummaryAndResultsAndAnEmptyOneBeeps() {
    assertEquals(38, GameCanvas.currentMenu.cards[0].iconIds[3]);
    Phone.press(Phone.LEFT);
    // The summary of the first saved test shows the partner's signs, Leo and Aquarius, from sign 4
    // and ascendant 10.
    Phone.screen(76);
    contains(Phone.shown(), "Tel", "Stormy", "Fair", "Leo", "Aquarius", "55512", "01/08/1985", "20:30");
    Phone.press(Phone.LEFT);
    Phone.screen(70);
    // Reopened, the test gives the same fortuneIndex 29 that t06 got.
    assertEquals(29, cMIDlet.engine.fortuneIndex);
    Phone.press(Phone.LEFT);
    Phone.screen(71);
    Phone.press(Phone.RIGHT);
    Phone.screen(70);
    Phone.press(Phone.RIGHT);
    Phone.screen(76);
    Phone.press(Phone.RIGHT);
    Phone.screen(74);
    // Two DOWNs select the third entry, which holds no test.
    Phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(2, GameCanvas.currentMenu.findActiveCard());
    // The key goes straight to the engine so that it stays down while the test waits for
    // soundIndex 7; Phone.press would release it after 150 ms. The screen stays on 74.
    cMIDlet.engine.keyPressed(Phone.LEFT);
    Phone.waitFor("the beep", () -> GameCanvas.soundIndex == 7);
    cMIDlet.engine.keyReleased(Phone.LEFT);
    Phone.screen(74);
  }

  @Test
  public void t10_aRestartKeepsPlayersTestsAndSoundAndEraseEmptiesThem() throws Exception {
    // Goes back to the main menu and opens its second entry, options (screen 13), where LEFT,
    // RIGHT turns the sound back on and leaves; field 0 becomes "1".
    Phone.press(Phone.RIGHT);
    Phone.screen(50);
    Phone.press(Phone.RIGHT);
    Phone.screen(-10);
    Phone.press(Phone.DOWN, Phone.LEFT);
    Phone.screen(13);
    Phone.press(Phone.LEFT, Phone.RIGHT);
    Phone.screen(-10);
    assertEquals("1", Phone.saved()[0]);

    // The second JVM runs this class's main with the same java binary, JVM arguments, class path
    // and user.home, so it opens the same file store.
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    command.addAll(Arrays.asList("-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "PlayerTest"));
    // Merging stderr into stdout lets one reader take all of the child's output; reading ends at
    // end of stream, when the child exits.
    Process restart = new ProcessBuilder(command).redirectErrorStream(true).start();
    List<String> said = new ArrayList<>();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()))) {
      for (String line; (line = out.readLine()) != null;)
        said.add(line);
    }
    // The child must report all of the following: it reached screen 22 without a key, the sound
    // was on, Ann sat beside two empty slots (textTable[2][0]), the two tests were there next to
    // an empty third entry, and the erase was complete.
    String blank = GameCanvas.textTable[2][0];
    assertTrue(said.toString(), said.containsAll(Arrays.asList("screen 22", "sound true", "players Ann," + blank + "," + blank,
        "tests 0Tel,0Tel B,9" + GameCanvas.textTable[3][0], "erased true")));
  }

  /** The restart: says what the program loaded from the file store, then erases all data. */
  public static void main(String[] args) throws Exception {
    // On a store that already holds the answers, screen 22 comes without any key, and the
    // Phone.screen call below relies on that.
    Phone.start("file");
    Phone.screen(22);
    System.out.println("screen 22");
    System.out.println("sound " + GameCanvas.soundOn);
    Phone.press(Phone.LEFT);
    Phone.screen(-10);
    Phone.press(Phone.LEFT);
    Phone.screen(14);
    System.out.println("players " + String.join(",", GameCanvas.playerNames));
    Phone.press(Phone.LEFT);
    Phone.screen(50);
    // Three DOWNs from the first entry of screen 50 select the fourth, the saved tests list 74;
    // only its first three entries are printed.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
    Phone.screen(74);
    System.out.println("tests " + String.join(",", Arrays.asList(GameCanvas.testEntries).subList(0, 3)));
    Phone.press(Phone.RIGHT);
    Phone.screen(50);
    Phone.press(Phone.RIGHT);
    Phone.screen(-10);
    // In options, DOWN, LEFT selects the second entry, which asks with popup 153; LEFT confirms
    // the erase.
    Phone.press(Phone.DOWN, Phone.LEFT);
    Phone.screen(13);
    Phone.press(Phone.DOWN, Phone.LEFT);
    Phone.popup(153);
    Phone.press(Phone.LEFT);
    Phone.screen(13);
    String[] saved = Phone.saved();
    boolean erased = true;
    // The name fields run 2, 5 and 8 for three player slots of three fields each, then 11, 15 and
    // on to 127 for thirty test slots of four fields each; every one must read "#".
    for (int field = 2; field < 131; field += field < 11 ? 3 : 4)
      erased &= saved[field].equals("#");
    System.out.println("erased " + erased);
    // System.exit ends the JVM whatever threads the emulator left running; that closes the output
    // and ends t10's read loop.
    System.exit(0);
  }

  @Test
  public void t11_aNameThatAnotherSlotUsesIsRefused() {
    // UP from the options entry that t10 left selected opens the players screen; the second, empty
    // slot is then used for a new player.
    Phone.press(Phone.UP, Phone.LEFT);
    Phone.screen(14);
    Phone.press(Phone.DOWN, Phone.LEFT);
    Phone.popup(174);
    Phone.press(Phone.LEFT);
    Phone.screen(55);
    Phone.type("ann");
    // "ann" is refused with textTable[33] because slot one holds Ann.
    Phone.refused(155, 33);
    Phone.press(Phone.RIGHT);
    Phone.screen(-10);
  }

  @Test
  public void t12_deletePlayerEmptiesItsSlotAndItsTests() throws Exception {
    // Leaving screen 55 returned the main menu to its first entry.
    assertEquals(0, GameCanvas.currentMenu.findActiveCard());
    Phone.press(Phone.LEFT);
    Phone.screen(14);
    Phone.press(Phone.LEFT);
    Phone.screen(50);
    // UP, LEFT on screen 50 opens the entry that asks with popup 154 and names the player.
    Phone.press(Phone.UP, Phone.LEFT);
    Phone.popup(154);
    assertTrue(String.join("", GameCanvas.popupMenu.cards[0].lines).contains("Ann"));
    Phone.press(Phone.LEFT);
    Phone.screen(-10);
    String[] saved = Phone.saved();
    // Deleting the player marks its name field with "#", and also the name fields of its ten test
    // slots, 11 to 47 in steps of 4.
    assertEquals("#", saved[2]);
    for (int field = 11; field < 51; field += 4)
      assertEquals("#", saved[field]);
  }
}
