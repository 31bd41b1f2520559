/*
 * Checks the program's rules by calling its methods directly, with no keys pressed, in an instance
 * on a memory store. It covers date and time validity on input fields built by buildTextCard, sign
 * and ascendant lookups on fixed dates, and multi-tap and digit filtering through
 * FormItem.handleKey. It also checks how ResourceStream reads and skips across split files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: date and time checks, signs, ascendants, multi-tap, the archive. */
public class RulesTest {
  /**
   * handleKey takes single-bit masks, not the key codes that Phone.press sends: KEY_1 is 1 << 8,
   * KEY_2 is 1 << 9 and KEY_5 is 1 << 12.
   */
  static final int KEY_1 = 256, KEY_2 = 512, KEY_3 = 1024, KEY_5 = 4096, POUND = 524288, CLEAR = 1048576;

  @BeforeClass
  public static void start() {
    Phone.start("memory");
  }

  /** An input field as the program builds it: '\004' date, '(' time, '\002' name. */
  static FormItem field(String text, char mode) {
    // Only the first card of the built screen is used; setEditing(true) lets handleKey change its
    // text.
    FormItem item = cMIDlet.engine.buildTextCard("", text, new ClipRect(18, 16, 110, 135), 56, mode, 1).cards[0];
    item.setEditing(true);
    return item;
  }

  @Test
  public void datesAreCheckedByDayMonthAndLeapYearAndTimesByHourAndMinute() {
    // 2000 is a leap year by the 400 rule and 1900 is not by the 100 rule; April and September end
    // on the 30th, August on the 31st. The empty date textTable[0][0] and the empty time
    // textTable[1][0] both count as invalid.
    assertFalse(field("29/02/2000", '\004').isInvalidDate());
    assertTrue(field("29/02/1900", '\004').isInvalidDate());
    assertTrue(field("29/02/2001", '\004').isInvalidDate());
    assertTrue(field("31/04/2001", '\004').isInvalidDate());
    assertFalse(field("31/08/2001", '\004').isInvalidDate());
    assertTrue(field("31/09/2001", '\004').isInvalidDate());
    assertTrue(field("01/13/2001", '\004').isInvalidDate());
    assertTrue(field(GameCanvas.textTable[0][0], '\004').isInvalidDate());
    assertFalse(field("23:59", '(').isInvalidTime());
    assertTrue(field("24:00", '(').isInvalidTime());
    assertTrue(field(GameCanvas.textTable[1][0], '(').isInvalidTime());
  }

  @Test
  public void theSignOfADateMovesOnAfterTheCuspDay() {
    assertEquals(11, cMIDlet.engine.findDateSign("15/03/1990"));
    // 19/04 still gives sign 0, and 20/04 gives 1.
    assertEquals(0, cMIDlet.engine.findDateSign("19/04/2000"));
    assertEquals(1, cMIDlet.engine.findDateSign("20/04/2000"));
    assertEquals(9, cMIDlet.engine.findDateSign("22/12/2000"));
    assertEquals(0, cMIDlet.engine.findDateSign("25/03/2000"));
  }

  @Test
  public void theAscendantFollowsTheTimeLessTheSummerHourFrom1976() {
    assertEquals(3, cMIDlet.engine.findAscendant((byte)11, "14:30", "15/03/1990"));
    assertEquals(10, cMIDlet.engine.findAscendant((byte)4, "20:30", "01/08/1985"));
    // The same sign and time give 10 in 1985 but 11 in 1970, because the summer hour is taken off
    // only from 1976.
    assertEquals(11, cMIDlet.engine.findAscendant((byte)4, "20:30", "01/08/1970"));
    // 00:30 in summer time is 23:30 of the day before, which on a cusp day had the sign before
    assertEquals(8, cMIDlet.engine.findAscendant((byte)1, "00:30", "20/04/1990"));
  }

  @Test
  public void multiTapCyclesLettersAndDateFieldsTakeOnlyPossibleDigits() {
    FormItem name = field("", '\002');
    name.handleKey(KEY_2);
    name.handleKey(KEY_2);
    name.handleKey(KEY_2);
    assertEquals("c", name.getText());
    name.handleKey(KEY_2);
    assertEquals("a", name.getText());
    name.handleKey(POUND);
    name.handleKey(KEY_1);
    assertEquals("a ", name.getText());
    name.handleKey(CLEAR);
    assertEquals("a", name.getText());

    FormItem date = field(GameCanvas.textTable[0][0], '\004');
    // Digits are refused where no date can have them: 5 cannot start a day, and a second 3 cannot
    // follow a 3, so the field keeps "3-". Then a 1 makes 31, and the next 1 starts the month.
    date.handleKey(KEY_5);
    assertEquals("--/--/----", date.getText());
    date.handleKey(KEY_3);
    date.handleKey(KEY_3);
    assertEquals("3-/--/----", date.getText());
    date.handleKey(KEY_1);
    date.handleKey(KEY_1);
    assertEquals("31/1-/----", date.getText());
  }

  @Test
  public void theArchiveIsReadAndSkippedAcrossItsParts() throws Exception {
    File dir = new File("target/test-data");
    // Three files of 5, 3 and 4 bytes hold the values 0 to 11 in order, so each byte read equals
    // its position across the parts.
    dir.mkdirs();
    int[] sizes = { 5, 3, 4 };
    for (int part = 0, value = 0; part < 3; part++)
      try (FileOutputStream out = new FileOutputStream(new File(dir, "part" + part))) {
        for (int i = 0; i < sizes[part]; i++)
          out.write(value++);
      }
    ResourceStream stream = new ResourceStream(new String[] { "/part0", "/part1", "/part2" }, new long[] { 5, 3, 4 });
    for (int i = 0; i < 4; i++)
      assertEquals(i, stream.readByte());
    byte[] bytes = new byte[6];
    // Bytes 4 to 9 span all three parts: 4 from the first, 5 to 7 from the second, and 8 and 9
    // from the third; skip(1) then passes 10.
    assertEquals(6, stream.readBytes(bytes));
    assertEquals("[4, 5, 6, 7, 8, 9]", java.util.Arrays.toString(bytes));
    stream.skip(1);
    assertEquals(11, stream.readByte());
    stream.rewind();
    // After rewind, skip(6) lands inside the second part.
    stream.skip(6);
    assertEquals(6, stream.readByte());
    stream.rewind();
    assertEquals(0, stream.readByte());
  }
}
