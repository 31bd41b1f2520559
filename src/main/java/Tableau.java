/*
 * Holds one screen of up to 30 FormItem cards inside a scrollable area and paints it in layers
 * chosen by the redrawFlags bitmask. update() does its work once after each change to the card
 * list, since addCard and clearCards reset layoutValid. In that pass it picks an initial
 * selection, starts per-kind timers and requests a full repaint. handleKey moves the selection
 * between cards or scrolls free content, and returns 1, 2 or 3 to the caller. draw repaints the
 * background, the animated scene and transition effects, the frame, the cards and the soft-key
 * bar, then clears the flags, reading shared GameCanvas state such as gameState, transitionStep,
 * the image and text tables and randomInt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tableau
{
  /**
   * Screen type. It picks backdrops, soft-key labels, frame arrows and special behaviour such as
   * -10, 48/49, 50 and the scene range 50 to 69.
   */
  public int kind = 0;
  public ClipRect area;
  /**
   * Content extent in area-local coordinates. top is zero or negative once content has scrolled
   * up, and addCard widens it to enclose every added card's bounds.
   */
  public ClipRect scroll;
  public String title = null;
  /**
   * Bitmask of parts draw must repaint: 0x1 background, 0x4 cards and frame body, 0x8 frame edges,
   * title and arrows, 0x20 status bar, 0x40 scene. Other set bits only keep draw from returning
   * early, and 255 asks for everything on the first draw.
   */
  public char redrawFlags = 255;
  /**
   * Soft-key layout. 'd' shows both labels and answers both soft keys, 'e' shows only the left
   * label and answers key 0x10, and 'h' shows only the right label and answers key 0x20.
   */
  public char mode = 'd';
  /**
   * Cleared by addCard and clearCards so that the next update() call redoes selection and image
   * rebuilding.
   */
  public boolean layoutValid = false;
  public FormItem[] cards = null;
  public int cardCount = 0;
  /**
   * Set by drawFrame from the scroll position and read by drawStatusBar to decide whether to show
   * the scroll indicator.
   */
  public boolean hasMoreAbove = false;
  public boolean hasMoreBelow = false;
  public int phase = 0;
  /**
   * Only the value 0 makes drawScene draw the cursor image.
   */
  public byte cursorState = -1;
  public Image background = null;
  public Image titleImage = null;
  public long lastBlinkTime = 0L;
  public boolean blinkOn = false;
  /**
   * Milliseconds to wait between blinks in drawScene. It is re-rolled after each blink, and update
   * sets 500 for the flashing kinds.
   */
  public int blinkInterval = 1000;
  public boolean flashing = false;
  public long flashStart = 0L;
  public long lastToggleTime = 0L;
  public boolean sparkle = false;
  /**
   * Offsets into the image table: drawScene draws images[32 + leftFace] and images[29 +
   * rightFace].
   */
  public int leftFace = 2;
  public int rightFace = 2;
  public long lastTickTime = 0L;
  public int cardIndex = 0;
  public int intensity = 0;
  /**
   * Two toggling bits for drawFrame. Bit 1 picks the top corner images and bit 0 the bottom ones:
   * images[6 - bit] on the left and images[8 - bit] on the right.
   */
  private byte stateBits = 0;
  /**
   * Compared in drawFrame with the current scroll values. With the start value 9999, the first
   * pass normally registers a change and flips both bits.
   */
  private int lastScrollTop = 9999;
  private int lastScrollBottom = 9999;
  /**
   * Number of line segments drawn in transition step 0. It also widens the beam in step 4, and
   * when positive it triggers the one-shot white fill in step 1.
   */
  public int segmentCount;
  public int pointCount = 0;
  /**
   * Per-particle rows read by drawTransition. Columns 0 and 1 are x and y: plain pixels in steps 0
   * and 4, tenths of a pixel around a centre in steps 1 to 3. Column 3 scales size in step 2 and
   * hides the point in step 3 when it is 0.
   */
  public int[][] points = null;
  public ClipRect beamArea = null;
  public boolean highlight = false;
  /**
   * Time of the last free-scroll step in handleKey, used to repeat held keys.
   */
  public long lastAutoMoveTime = 0L;
  /**
   * Card index recorded when the selection leaves a kind 6 card. For kind -10, draw also reads -5
   * and -1 as commands and stores -2 after handling -1.
   */
  public int pendingIndex = -1;
  public boolean locked = true;

  /**
   * Copies area into scroll and moves the copy to (0, 0), so scroll starts as the visible size in
   * local coordinates. setTitle runs before the card array exists and does not touch it.
   */
  public Tableau(ClipRect area, int kind, String title, char mode)
  {
    GameCanvas.randomInt(40);
    GameCanvas.randomInt(70);
    this.area = area;
    scroll = new ClipRect(this.area);
    scroll.moveTo(0, 0);
    setTitle(title);
    cards = new FormItem[30];
    cardCount = 0;
    this.mode = mode;
    phase = 0;
    this.kind = kind;
  }

  /**
   * Builds titleImage only for new, non-empty text. The image is 11 pixels high and as wide as the
   * text in font 1, with images 4 and 7 as backdrop. It then requests bits 0x1E, which leaves the
   * background bit alone.
   */
  public final void setTitle(String title)
  {
    if (title == null)
      return;
    if (title.length() == 0)
      return;
    if (this.title != null) {
      if (this.title.compareTo(title) == 0)
        return;
    }
    this.title = title;
    titleImage = Image.createImage(GameCanvas.textWidth(this.title, 1), 11);
    Graphics g = titleImage.getGraphics();
    g.drawImage(GameCanvas.images[4], 0, -1, 20);
    g.drawImage(GameCanvas.images[7], 91, -1, 20);
    GameCanvas.drawText(this.title, 0, 0, g, 1);
    redrawFlags |= 0x1E;
  }

  /**
   * Always fills the 11-pixel bar at y 149 when gameState is not negative. Labels are drawn only
   * in game states 0 and 11, chosen by mode and then kind, with the left label at x 3 and the
   * right one 3 pixels from the right edge.
   */
  public final void drawStatusBar(Graphics g)
  {
    g.setColor(1056832);
    g.setClip(0, 149, 128, 11);
    if (GameCanvas.gameState >= 0)
      g.fillRect(0, 149, 128, 11);
    if ((GameCanvas.gameState != 0) && (GameCanvas.gameState != 11)) {
      return;
    }
    String left = "";
    String right = "";
    switch (mode)
    {
    case 'd':
      switch (kind)
      {
      case 21:
        left = GameCanvas.textTable[38][0];
        right = GameCanvas.textTable[39][0];
        break;
      case 151:
      case 152:
      case 153:
      case 154:
      case 158:
        left = GameCanvas.textTable[42][0];
        right = GameCanvas.textTable[43][0];
        break;
      case 157:
      case 20:
        left = GameCanvas.textTable[40][0];
        right = GameCanvas.textTable[41][0];
        break;
      case 77:
        left = GameCanvas.textTable[44][0];
        right = GameCanvas.textTable[45][0];
        break;
      case 75:
        left = GameCanvas.textTable[51][0];
        right = GameCanvas.textTable[49][0];
        break;
      case 73:
        left = GameCanvas.textTable[49][0];
        right = GameCanvas.textTable[45][0];
        break;
      case 71:
        left = GameCanvas.viewingSavedTest ? GameCanvas.textTable[49][0] : GameCanvas.textTable[50][0];
        right = GameCanvas.textTable[45][0];
        break;
      case 70:
        left = GameCanvas.textTable[48][0];
        right = GameCanvas.viewingSavedTest ? GameCanvas.textTable[45][0] : GameCanvas.textTable[49][0];
        break;
      case 76:
        left = GameCanvas.textTable[48][0];
        right = GameCanvas.textTable[45][0];
        break;
      case 172:
        left = GameCanvas.textTable[46][0];
        right = GameCanvas.textTable[47][0];
        break;
      case 53:
        // Reads the first card, so kind 53 in mode 'd' needs at least one card.
        left = cards[0].isInvalidTime() ? GameCanvas.textTable[52][0] : GameCanvas.textTable[46][0];
        right = GameCanvas.textTable[45][0];
        break;
      case 156:
        left = GameCanvas.textTable[52][0];
        right = GameCanvas.textTable[45][0];
        break;
      default:
        left = GameCanvas.textTable[51][0];
        right = GameCanvas.textTable[45][0];
      }
      break;
    case 'e':
      switch (kind)
      {
      case 12:
      case 11:
        left = GameCanvas.textTable[45][0];
        break;
      case 22:
        left = GameCanvas.textTable[46][0];
        break;
      case 156:
      case 155:
        left = GameCanvas.textTable[47][0];
        break;
      case 171:
      case 172:
        left = GameCanvas.textTable[46][0];
        break;
      case 174:
        left = GameCanvas.textTable[46][0];
        break;
      default:
        left = GameCanvas.textTable[51][0];
      }

      break;
    case 'h':
      right = GameCanvas.textTable[45][0];
    }
    // Pushes the scroll indicator right when the left label is wider than 55 pixels. A 70-pixel
    // label gives delta 15, so the indicator clip starts at x 79.
    int delta = 0;
    if (GameCanvas.textWidth(left, 2) > 55)
      delta = GameCanvas.textWidth(left, 2) - 55;
    GameCanvas.drawText(left, 3, 149, g, 2);
    GameCanvas.drawText(right, 128 - GameCanvas.textWidth(right, 2) - 3, 149, g, 2);
    // Shows only a 5-pixel-wide slice of images[3] while the content can scroll further up or
    // down.
    if (hasMoreAbove || hasMoreBelow) {
      g.setClip(64 + delta, 149, 5, 11);
      g.drawImage(GameCanvas.images[3], 61 + delta, 149, 20);
    }
    // The first card is read here for every kind. A first card of kind 5 adds an 11 by 5 slice of
    // the same image three pixels lower.
    if (cards[0].kind != 5)
      return;
    g.setClip(61 + delta, 152, 11, 5);
    g.drawImage(GameCanvas.images[3], 61 + delta, 149, 20);
  }

  /**
   * Animates the scene inside a 128 by 124 clip. The caller's clip is saved first and restored at
   * the end.
   */
  public final void drawScene(Graphics g, int kind) {
    ClipRect entryClip = new ClipRect(g);
    ClipRect sceneRect = new ClipRect(0, 0, 128, 124);
    long now = System.currentTimeMillis();
    sceneRect.applyClip(g);

    // A blink shows images[35] for just over 50 ms, then waits blinkInterval before the next one.
    if (blinkOn) {
      if (now - lastBlinkTime > 50L)
        blinkOn = false;
    }
    else if (now - lastBlinkTime > blinkInterval)
    {
      blinkOn = true;
      lastBlinkTime = now;
      // With randomInt(7) = 2 the next gap is (3 + 2) * 300 = 1500 ms. The blink itself lasts
      // about 50 ms.
      blinkInterval = (3 + GameCanvas.randomInt(7)) * 300;
    }

    // sparkle can only be raised while flashing and more than 200 ms after lastToggleTime. It is
    // cleared again after the one frame that uses it.
    if (flashing) {
      if (now - flashStart > 3000L)
        flashing = false;
      else
        sparkle = now - lastToggleTime > 200L;
    }
    if (blinkOn) {
      g.drawImage(GameCanvas.images[35], sceneRect.left + 81, sceneRect.top + 40, 20);
      g.drawImage(GameCanvas.images[35], sceneRect.left + 94, sceneRect.top + 40, 20);
    }
    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two images stand on y 73 at either
    // side.
    g.drawImage(GameCanvas.images[32 + leftFace], sceneRect.left + 69, sceneRect.top + 73, 36);
    g.drawImage(GameCanvas.images[29 + rightFace], sceneRect.left + 112, sceneRect.top + 73, 40);
    if (sparkle) {
      // Bit 0 of r adds images[36] and bit 1 adds images[37], both at the same spot.
      int r = GameCanvas.randomInt(3);
      if ((r & 0x1) != 0)
        g.drawImage(GameCanvas.images[36], sceneRect.left + 86, sceneRect.top + 52, 20);
      if ((r & 0x2) != 0)
        g.drawImage(GameCanvas.images[37], sceneRect.left + 86, sceneRect.top + 52, 20);
      sparkle = false;
    }

    // Transition effects draw only in game state 12, on top of the scene.
    if (GameCanvas.gameState == 12)
      drawTransition(g, kind);
    // When the cursor shows and scroll.top is still 0, the content is first moved to -11. The
    // cursor image is 17 + selectedSign in transition step 0 and 38 + signLevel otherwise, centred
    // at (89, 94) by anchor 3.
    if (cursorState == 0) {
      if (scroll.top == 0) {
        scroll.moveTo(0, -11);
      }
      int cursorIdx = GameCanvas.transitionStep == 0 ? 17 + GameCanvas.selectedSign : 38 + GameCanvas.signLevel;

      g.drawImage(GameCanvas.images[cursorIdx], sceneRect.left + 89, sceneRect.top + 82 + 12, 3);
    }

    // Restores the clip saved on entry so later drawing is not limited to the scene rectangle.
    entryClip.applyClip(g);
  }

  /**
   * Draws the effect for GameCanvas.transitionStep 0 to 4 from points and the shared tables; other
   * steps draw nothing. Every step overlays images[16] at (78, 82) when highlight is set, steps 3
   * and 4 only when beamArea exists.
   */
  public final void drawTransition(Graphics g, int kind) {
    int index;
    int i;
    switch (GameCanvas.transitionStep) {
    // tables[0][index] holds the x and y arrays of a figure's points, and tables[1][index] holds
    // two arrays of point indices. Segment i joins point tables[1][index][0][i] to point
    // tables[1][index][1][i]. The point count comes from tables[0][0][1][index - 1].
    case 0:
      index = GameCanvas.selectedSign + 1;
      g.setColor(8092060);
      for (i = 0; i < segmentCount; i++)
      {
        g.drawLine(GameCanvas.tables[0][index][0][GameCanvas.tables[1][index][0][i]], GameCanvas.tables[0][index][1][GameCanvas.tables[1][index][0][i]], GameCanvas.tables[0][index][0][GameCanvas.tables[1][index][1][i]], GameCanvas.tables[0][index][1][GameCanvas.tables[1][index][1][i]]);
      }

      // Operator precedence makes this blue = (intensity + 119) >> 1, green = intensity, red
      // = intensity; intensity 20 gives 0x141445. Values above 255 carry into the
      // neighbouring channel.
      g.setColor(intensity + 119 >> 1 | intensity * 256 | intensity * 65536);

      // Above intensity 11, each point of the figure gets a 3 by 3 plus mark.
      if (intensity > 11) {
        for (i = 0; i < GameCanvas.tables[0][0][1][(index - 1)]; i++)
        {
          g.drawLine(GameCanvas.tables[0][index][0][i] - 1, GameCanvas.tables[0][index][1][i], GameCanvas.tables[0][index][0][i] + 1, GameCanvas.tables[0][index][1][i]);

          g.drawLine(GameCanvas.tables[0][index][0][i], GameCanvas.tables[0][index][1][i] - 1, GameCanvas.tables[0][index][0][i], GameCanvas.tables[0][index][1][i] + 1);
        }

      }

      if (highlight) {
        g.drawImage(GameCanvas.images[16], 78, 82, 20);
      }
      g.setColor(16776960);
      // When randomInt(10) returns 0 and the point lies above y 97, it flares into a plus with arm
      // 2. It is then moved to y 108, where it can no longer flare.
      for (i = 0; i < pointCount; i++) {
        int inc = 0;
        if ((GameCanvas.randomInt(10) == 0) && (points[i][1] < 97))
        {
          inc += 2;
        }
        g.drawLine(points[i][0] - inc, points[i][1], points[i][0] + inc, points[i][1]);

        if (inc > 0) {
          g.drawLine(points[i][0], points[i][1] - inc, points[i][0], points[i][1] + inc);

          points[i][1] = 108;
        }
      }
      break;
    case 1:
      if (highlight)
        g.drawImage(GameCanvas.images[16], 78, 82, 20);
      for (i = 0; i < pointCount; i++) {
        // Points are stored in tenths of a pixel around (91, 78). intensity 45 gives radius 3.
        int radius = intensity / 20 + 1;
        int x = 91 + GameCanvas.randomInt(2);
        g.setColor(16738368);
        if (GameCanvas.randomInt(7) == 0) {
          g.setColor(16776960);
          radius += 2;
        }
        g.drawLine(x + points[i][0] / 10 - radius, 78 + points[i][1] / 10, x + points[i][0] / 10 + radius, 78 + points[i][1] / 10);

        if (radius > 0) {
          g.drawLine(x + points[i][0] / 10, 78 + points[i][1] / 10 - radius, x + points[i][0] / 10, 78 + points[i][1] / 10 + radius);
        }

        // One-shot white fill, because segmentCount is cleared after it. Sitting inside the loop,
        // it needs at least one point, and the points after the first are drawn over it.
        if ((intensity > 0) && (segmentCount > 0)) {
          g.setColor(16777215);
          g.fillRect(0, 0, 127, 149);
          segmentCount = 0;
        }
      }
      break;
    case 2:
      if (highlight)
        g.drawImage(GameCanvas.images[16], 78, 82, 20);
      // Points whose column 3 is nearer zero draw larger. A value of 5 gives size 2 and 0 gives
      // size 3, and a random bright frame adds one more.
      for (i = 0; i < pointCount; i++) {
        int size = 1;
        if ((points[i][3] > -8) && (points[i][3] < 8)) {
          size++;
        }
        if ((points[i][3] > -3) && (points[i][3] < 3)) {
          size++;
        }
        g.setColor(16746530);
        if (GameCanvas.randomInt(7) == 0) {
          g.setColor(16772829);
          size++;
        }
        g.drawLine(91 + points[i][0] / 10 - size, 84 + points[i][1] / 10, 91 + points[i][0] / 10 + size, 84 + points[i][1] / 10);

        if (size > 0)
          g.drawLine(91 + points[i][0] / 10, 84 + points[i][1] / 10 - size, 91 + points[i][0] / 10, 84 + points[i][1] / 10 + size);
      }
      break;
    case 3:
      if (beamArea != null) {
        if (highlight)
          g.drawImage(GameCanvas.images[16], 78, 82, 20);
        for (i = 0; i < pointCount; i++) {
          int radius = 1;
          g.setColor(11202150);
          // Only points above y 330 tenths (33 pixels below the centre) can flash white. Points
          // whose column 3 is 0 are skipped entirely.
          if ((GameCanvas.randomInt(7) == 0) && (points[i][1] < 330))
          {
            g.setColor(16777215);
            radius += 2;
          }
          if (points[i][3] == 0) continue;
          g.drawLine(91 + points[i][0] / 10 - radius, 76 + points[i][1] / 10, 91 + points[i][0] / 10 + radius, 76 + points[i][1] / 10);

          if (radius > 0) {
            g.drawLine(91 + points[i][0] / 10, 76 + points[i][1] / 10 - radius, 91 + points[i][0] / 10, 76 + points[i][1] / 10 + radius);
          }

        }

        // A positive intensity covers beamArea with a solid fill drawn over the particles.
        if (intensity > 0) {
          g.setColor(12844919);
          g.fillRect(beamArea.left, beamArea.top, beamArea.getWidth(), beamArea.getHeight());
        }

      }

      break;
    case 4:
      if (beamArea != null) {
        // Forced even so that intensity >> 1 splits it exactly between both sides. Width 20,
        // intensity 6 and segmentCount 4 give an outer rect starting 8 left of beamArea.left,
        // 36 wide.
        intensity &= ~1;
        g.setColor(16776960);
        // Three nested fills narrowing inwards. The two outer ones start at the top of the screen
        // and widen with intensity and segmentCount, while the white core narrows by intensity.
        g.fillRect(beamArea.left - (intensity >> 1) - (segmentCount >> 1) - 3, 0, beamArea.getWidth() + intensity + segmentCount + 6, beamArea.getHeight());
        g.setColor(15658666);
        g.fillRect(beamArea.left - (intensity >> 1) - (segmentCount >> 1) - 1, 0, beamArea.getWidth() + intensity + segmentCount + 2, beamArea.getHeight());
        g.setColor(16777215);
        g.fillRect(beamArea.left + (intensity >> 1), 0, beamArea.getWidth() - intensity, beamArea.getHeight());
        g.setColor(16777011);
        g.setClip(0, 0, 128, 116);
        // Joins each point by a line to (91, 94), clipped to the top 116 rows. The clip is widened
        // back to 149 rows afterwards.
        for (index = 0; index < pointCount; index++) {
          g.drawLine(points[index][0], points[index][1], 91, 94);
        }
        if ((highlight) && (GameCanvas.images[16] != null))
          g.drawImage(GameCanvas.images[16], 78, 82, 20);
        g.setClip(0, 0, 128, 149);
      } break;
    }
  }

  /**
   * Adds a card, makes this tableau its owner and grows scroll so it encloses the card's top and
   * bottom. Once 30 cards are held, further cards are ignored, though layoutValid is still
   * cleared.
   */
  public final void addCard(FormItem card) {
    layoutValid = false;
    if (cardCount < 30) {
      card.owner = this;
      cards[(cardCount++)] = card;
      if (card.bounds.top < scroll.top)
        scroll.top = card.bounds.top;
      if (card.bounds.bottom > scroll.bottom)
        scroll.bottom = card.bounds.bottom;
    }
  }

  /**
   * Detaches every card, drops their images and lines, and frees the title and background images.
   * The title string itself is kept.
   */
  public final void clearCards() {
    layoutValid = false;
    for (int i = 0; i < cardCount; i++)
    {
      cards[i].owner = null;
      cards[i].images = null;
      cards[i].lines = null;
      cards[i] = null;
    }
    cardCount = 0;
    titleImage = null;
    background = null;
  }

  /**
   * Returns the index of the first selected card, or -1 when none is selected.
   */
  public final int findActiveCard()
  {
    for (int i = 0; i < cardCount; i++) {
      if (cards[i].isSelected())
        return i;
    }
    return -1;
  }

  /**
   * Returns 1 for key 0x20 in modes 'd' and 'h', 2 for key 0x10 or 0x200000 in modes 'd' and 'e',
   * and 3 otherwise. It also returns 3 when nothing is held or when the active card consumed the
   * key by returning 4. Bit 0x2 moves the selection forward and bit 0x1 back; with no card
   * selected, the same bits scroll the content.
   */
  public final int handleKey(int key) {
    if (GameCanvas.keysHeld == 0)
      return 3;
    int activeIdx = findActiveCard();
    int globalAction;
    if (activeIdx != -1) {
      globalAction = cards[activeIdx].handleKey(key);
      if (globalAction == 4)
        return 3;
    }
    if ((key & 0x20) != 0)
    {
      if ((mode == 'd') || (mode == 'h'))
        return 1;
    }
    else if (((key & 0x10) != 0) || ((key & 0x200000) != 0))
    {
      if ((mode == 'd') || (mode == 'e'))
        return 2;

    }

    if (activeIdx != -1) {
      // Forward: deselect the card, then select the next one whose setSelected(true) returns true.
      // Past the end, a kind 9 card keeps the selection with sound 7 unless this tableau is kind
      // 50. Otherwise the search wraps to card 0 and may land on the same card.
      if ((key & 0x2) != 0) {
        GameCanvas.soundIndex = -1;
        cards[activeIdx].setSelected(false);
        redrawFlags |= 0x6;
        // Leaving a kind 6 card: while locked, the key ends here. Otherwise the card's index goes
        // to pendingIndex and locked is set.
        if (cards[activeIdx].kind == 6) {
          if (locked) {
            return 3;
          }
          pendingIndex = activeIdx;
          locked = true;
        }

        for (int i = activeIdx + 1; i < cardCount; i++) {
          if (cards[i].setSelected(true))
          {
            // Scrolls just enough to show the new card's bottom. With area height 120, card bottom
            // 150 and scroll.top -20, scrollAmt is 120 - 150 + 20 = -10, which puts the bottom at
            // 120.
            if ((cards[i].kind == 9) && (cards[i].bounds.bottom + scroll.top > area.getHeight()))
            {
              int scrollAmt = area.getHeight() - cards[i].bounds.bottom - scroll.top;
              scroll.offset(0, scrollAmt);
              redrawFlags |= 0x1F;
            }
            return 3;
          }
        }

        if ((cards[activeIdx].kind == 9) && (kind != 50))
        {
          cards[activeIdx].setSelected(true);
          GameCanvas.soundIndex = 7;
          return 3;
        }
        for (int i = 0; i <= activeIdx; i++) {
          if (cards[i].setSelected(true))
          {
            // After wrapping forward to a kind 9 card, scroll back so the first card's top is at
            // the area top.
            if ((cards[i].kind == 9) && (cards[0].bounds.top < -scroll.top))
            {
              scroll.moveTo(0, -cards[0].bounds.top);
              redrawFlags |= 0x1F;
            }
            return 3;
          }
        }
      }
      else if ((key & 0x1) != 0) {
        // Backward: the mirror of the forward case, with wrapping starting from the last card.
        GameCanvas.soundIndex = -1;
        cards[activeIdx].setSelected(false);
        redrawFlags |= 0x6;
        if ((cards[activeIdx].kind == 6) && (!locked)) {
          pendingIndex = activeIdx;
          locked = true;
        }
        for (int i = activeIdx - 1; i >= 0; i--) {
          if (cards[i].setSelected(true))
          {
            // With card top 30 and scroll.top -50, scrollAmt is -20. The offset of +20 brings
            // scroll.top to -30, so the card top lands at 0.
            if ((cards[i].kind == 9) && (cards[i].bounds.top + scroll.top < 0))
            {
              int scrollAmt = scroll.top + cards[i].bounds.top;
              scroll.offset(0, -scrollAmt);
              redrawFlags |= 0x1F;
            }
            return 3;
          }
        }

        if ((cards[activeIdx].kind == 9) && (kind != 50))
        {
          cards[activeIdx].setSelected(true);
          GameCanvas.soundIndex = 7;
          return 3;
        }
        for (int i = cardCount - 1; i >= activeIdx; i--) {
          if (cards[i].setSelected(true))
          {
            // When wrapping to a kind 9 card at the end, and the last card's bottom is below the
            // visible part, scroll so the last card's top sits at the area top.
            if ((cards[i].kind == 9) && (cards[(cardCount - 1)].bounds.bottom > area.getHeight() - scroll.top))
            {
              scroll.moveTo(0, -cards[(cardCount - 1)].bounds.top);
              redrawFlags |= 0x1F;
            }
            return 3;
          }
        }
      }
    } else {
      // Free scrolling happens only outside game state 10 and only when the content is taller than
      // the area.
      if (GameCanvas.gameState == 10) {
        return 3;
      }
      if (scroll.getHeight() <= area.getHeight())
        return 3;
      long currentTime = System.currentTimeMillis();
      // A held key repeats at most every 130 ms through keysHeld.
      if (((key & 0x2) != 0) || (((GameCanvas.keysHeld & 0x2) != 0) && (currentTime - lastAutoMoveTime > 130L)))
      {
        // soundIndex stays 7 only when already at the limit.
        GameCanvas.soundIndex = 7;
        // Steps 15 pixels and stops with scroll.bottom level with the area height. From
        // scroll.bottom 130 with area height 120, the step gives 115, and the clamp adds 5 back to
        // reach 120.
        if (scroll.bottom - area.getHeight() > 0) {
          GameCanvas.soundIndex = -1;
          scroll.offset(0, -15);
          if (scroll.bottom < area.getHeight())
            scroll.offset(0, area.getHeight() - scroll.bottom);
          redrawFlags |= 0x1F;
        }
        lastAutoMoveTime = System.currentTimeMillis();
        return 3;
      }if (((key & 0x1) != 0) || (((GameCanvas.keysHeld & 0x1) != 0) && (currentTime - lastAutoMoveTime > 130L)))
      {
        // Upward steps of 15 pixels are clamped so that scroll.top never goes above 0.
        GameCanvas.soundIndex = 7;
        if (scroll.top < 0) {
          GameCanvas.soundIndex = -1;
          scroll.offset(0, 15);
          if (scroll.top > 0)
            scroll.offset(0, -scroll.top);
          redrawFlags |= 0x1F;
        }
        lastAutoMoveTime = System.currentTimeMillis();
        return 3;
      }
    }
    return 3;
  }

  /**
   * Draws the frame in a 128-wide bar that starts 18 pixels left of area. Bit 0x4 draws the side
   * tiles and body fill; bit 0x8 draws the corners, edges, title image and scroll arrows. It also
   * recomputes hasMoreAbove and hasMoreBelow for drawStatusBar.
   */
  private void drawFrame(Graphics g) {
    // currentY starts at area.top plus the remainder of scroll.top by 11, so the 11-pixel tiles
    // move with the content. scroll.top -25 gives -25 - (-22) = -3, leaving the first tile row
    // partly above the area.
    int currentX = 0; int endX = 0; int currentY = area.top + scroll.top - scroll.top / 11 * 11; int endY = area.bottom;

    ClipRect bar = new ClipRect(area.left - 18, area.top, area.left - 18 + 128, area.bottom);

    GameCanvas.screenRect.applyClip(g);

    // Nothing is drawn when the bar starts below the screen, and the bar's bottom is cut to the
    // screen bottom.
    if (bar.top > GameCanvas.screenRect.bottom) {
      return;
    }
    if (bar.bottom > GameCanvas.screenRect.bottom) {
      bar.bottom = GameCanvas.screenRect.bottom;
    }
    currentX = bar.left + 5;
    endX = bar.right - 19;

    if ((redrawFlags & 0x4) != 0) {
      bar.intersectsClip(g);

      while (currentY < endY) {
        ClipRect img = new ClipRect(0, currentY, 128, currentY + 11);

        if (img.intersect(bar)) {
          g.drawImage(GameCanvas.images[44], currentX, currentY, 20);

          g.drawImage(GameCanvas.images[45], endX, currentY, 20);
        }

        currentY += 11;
      }

      g.setColor(13547153);
      // The body fill starts 18 pixels in from the left and ends 19 pixels before the right,
      // leaving room for the tiles drawn at x + 5 and at right - 19.
      g.fillRect(bar.left + 18, bar.top, bar.getWidth() - 37, bar.getHeight());
    }

    if ((redrawFlags & 0x8) != 0) {
      if (lastScrollTop != scroll.top) {
        stateBits = (byte)(stateBits ^ 0x2);
        lastScrollTop = scroll.top;
      }

      if (lastScrollBottom != scroll.top - bar.getHeight()) {
        stateBits = (byte)(stateBits ^ 0x1);
        lastScrollBottom = (scroll.top - bar.getHeight());
      }

      // Kinds 48 and 49 force both bits on, so every corner uses images 5 and 7.
      if ((kind == 49) || (kind == 48))
        stateBits = 3;
      GameCanvas.screenRect.applyClip(g);
      g.drawImage(GameCanvas.images[6 - (stateBits & 0x2) / 2], bar.left, bar.top, 36);

      g.drawImage(GameCanvas.images[4], bar.left + 18, bar.top, 36);

      g.drawImage(GameCanvas.images[8 - (stateBits & 0x2) / 2], bar.right - 2, bar.top, 40);

      if (area.getHeight() >= 0) {
        g.drawImage(GameCanvas.images[6 - (stateBits & 0x1)], bar.left, bar.bottom, 20);

        g.drawImage(GameCanvas.images[4], bar.left + 18, bar.bottom, 20);

        g.drawImage(GameCanvas.images[8 - (stateBits & 0x1)], bar.right - 2, bar.bottom, 24);
      }

      if (titleImage != null)
        g.drawImage(titleImage, bar.left + 20, bar.top - 2, 36);
      // Kind 50 always shows both arrows and returns before the hasMore flags are recomputed, so
      // they keep their previous values.
      if (kind == 50) {
        g.drawImage(GameCanvas.images[11], 88, bar.top - 1, 36);
        g.drawImage(GameCanvas.images[12], 88, bar.bottom + 2, 20);
        return;
      }

      hasMoreBelow = false;
      hasMoreAbove = hasMoreBelow;
      if ((GameCanvas.gameState != 0) && (GameCanvas.gameState != 11)) {
        return;
      }
      if (scroll.top < 0)
        hasMoreAbove = true;
      // With content height 200, area height 120 and scroll.top -50, 50 < 80 means more content
      // below; at -80 there is none. Game state 11 measures against the screen height instead of
      // the area height.
      if (-scroll.top < scroll.getHeight() - (GameCanvas.gameState == 11 ? GameCanvas.screenRect.getHeight() : area.getHeight()))
      {
        hasMoreBelow = true;
      }
      // Kind 69 hides the up arrow and kind 13 hides the down arrow, though the flags still feed
      // the status bar.
      if ((hasMoreAbove) && (kind != 69)) {
        g.drawImage(GameCanvas.images[11], 88, bar.top - 1, 36);
      }
      if ((hasMoreBelow) && (kind != 13))
        g.drawImage(GameCanvas.images[12], 88, bar.bottom + 2, 20);
    }
  }

  /**
   * Paints only the parts whose redrawFlags bits are set, in the order background, scene, kind -10
   * extras, frame, cards and status bar, then clears every flag. Per-kind rules add bits first, so
   * kinds 50 to 69 repaint their scene and cards on every call.
   */
  public final void draw(Graphics g)
  {
    long currentTime = System.currentTimeMillis();

    g.setClip(0, 0, 128, 160);

    // Kind -10 while locked: pendingIndex -5 starts the active card at its left edge with
    // slideStart 1 and unlocks. -1 resets scrollX to 0, stamps slideStart with the time and moves
    // on to -2. Both need a selected card. An index of 0 or more limits drawing to that card's
    // 15-pixel row at GameCanvas.cardY.
    if (kind == -10) {
      if (locked) {
        if (pendingIndex == -5) {
          cards[findActiveCard()].scrollX = cards[findActiveCard()].bounds.left;

          cards[findActiveCard()].slideStart = 1L;
          locked = false;
        } else if (pendingIndex == -1) {
          cards[findActiveCard()].scrollX = 0;

          cards[findActiveCard()].slideStart = currentTime;
          locked = true;
          pendingIndex = -2;
        }
        if (pendingIndex >= 0) {
          g.setClip(0, GameCanvas.cardY[pendingIndex], 128, 15);
        }

        redrawFlags |= 0x1F;
      } else if (currentTime - lastTickTime > 100L) {
        redrawFlags |= 0x6;
      }
    }
    // The scene bit survives only for kinds 50 to 69, so drawScene runs for no other kind.
    if ((kind >= 50) && (kind < 70))
      redrawFlags |= 0x44;
    else
      redrawFlags &= ~0x40;
    if (GameCanvas.gameState == 0) {
      if ((kind == 79) || (kind == 78))
        redrawFlags |= 0x4;
    }
    // Cards rebuild their images before the early return, so this happens even when nothing else
    // needs painting.
    if ((redrawFlags & 0x4) != 0) {
      for (int i = 0; i < cardCount; i++) {
        cards[i].rebuildImages();
      }
    }
    if (redrawFlags == 0)
      return;
    if ((kind == 75) || (kind == 74)) {
      // Kinds 74 and 75 show a position counter: with the third card active, the title ends in
      // "3/10". setTitle rebuilds the image only when that text changes.
      setTitle(GameCanvas.textTable[20][0] + (findActiveCard() + 1) + "/" + 10);
    }

    // The background bit picks one backdrop, tested in order: kinds -10 and 11 to 14, then 48/49,
    // phase -3, 50 to 69, 150 and above, the kind 70 to 77 state 10 case, state -1, and finally a
    // plain fill.
    if ((redrawFlags & 0x1) != 0)
    {
      if (((kind == -10) || ((kind >= 11) && (kind <= 14))))
      {
        g.drawImage(GameCanvas.images[14], 0, 0, 20);
      } else if ((kind == 48) || (kind == 49)) {
        g.setColor(1056832);
        g.fillRect(0, 90, 128, 27);
        g.drawImage(GameCanvas.images[13], area.left - 18, 0, 20);
        g.drawImage(GameCanvas.images[14], area.left - 18 + 128, 0, 20);
        g.drawImage(GameCanvas.images[34], area.left - 18 + 69, 73, 36);
        g.drawImage(GameCanvas.images[31], area.left - 18 + 112, 73, 40);
      }
      else if (phase == -3) {
        g.setColor(1056832);
        g.fillRect(0, 112, 128, 27);
        g.drawImage(GameCanvas.images[13], 0, 0, 20);
        g.drawImage(GameCanvas.images[34], 69, 73, 36);
        g.drawImage(GameCanvas.images[31], 112, 73, 40);
      } else if ((kind >= 50) && (kind <= 69)) {
        g.setColor(1056832);
        g.fillRect(area.left - 18, area.top - 15, 128, 133 - area.top);
        g.drawImage(GameCanvas.images[13], area.left - 18, area.top - GameCanvas.rectBottom.top, 20);
      }
      else if (kind >= 150) {
        if (background != null)
          g.drawImage(background, 0, 0, 20);
      } else if ((kind >= 70) && (kind <= 77) && (GameCanvas.gameState == 10) && ((GameCanvas.nextAction == 50) || (phase == 1)))
      {
        g.setColor(1056832);
        g.fillRect(0, 0, 128, 149);
        g.drawImage(GameCanvas.images[13], area.left - 18, area.top - GameCanvas.rectBottom.top, 20);
        g.drawImage(GameCanvas.images[34], 69, area.top - 123 + 73, 36);
        g.drawImage(GameCanvas.images[31], 112, area.top - 123 + 73, 40);
      }
      else if (GameCanvas.gameState == -1) {
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
      } else {
        g.setColor(1056832);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 149);
      }
    }
    else if ((kind >= 50) && (kind <= 69)) {
      // Without a full background, kinds 50 to 69 still redraw the strip above the area.
      g.setClip(0, 0, 128, area.top - 16);
      g.drawImage(GameCanvas.images[13], area.left - 18, area.top - GameCanvas.rectBottom.top, 20);
    }

    if ((GameCanvas.gameState != 11) && ((redrawFlags & 0x40) != 0)) {
      drawScene(g, kind);
    }

    // Kind -10 draws three images from index 42 at fixed points, at most once per 200 ms, and
    // stamps lastTickTime.
    if ((kind == -10) && 
      ((redrawFlags & 0x4) != 0) && (currentTime - lastTickTime > 200L))
    {
      g.setClip(0, 0, 128, 149);

      byte diceRoll = (byte)(GameCanvas.randomInt(2) + 1);
      int frame1 = 0; if (diceRoll == 0)
        frame1 = 1;
      g.drawImage(GameCanvas.images[(42 + frame1)], 19, 77, 20);

      diceRoll = (byte)(GameCanvas.randomInt(2) + 1);
      int frame2 = 0; if (diceRoll == 0)
        frame2 = 1;
      g.drawImage(GameCanvas.images[(42 + frame2)], 27, 88, 20);

      diceRoll = (byte)(GameCanvas.randomInt(2) + 1);
      int frame3 = 0; if (diceRoll == 0)
        frame3 = 1;
      g.drawImage(GameCanvas.images[(42 + frame3)], 35, 76, 20);
      lastTickTime = System.currentTimeMillis();
      redrawFlags |= 0x4;
    }

    // The frame is drawn only for positive kinds and only when its body or edge bit is set.
    if (((redrawFlags & 0xC) != 0) && (kind > 0)) {
      drawFrame(g);
    }

    // Cards paint through the screen clip narrowed by area.
    GameCanvas.screenRect.applyClip(g);
    area.intersectsClip(g);

    if ((redrawFlags & 0x4) != 0) {
      // cardIndex is a field, so while paint runs it holds the index of the card being painted.
      for (cardIndex = 0; cardIndex < cardCount; cardIndex += 1) {
        cards[cardIndex].paint(g);
      }

      redrawFlags &= ~0x4;
    }

    // The status bar is drawn for kind 0 and above and for kind -10.
    if (((redrawFlags & 0x20) != 0) && ((kind >= 0) || (kind == -10)))
    {
      drawStatusBar(g);

      redrawFlags &= ~0x20;
    }

    redrawFlags = 0;
  }

  /**
   * Works once per change of the card list. It ensures a card is selected, applies per-kind setup,
   * requests a full repaint and rebuilds every card's images.
   */
  public final void update() {
    if (layoutValid) {
      return;
    }

    // If any card is already selected, the auto-select is skipped. Otherwise the first card whose
    // setSelected(true) returns true becomes the selection.
    for (int i = 0; i < cardCount; i++) {
      if (cards[i].isSelected())
        layoutValid = true;
    }
    if (!layoutValid) {
      for (int i = 0; (i < cardCount) && 
        (!cards[i].setSelected(true)); i++);
    }
    long currentTime = System.currentTimeMillis();
    switch (kind)
    {
    case 50:
      // Index 0 is excluded; selectedPage is scrolled to the area top, and the flashing setup
      // follows.
      if (GameCanvas.selectedPage > 0) {
        cards[findActiveCard()].setSelected(false);
        cards[GameCanvas.selectedPage].setSelected(true);
        scroll.moveTo(0, -cards[GameCanvas.selectedPage].bounds.top);
      }
      // fall through
    case 52:
    case 53:
    case 69:
    case 56:
    case 55:
    case 57:
      // Flashing kinds blink every 500 ms from now and set flashing, which drawScene ends after
      // 3000 ms.
      blinkOn = false;
      blinkInterval = 500;
      lastBlinkTime = currentTime;
      flashing = true;
      flashStart = currentTime;
      break;
    default:
      break;
    }
    // Kind -10 in game state 0 moves the selection from card 0 to selectedPage, skipping index 0
    // itself.
    if (kind == -10) {
      if ((GameCanvas.selectedPage > 0) && (GameCanvas.gameState == 0))
      {
        cards[0].setSelected(false);
        cards[GameCanvas.selectedPage].setSelected(true);
      }
    }

    // 0xFF requests every part on the next draw.
    redrawFlags |= 0xFF;

    for (int i = 0; i < cardCount; i++)
      cards[i].rebuildImages();
    layoutValid = true;

    // Records the layout time in GameCanvas.frameStart.
    GameCanvas.frameStart = System.currentTimeMillis();
  }
}
