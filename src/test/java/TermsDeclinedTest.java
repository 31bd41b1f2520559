import org.junit.Test;

/** Job 2: declining the terms of a first start ends the program. */
public class TermsDeclinedTest {
  @Test
  public void backOnTheTermsExits() {
    Phone.start("memory");
    Phone.screen(21);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the end", () -> GameCanvas.gameState == 255);
  }
}
