/*
 * Lays out and paints one scrollable panel of up to 30 Piece children on a 176×205 screen and
 * routes key presses among them. Callers add children with addChild, call finish once to pick the
 * first selection, then alternate onInput and paint. The char bitmask dirty records which layers
 * need redrawing: setText, onInput and finish set bits, and paint draws only the flagged layers
 * (background, face animation, timer bars, striped rows and frame edges, children, status bar),
 * then clears it. The scroll rectangle spans all child bounds. Its top is the content offset that
 * onInput moves to reveal children, and that drawScrollBar reads for row striping and the up and
 * down arrows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board
{
  /**
   * Selects the background, the status labels and several branches in paint, onInput and finish;
   * the negative values -1, -2 and -10 each get their own drawing branch.
   */
  public int code = 0;
  public Rect frame;
  public Rect scroll;
  /**
   * Screen area above the 12-pixel status bar that drawStatusBar paints at y 193; paint and
   * drawScrollBar reset the clip to it between layers.
   */
  public Rect viewport = new Rect(0, 0, 176, 193);
  public String text = null;
  /**
   * Redraw bitmask read by paint: 0x1 background, 0x4 rows and children, 0x8 frame edges, title
   * and arrows, 0x20 status bar, 0x40 face, 0x80 timer bars. The start value 255 sets every bit,
   * so the first paint draws everything.
   */
  public char dirty = 255;
  /**
   * Picks the label set in drawStatusBar and which keys onInput turns into results 1 and 2; 100,
   * 101 and 104 are the values tested.
   */
  public char kind = 100;
  public Piece[] children = null;
  public int childCount = 0;
  /**
   * Written by drawScrollBar and read by drawStatusBar, which draws the vertical arrow slice when
   * either is set.
   */
  public boolean showUp = false;
  public boolean showDown = false;
  public int mode = 0;
  /**
   * When 0, drawFace draws an extra centred image and, if scroll is still at the origin, moves it
   * to top -11.
   */
  public byte stage = -1;
  public Image background = null;
  public long blinkStart = 0L;
  public boolean blinkOn = false;
  public int blinkPeriod = 1000;
  public boolean flashing = false;
  public long flashStart = 0L;
  public long hintStart = 0L;
  public boolean hintOn = false;
  /**
   * Offsets into Game.images from index 29 and index 26, used by drawFace and by the code 48/49
   * and 70–77 backgrounds.
   */
  public int bodyIndex = 2;
  public int topIndex = 2;
  /**
   * Three 2-bit fields for the code -10 bars; see paint.
   */
  public int timerValue = 0;
  public long animStart = 0L;
  public int emoteIndex = 0;
  public boolean done = false;
  /**
   * Sets the line colour and point size in drawOverlay; in state 3 a positive value fills the
   * gauge.
   */
  public int power;
  /**
   * In overlay state 0 this is the number of segments drawn; states 1 and 3 reuse it as a one-shot
   * flag.
   */
  public int lineCount;
  public int pointCount = 0;
  /**
   * Rows of [x, y, ?, v]: plain pixels in overlay states 0 and 4, tenths of a pixel around (125,
   * 101) or (125, 106) in states 1–3; v is tested in states 2 and 3.
   */
  public int[][] points = null;
  public Rect gauge = null;
  public boolean showBadge = false;
  public long lastBounce = 0L;
  /**
   * Bit 1 picks the top edge image and bit 0 the bottom one in drawScrollBar.
   */
  private byte flipBits = 0;
  /**
   * 9999 makes the first comparison in drawScrollBar differ unless scroll.top is itself 9999, so
   * the first frame-edge pass toggles both flip bits.
   */
  private int lastScrollTop = 9999;
  private int lastScrollBottom = 9999;
  public long moveTimer = 0L;

  /**
   * Creates a panel with room for 30 children. The title goes through setText so the matching
   * dirty bits are set.
   */
  public Board(Rect frame, int code, String text, char kind)
  {
    Game.random(40);
    Game.random(70);

    this.animStart = 0L;
    this.emoteIndex = 0;
    this.done = false;
    this.pointCount = 0;
    this.points = null;
    this.gauge = null;
    this.showBadge = false;
    this.lastBounce = 0L;
    this.flipBits = 0;
    this.lastScrollTop = 9999;
    this.lastScrollBottom = 9999;
    this.moveTimer = 0L;

    this.frame = frame;
    // scroll starts as a frame-sized box at the origin; addChild then only widens it, so it always
    // covers at least the frame height.
    this.scroll = new Rect(this.frame);
    this.scroll.moveTo(0, 0);
    setText(text);
    this.children = new Piece[30];
    this.childCount = 0;
    this.kind = kind;
    this.mode = 0;
    this.code = code;
  }

  /**
   * Ignores null or empty values and unchanged text, so calling it on every frame, as paint does
   * for codes 74 and 75, marks nothing dirty. A real change sets bits 0x2, 0x4, 0x8 and 0x10, so
   * rows, children and the title are repainted.
   */
  public final void setText(String value)
  {
    if ((value == null) || (value.length() == 0)) return;
    if ((this.text != null) && (this.text.compareTo(value) == 0)) return;
    this.text = value;
    this.dirty = ((char)(this.dirty | 0x1E));
  }

  /**
   * Fills the 176×12 bar at y 193 and, in scenes 0 and 11 only, draws a lowercased left and right
   * soft-key label chosen by kind and code, plus arrow slices.
   */
  public final void drawStatusBar(Graphics g)
  {
    g.setClip(0, 193, 176, 12);
    g.setColor(1052745);
    if (Game.scene >= 0) g.fillRect(0, 193, 176, 12);
    // Other scenes get only the fill; a negative scene gets not even that.
    if ((Game.scene != 0) && (Game.scene != 11)) return;
    String left = "";
    String right = "";
    switch (this.kind)
    {
    case 100:
      switch (this.code)
      {
      case 157:
      case 20:
        left = Game.strings[40][0];
        right = Game.strings[41][0];
        break;
      case 21:
        left = Game.strings[38][0];
        right = Game.strings[39][0];
        break;
      case 151:
      case 152:
      case 153:
      case 154:
      case 158:
        left = Game.strings[42][0];
        right = Game.strings[43][0];
        break;
      case 53:
        // Needs children[0] to exist; whether it is open switches the left label.
        left = this.children[0].isOpen() ? Game.strings[52][0] : Game.strings[46][0];
        right = Game.strings[45][0];
        break;
      case 77:
        left = Game.strings[44][0];
        right = Game.strings[45][0];
        break;
      case 75:
        left = Game.strings[51][0];
        right = Game.strings[49][0];
        break;
      case 73:
        left = Game.strings[49][0];
        right = Game.strings[45][0];
        break;
      case 71:
        // Game.mirrored swaps which string index code 71 shows on the left, and code 70 on the
        // right.
        left = Game.mirrored ? Game.strings[49][0] : Game.strings[50][0];
        right = Game.strings[45][0];
        break;
      case 70:
        left = Game.strings[48][0];
        right = Game.mirrored ? Game.strings[45][0] : Game.strings[49][0];
        break;
      case 76:
        left = Game.strings[48][0];
        right = Game.strings[45][0];
        break;
      case 156:
        left = Game.strings[52][0];
        right = Game.strings[45][0];
        break;
      case 172:
        left = Game.strings[46][0];
        right = Game.strings[47][0];
        break;
      default:
        left = Game.strings[51][0];
        right = Game.strings[45][0];
      }
      break;
    case 101:
      switch (this.code)
      {
      case 11:
      case 12:
        left = Game.strings[45][0];
        break;
      case 155:
      case 156:
        left = Game.strings[47][0];
        break;
      case 171:
      case 172:
      case 174:
        left = Game.strings[46][0];
        break;
      case 22:
        left = Game.strings[46][0];
        break;
      default:
        left = Game.strings[51][0];
      }
      break;
    case 104:
      right = Game.strings[45][0];
      break;
    }

    // Right label is right-aligned: a label 40 pixels wide is drawn from x 136.
    String leftLower = left.toLowerCase();
    String rightLower = right.toLowerCase();
    Game.drawText(leftLower, 3, 193, g, 2);
    Game.drawText(rightLower, 176 - Game.textWidth(rightLower, 2), 193, g, 2);
    // images[3] holds the arrow glyphs. The 5×11 clip at x 88 shows a vertical slice of it while
    // either scroll arrow is up. The 11×5 clip below shows a horizontal slice when the first child
    // is in state 5, so at least one child must exist.
    if ((this.showUp) || (this.showDown))
    {
      g.setClip(88, 193, 5, 11);
      g.drawImage(Game.images[3], 85, 193, 20);
    }
    if (this.children[0].state == 5)
    {
      g.setClip(85, 196, 11, 5);
      g.drawImage(Game.images[3], 85, 193, 20);
    }
  }

  /**
   * Draws the animated figure in the top 176×157 area, advancing blink and spark timers from the
   * clock, and restores the caller's clip at the end.
   */
  public final void drawFace(Graphics g, int id)
  {
    Rect savedClip = new Rect(g);
    Rect area = new Rect(0, 0, 176, 157);

    long now = System.currentTimeMillis();
    area.setClip(g);
    // Each blink lasts about 50 ms, then the eyes stay open for blinkPeriod. A random(7) result of
    // 2 gives a next period of (2 + 3) × 300 = 1500 ms.
    if (this.blinkOn)
    {
      if (now - this.blinkStart > 50L) this.blinkOn = false;
    }
    else if (now - this.blinkStart > this.blinkPeriod)
    {
      this.blinkOn = true;
      this.blinkStart = now;
      this.blinkPeriod = ((Game.random(7) + 3) * 300);
    }

    // Sparks are allowed for 3000 ms after flashStart, and only once more than 200 ms have passed
    // since hintStart.
    if (this.flashing)
    {
      if (now - this.flashStart > 3000L) this.flashing = false;
      else this.hintOn = (now - this.hintStart > 200L);
    }

    if (this.blinkOn)
    {
      // Anchor 20 is TOP|LEFT, so these offsets are top-left corners inside area.
      g.drawImage(Game.images[32], area.left + 111, area.top + 48, 20);
      g.drawImage(Game.images[33], area.left + 111 + 17, area.top + 48, 20);
    }

    g.drawImage(Game.images[(29 + this.bodyIndex)], area.left + 97, area.top + 73, 20);

    g.drawImage(Game.images[(26 + this.topIndex)], area.left + 123, area.top + 73, 20);

    if (this.hintOn)
    {
      // The two low bits of one random draw pick either spark image, both, or neither; hintOn is
      // cleared so sparks need a fresh decision on each frame.
      int sparks;
      if (((sparks = Game.random(3)) & 0x1) != 0)
      {
        g.drawImage(Game.images[34], area.left + 119, area.top + 63, 20);
      }
      if ((sparks & 0x2) != 0)
      {
        g.drawImage(Game.images[35], area.left + 119, area.top + 63, 20);
      }
      this.hintOn = false;
    }

    // The emote image goes under the overlay in non-zero states and over it in state 0; the two
    // checks cannot both pass.
    if (Game.state != 0) g.drawImage(Game.images[(41 + this.emoteIndex)], area.left + 34, area.top + 88, 20);

    if (Game.scene == 12) drawOverlay(g, id);
    if (Game.state == 0) g.drawImage(Game.images[(41 + this.emoteIndex)], area.left + 34, area.top + 88, 20);

    if (this.stage == 0)
    {
      // Moves the content down 11 pixels the first time only, since scroll.top is no longer 0
      // afterwards.
      if (this.scroll.top == 0) this.scroll.moveTo(0, -11);
      int imageIndex = Game.state == 0 ? 14 + Game.faceIndex : 36 + Game.eyes;
      if (Game.images[imageIndex] != null)
        g.drawImage(Game.images[imageIndex], area.left + 109 + 15, area.top + 106 + 17, 3);
    }

    savedClip.setClip(g);
  }

  /**
   * Draws effects over the figure in scene 12, chosen by Game.state, using points, power,
   * lineCount and gauge. Colours and sizes vary per frame through Game.random, so successive calls
   * flicker.
   */
  public final void drawOverlay(Graphics g, int id)
  {
    Object previous = null;
    int[] corners = { 0, 176, 176, 0 };
    corners = null;
    corners = new int[] { 0, 0, 205, 205 };
    switch (Game.state)
    {
    case 0:
      // Game.lines[0][shape] holds x and y vertex arrays for each face, Game.lines[1][shape] holds
      // the start and end vertex indices of each segment, and Game.lines[0][0][1] holds the vertex
      // counts.
      int shape = Game.faceIndex + 1;
      g.setColor(8092060);
      for (int m = 0; m < this.lineCount; m++)
      {
        g.drawLine(Game.lines[0][shape][0][Game.lines[1][shape][0][m]], Game.lines[0][shape][1][Game.lines[1][shape][0][m]], Game.lines[0][shape][0][Game.lines[1][shape][1][m]], Game.lines[0][shape][1][Game.lines[1][shape][1][m]]);
      }

      // Blue is 119 + power/2, and green and red are both power. Power 100 gives 0x6464A9; the OR
      // keeps the channels apart while power stays within 0–255.
      g.setColor(119 + this.power / 2 | this.power * 256 | this.power * 65536);

      // Marks each vertex with a 3×3 plus sign.
      for (int m = 0; m < Game.lines[0][0][1][(shape - 1)]; m++)
      {
        g.drawLine(Game.lines[0][shape][0][m] - 1, Game.lines[0][shape][1][m], Game.lines[0][shape][0][m] + 1, Game.lines[0][shape][1][m]);

        g.drawLine(Game.lines[0][shape][0][m], Game.lines[0][shape][1][m] - 1, Game.lines[0][shape][0][m], Game.lines[0][shape][1][m] + 1);
      }

      if (this.showBadge) g.drawImage(Game.images[13], 109, 106, 20);
      g.setColor(16776960);
      for (int m = 0; m < this.pointCount; m++)
      {
        int size = 0;
        // Only points above y 129 can sparkle. A sparkled point is moved to y 140, so it cannot
        // sparkle again unless other code lowers it.
        if ((Game.random(10) == 0) && (this.points[m][1] < 129)) size += 2;
        g.drawLine(this.points[m][0] - size, this.points[m][1], this.points[m][0] + size, this.points[m][1]);

        if (size > 0)
        {
          g.drawLine(this.points[m][0], this.points[m][1] - size, this.points[m][0], this.points[m][1] + size);
          this.points[m][1] = 140;
        }
      }
      break;
    case 1:
      if (this.showBadge) g.drawImage(Game.images[13], 109, 106, 20);

      for (int m = 0; m < this.pointCount; m++)
      {
        // Point size grows with power: power 40 gives 40/20 + 1 = 3, and a random yellow sparkle
        // adds 2 more.
        int size = this.power / 20 + 1;
        int baseX = 125 + Game.random(2);
        int dy = 0;
        g.setColor(16738368);
        if (Game.random(7) == 0)
        {
          g.setColor(16776960);
          size += 2;
        }
        g.drawLine(baseX + this.points[m][0] / 10 - size, 101 + this.points[m][1] / 10, baseX + this.points[m][0] / 10 + size, 101 + this.points[m][1] / 10);

        if (size > 0)
        {
          g.drawLine(baseX + this.points[m][0] / 10, 101 + this.points[m][1] / 10 - size, baseX + this.points[m][0] / 10, 101 + this.points[m][1] / 10 + size);
        }
        // Inside the point loop, so with no points nothing is filled. Resetting lineCount limits
        // the full-screen fill to once per time lineCount is set.
        if ((this.power > 0) && (this.lineCount > 0))
        {
          g.setColor(1728053247);
          g.fillRect(0, 0, 176, 205);
          this.lineCount = 0;
        }
      }
      break;
    case 3:
      // Needs a gauge. Only points whose fourth value is non-zero are drawn, and only those above
      // 330 tenths can sparkle.
      if (this.gauge != null)
      {
        if (this.showBadge) g.drawImage(Game.images[13], 109, 106, 20);

        for (int k = 0; k < this.pointCount; k++)
        {
          int size = 1;
          g.setColor(11202150);
          if ((Game.random(7) == 0) && (this.points[k][1] < 330))
          {
            g.setColor(16777215);
            size += 2;
          }
          if (this.points[k][3] != 0)
          {
            int dx = 0;
            int dy = 0;

            g.drawLine(125 + this.points[k][0] / 10 - size, 101 + this.points[k][1] / 10, 125 + this.points[k][0] / 10 + size, 101 + this.points[k][1] / 10);

            if (size > 0) g.drawLine(125 + this.points[k][0] / 10, 101 + this.points[k][1] / 10 - size, 125 + this.points[k][0] / 10, 101 + this.points[k][1] / 10 + size);
          }
        }

        // While power is positive the gauge is filled and lineCount is set to 1. On the first call
        // after power drops, a 2-pixel white strip is drawn once and the flag is cleared.
        if (this.power > 0)
        {
          g.setColor(12844919);
          g.fillRect(this.gauge.left, this.gauge.top, this.gauge.width(), this.gauge.height());
          this.lineCount = 1;
        }
        else if (this.lineCount == 1)
        {
          this.lineCount = 0;
          g.setColor(16777215);
          g.fillRect(this.gauge.left + 1, 101, this.gauge.width() - 2, 2);
        }
      }
      break;
    case 2:
      if (this.showBadge) g.drawImage(Game.images[13], 109, 106, 20);

      for (int m = 0; m < this.pointCount; m++)
      {
        int size = 1;
        // Points grow as their fourth value nears zero: a value of 5 gives size 2, and a value of
        // 0 gives size 3.
        if ((this.points[m][3] > -8) && (this.points[m][3] < 8)) size++;
        if ((this.points[m][3] > -3) && (this.points[m][3] < 3)) size++;
        g.setColor(16746530);
        if (Game.random(7) == 0)
        {
          g.setColor(16772829);
          size++;
        }
        int dx = 0;
        int dy = 0;

        g.drawLine(125 + this.points[m][0] / 10 - size, 106 + this.points[m][1] / 10, 125 + this.points[m][0] / 10 + size, 106 + this.points[m][1] / 10);

        if (size > 0) g.drawLine(125 + this.points[m][0] / 10, 106 + this.points[m][1] / 10 - size, 125 + this.points[m][0] / 10, 106 + this.points[m][1] / 10 + size);
      }
      break;
    case 4:
      if (this.gauge != null)
      {
        int shake;
        // The shake value narrows the clip from both sides: a shake of 2 shows x 116–130 of the
        // 19-pixel strip. Each point is then joined by a line to (125, 122).
        if ((shake = Game.random(5)) < 0) shake = -shake;
        g.setClip(114 + shake, 0, 19 - 2 * shake, 116);
        g.drawImage(Game.images[46], 114, 0, 20);
        g.setColor(16777011);
        this.viewport.setClip(g);
        for (int m = 0; m < this.pointCount; m++)
        {
          g.drawLine(this.points[m][0], this.points[m][1], 125, 122);
        }
        if ((this.showBadge) && (Game.images[13] != null))
          g.drawImage(Game.images[13], 109, 106, 20);
      }
      break;
    }
  }

  /**
   * Children beyond 30 are dropped without notice. An accepted piece gets this board as its owner,
   * and scroll is widened to reach its top and bottom.
   */
  public final void addChild(Piece piece)
  {
    if (this.childCount < 30)
    {
      piece.board = this;
      this.children[(this.childCount++)] = piece;
      if (piece.bounds.top < this.scroll.top) this.scroll.top = piece.bounds.top;
      if (piece.bounds.bottom > this.scroll.bottom) this.scroll.bottom = piece.bounds.bottom;
    }
  }

  /**
   * Clears each child's owner link and array slot. scroll keeps its current extent.
   */
  public final void clearChildren()
  {
    for (int i = 0; i < this.childCount; i++)
    {
      this.children[i].board = null;
      this.children[i] = null;
    }
    this.childCount = 0;
  }

  /**
   * Returns the index of the first child reporting isActive, or -1 when none does; onInput, paint
   * and finish rely on this.
   */
  public final int findActiveIndex()
  {
    for (int i = 0; i < this.childCount; i++)
    {
      if (this.children[i].isActive()) return i;
    }
    return -1;
  }

  /**
   * Paints the alternating row background (bit 0x4), the top and bottom frame edges, the title and
   * the up and down arrows (bit 0x8). Only the arrow branch also sets showUp and showDown.
   */
  private void drawScrollBar(Graphics g)
  {
    int rowHeight = Game.images[45].getHeight();
    // Aligns stripes to the scroll offset. With rowHeight 11 and scroll.top -25, -25/11 truncates
    // to -2, so stripe is 2 % 2 = 0 and startY is frame.top - 25 + 22 = frame.top - 3.
    int stripe = -this.scroll.top / rowHeight % 2;
    int startY = this.frame.top + this.scroll.top - this.scroll.top / rowHeight * rowHeight;
    int endY = this.frame.bottom;

    // Background area starts 18 pixels left of frame and is a full 176 wide, clamped to the
    // viewport bottom below.
    Rect area = new Rect(this.frame.left - 18, this.frame.top, this.frame.left - 18 + 176, this.frame.bottom);

    this.viewport.setClip(g);

    if (area.bottom > this.viewport.bottom) area.bottom = this.viewport.bottom;

    if ((this.dirty & 0x4) != 0)
    {
      area.clipTo(g);
      Rect row = new Rect(0, 0, 176, 0);
      for (int y = startY; y < endY; y += rowHeight)
      {
        row.top = y;
        row.bottom = (y + rowHeight);
        if (row.intersects(area))
        {
          // Transform 0 is Sprite.TRANS_NONE and 1 is TRANS_MIRROR_ROT180, so every other row is
          // drawn flipped vertically.
          g.drawRegion(Game.images[45], 0, 0, 175, 11, stripe * 1, area.left, y, 20);

          stripe ^= 1;
        }
      }
    }

    if ((this.dirty & 0x8) != 0)
    {
      // toggle the frame edge images whenever the scroll position changes
      if (this.lastScrollTop != this.scroll.top)
      {
        this.flipBits = ((byte)(this.flipBits ^ 0x2));
        this.lastScrollTop = this.scroll.top;
      }
      if (this.lastScrollBottom != this.scroll.top - area.height())
      {
        this.flipBits = ((byte)(this.flipBits ^ 0x1));
        this.lastScrollBottom = (this.scroll.top - area.height());
      }

      // Codes 48 and 49 force both bits on, so both edges use images[4] whatever the scroll
      // position.
      if ((this.code == 49) || (this.code == 48)) this.flipBits = 3;

      Game.overlay.setClip(g);

      g.drawImage(Game.images[(5 - (this.flipBits & 0x2) / 2)], area.left, area.top, 36);

      // Anchor 36 above is BOTTOM|LEFT, so the top edge sits above area; this one hangs below it
      // with TOP|LEFT.
      if (this.frame.height() >= 0) g.drawImage(Game.images[(5 - (this.flipBits & 0x1))], area.left, area.bottom, 20);

      if (this.text != null) Game.drawText(this.text, area.left + 20, area.top - 13, g, 1);

      if (this.code == 50)
      {
        g.drawImage(Game.images[8], 129, area.top - 1, 36);
        g.drawImage(Game.images[9], 129, area.bottom + 2, 20);
      }
      else
      {
        // Returning early leaves both flags false, which also hides the arrow slice in
        // drawStatusBar.
        this.showUp = (this.showDown = false);

        if ((Game.scene != 0) && (Game.scene != 11)) return;

        if (this.scroll.top < 0) this.showUp = true;
        // Down arrow shows while content remains below the visible height. With scroll height 300,
        // frame height 150 and scroll.top -100, 100 < 150 sets it.
        if (-this.scroll.top < this.scroll.height() - (Game.scene == 11 ? Game.bounds.height() : this.frame.height())) this.showDown = true;

        g.setClip(0, 0, 176, 205);

        if (this.showUp) g.drawImage(Game.images[8], 126, area.top - 1, 36);

        if (this.showDown) g.drawImage(Game.images[9], 126, area.bottom + 2, 20);
      }
    }
  }

  /**
   * Draws the flagged layers in a fixed order: background, face, timer bars, rows and edges,
   * children, status bar. Later layers cover earlier ones, and dirty is zeroed at the end.
   */
  public final void paint(Graphics g)
  {
    long now = System.currentTimeMillis();

    this.viewport.setClip(g);
    // Code -10 repaints its children on every call and rolls a new timerValue every 500 ms, which
    // flags the bars.
    if (this.code == -10)
    {
      this.dirty = ((char)(this.dirty | 0x4));
      if (now - this.animStart > 500L)
      {
        this.timerValue = (Game.random(32) + 32);
        this.animStart = now;
        this.dirty = ((char)(this.dirty | 0x80));
      }
    }

    // Only codes 50–69 draw the face, and they also repaint their children on every call; for
    // other codes the face bit is always cleared.
    if ((this.code >= 50) && (this.code < 70)) this.dirty = ((char)(this.dirty | 0x44));
    else {
      this.dirty = ((char)(this.dirty & 0xFFFFFFBF));
    }

    if ((Game.scene == 0) && ((this.code == 79) || (this.code == 78)))
      this.dirty = ((char)(this.dirty | 0x4));
    int i;
    // Children advance their animation only on frames where they will also be repainted.
    if ((this.dirty & 0x4) != 0)
    {
      for (i = 0; i < this.childCount; i++)
      {
        this.children[i].tick();
      }
    }

    if (this.dirty == 0) {
      return;
    }
    // Keeps the title as "<string> n/10", where n is the active index plus 1, so index 2 gives
    // ".../10" ending in 3/10; setText marks it dirty only when n changes.
    if ((this.code == 75) || (this.code == 74))
    {
      String str = Game.strings[20][0] + (findActiveIndex() + 1) + "/" + 10;
      setText(str);
    }

    if ((this.dirty & 0x1) != 0)
    {
      g.setColor(1052745);
      g.fillRect(0, 0, 176, 193);
      if ((this.code == -10) || ((this.code >= 11) && (this.code <= 14)))
      {
        g.drawImage(Game.images[11], 0, 0, 20);
      }
      else
      {
        if ((this.code == 48) || (this.code == 49))
        {
          g.drawImage(Game.images[10], this.frame.left - 18, this.frame.top - Game.screen.top, 20);
          g.drawImage(Game.images[41], this.frame.left - 18 + 34, 88, 20);
          g.drawImage(Game.images[(29 + this.bodyIndex)], this.frame.left - 18 + 97, 73, 20);
          g.drawImage(Game.images[(26 + this.topIndex)], this.frame.left - 18 + 123, 73, 20);
          g.drawImage(Game.images[11], this.frame.left - 18 + 176, this.frame.top - Game.screen.top, 20);
        }
        else if ((this.code >= 50) && (this.code <= 69))
        {
          g.drawImage(Game.images[10], this.frame.left - 18, this.frame.top - Game.screen.top, 20);
        }
        else if (this.code >= 150)
        {
          if (this.background != null) g.drawImage(this.background, 0, 0, 20);
        }
        else if ((this.code >= 70) && (this.code <= 77) && (Game.scene == 10) && ((Game.level == 50) || (this.mode == 1)))
        {
          g.setColor(1056832);
          g.fillRect(0, this.frame.top - 15, 176, 193 - this.frame.top + 15);
          // Background scrolls faster than the frame offset: frame.top 40 and screen.top 80 give
          // 40 - 80 - 40/4 = -50. Clamping to 0 keeps its top edge from dropping below the screen
          // top.
          int top = this.frame.top - Game.screen.top - (Game.screen.top - this.frame.top) / 4;
          if (top > 0) top = 0;
          g.drawImage(Game.images[10], this.frame.left - 18, top, 20);
          g.drawImage(Game.images[41], this.frame.left - 18 + 34, top + 88, 20);
          g.drawImage(Game.images[(29 + this.bodyIndex)], this.frame.left - 18 + 97, top + 73, 20);
          g.drawImage(Game.images[(26 + this.topIndex)], this.frame.left - 18 + 123, top + 73, 20);
        }
        else if (this.code == -1)
        {
          g.setClip(0, 0, 176, 205);
          g.setColor(16777215);
          g.fillRect(0, 0, 176, 205);
        }
        else
        {
          g.setColor(1052745);
          g.fillRect(0, 0, 176, 193);
        }
      }
    }
    else if ((this.code >= 50) && (this.code <= 69))
    {
      // Without a full background pass, codes 50–69 still redraw the strip above Game.screen.top -
      // 15.
      g.setClip(0, 0, 176, Game.screen.top - 15);
      g.drawImage(Game.images[10], this.frame.left - 18, this.frame.top - Game.screen.top, 20);
    }

    if ((this.dirty & 0x40) != 0)
    {
      drawFace(g, this.code);
    }

    // timerValue is split into 2-bit fields at bits 4–5, 2–3 and 0–1. A zero field swaps in
    // images[44], and each field pushes its bar down by value/2. For 45 the fields are 2, 3 and 1,
    // giving offsets 1, 1 and 0.
    if ((this.code == -10) && ((this.dirty & 0x80) != 0))
    {
      this.viewport.setClip(g);
      int color = 13544836;
      g.setColor(color);
      g.fillRect(0 + 27, 100, 4, 8);
      g.fillRect(0 + 38, 116, 4, 8);
      g.fillRect(0 + 48, 99, 4, 8);

      byte level = 0;

      int leftImage = 40;
      if ((level = (byte)((this.timerValue & 0x30) >> 4)) == 0) leftImage = 44;
      g.drawImage(Game.images[leftImage], 0 + 27, 100 + level / 2, 20);

      int middleImage = 40;
      if ((level = (byte)((this.timerValue & 0xC) >> 2)) == 0) middleImage = 44;
      g.drawImage(Game.images[middleImage], 0 + 38, 116 + level / 2, 20);

      int rightImage = 40;
      if ((level = (byte)(this.timerValue & 0x3)) == 0) rightImage = 44;
      g.drawImage(Game.images[rightImage], 0 + 48, 99 + level / 2, 20);
    }
    // Rows and edges are skipped for codes 0 and below.
    if (((this.dirty & 0xC) != 0) && (this.code > 0))
    {
      drawScrollBar(g);
    }
    this.viewport.setClip(g);

    this.frame.clipTo(g);

    // Code -2 lets its children draw over the whole screen instead of the frame.
    if (this.code == -2) g.setClip(0, 0, 176, 205);

    if ((this.dirty & 0x4) != 0)
    {
      for (i = 0; i < this.childCount; i++)
      {
        this.children[i].paint(g);
      }

      // Only the children bit is cleared here; the final reset below clears the rest.
      this.dirty = ((char)(this.dirty & 0xFFFFFFFB));
    }

    this.viewport.setClip(g);
    if (((this.dirty & 0x20) != 0) && ((this.code >= 0) || (this.code == -10)))
    {
      drawStatusBar(g);
      this.dirty = ((char)(this.dirty & 0xFFFFFFDF));
    }

    // Any bit not drawn on this pass is dropped, so a layer must be flagged again to be drawn
    // later.
    this.dirty = 0;
  }

  /**
   * Returns 1 or 2 for the two action keys, when kind allows them, and 3 in every other case.
   * Otherwise it moves the selection with keys 0x2 and 0x1, or scrolls the whole panel when no
   * child is active.
   */
  public final int onInput(int keys)
  {
    // With no key held in Game.input, nothing is processed.
    if (Game.input == 0) return 3;

    int active;
    // Result 4 from the active child means it consumed the keys.
    if (((active = findActiveIndex()) != -1) && 
      (children[active].handleInput(keys) == 4)) return 3;

    // For kind 101, key 0x20 returns nothing and falls through to navigation.
    if ((keys & 0x20) != 0)
    {
      if ((this.kind == 100) || (this.kind == 104))
        return 1;
    }
    else if ((((keys & 0x10) != 0) || ((keys & 0x200000) != 0)) && ((this.kind == 100) || (this.kind == 101)))
    {
      return 2;
    }

    int shift;
    if (active != -1)
    {
      // Key 0x2 moves to the next child whose select(true) succeeds. Bits 0x2 and 0x4 request
      // repaint of the rows and children.
      if ((keys & 0x2) != 0)
      {
        Game.moveState = -1;
        this.children[active].select(false);
        this.dirty = ((char)(this.dirty | 0x6));
        for (int j = active + 1; j < this.childCount; j++)
        {
          if (this.children[j].select(true))
          {
            if ((this.children[j].state == 9) && (this.children[j].bounds.bottom + this.scroll.top > this.frame.height()))
            {
              // Scrolls just enough to show the new child's bottom. With frame height 150, bottom
              // 180 and scroll.top -10, shift = 150 - 180 + 10 = -20, which puts the bottom at
              // 150.
              shift = this.frame.height() - this.children[j].bounds.bottom - this.scroll.top;

              this.scroll.translate(0, shift);
              this.dirty = ((char)(this.dirty | 0x1F));
            }
            return 3;
          }
        }
        // A state-9 child at the end stays selected when the code is not 50, instead of wrapping,
        // and moveState 7 is set.
        if ((this.children[active].state == 9) && (this.code != 50))
        {
          this.children[active].select(true);
          Game.moveState = 7;
          return 3;
        }
        // Wraps round from the first child. If the first child is off the top, scroll jumps back
        // to show it.
        for (int j = 0; j <= active; j++)
        {
          if (this.children[j].select(true))
          {
            if ((this.children[j].state == 9) && (this.children[0].bounds.top < -this.scroll.top))
            {
              this.scroll.moveTo(0, -this.children[0].bounds.top);
              this.dirty = ((char)(this.dirty | 0x1F));
            }
            return 3;
          }
        }
      }
      else if ((keys & 0x1) != 0)
      {
        // Key 0x1 mirrors the forward search, moving to earlier children.
        Game.moveState = -1;
        this.children[active].select(false);
        this.dirty = ((char)(this.dirty | 0x6));
        for (int j = active - 1; j >= 0; j--)
        {
          if (this.children[j].select(true))
          {
            if ((this.children[j].state == 9) && (this.children[j].bounds.top + this.scroll.top < 0))
            {
              // With scroll.top -50 and child top 20, shift is -30 and scroll moves to -20, so the
              // child's top lands at 0.
              shift = this.scroll.top + this.children[j].bounds.top;

              this.scroll.translate(0, -shift);
              this.dirty = ((char)(this.dirty | 0x1F));
            }
            return 3;
          }
        }
        if ((this.children[active].state == 9) && (this.code != 50))
        {
          this.children[active].select(true);
          Game.moveState = 7;
          return 3;
        }
        // Wraps to the end, scanning back to active; scroll jumps so that the last child's top
        // sits at the frame top.
        for (int j = this.childCount - 1; j >= active; j--)
        {
          if (this.children[j].select(true))
          {
            if ((this.children[j].state == 9) && (this.children[(this.childCount - 1)].bounds.bottom > this.frame.height() - this.scroll.top))
            {
              this.scroll.moveTo(0, -this.children[(this.childCount - 1)].bounds.top);
              this.dirty = ((char)(this.dirty | 0x1F));
            }
            return 3;
          }
        }
      }
    }
    else
    {
      // No active child: the panel itself scrolls unless this is scene 10 or the content fits in
      // the frame.
      if (Game.scene == 10) return 3;
      if (this.scroll.height() <= this.frame.height()) return 3;
      long now = System.currentTimeMillis();
      // A new press scrolls at once; a held key (the Game.input bit) repeats at most every 100 ms.
      if (((keys & 0x2) != 0) || (((Game.input & 0x2) != 0) && (now - this.lastBounce > 100L)))
      {
        Game.moveState = 7;
        if (this.scroll.bottom - this.frame.height() > 0)
        {
          Game.moveState = -1;

          // Steps 33 pixels, then clamps: with scroll.bottom 160 and frame height 150, it goes to
          // 127, then back up by 23 to 150. moveState is 7 when no scroll was possible and -1
          // after a scroll.
          this.scroll.translate(0, -33);

          if (this.scroll.bottom < this.frame.height())
          {
            this.scroll.translate(0, this.frame.height() - this.scroll.bottom);
          }
          this.dirty = ((char)(this.dirty | 0x1F));
        }
        this.lastBounce = System.currentTimeMillis();
        return 3;
      }
      if (((keys & 0x1) != 0) || (((Game.input & 0x1) != 0) && (now - this.lastBounce > 100L)))
      {
        Game.moveState = 7;
        if (this.scroll.top < 0)
        {
          Game.moveState = -1;

          this.scroll.translate(0, 33);

          // Clamped so scroll.top never goes above 0.
          if (this.scroll.top > 0) this.scroll.translate(0, -this.scroll.top);
          this.dirty = ((char)(this.dirty | 0x1F));
        }

        this.lastBounce = System.currentTimeMillis();
        return 3;
      }
    }

    return 3;
  }

  /**
   * One-shot setup, guarded by done: applies Game.pendingIndex for codes 50 and -10, otherwise
   * selects the first child that accepts, starts the flash effect for certain codes, and sets
   * every dirty bit.
   */
  public final void finish()
  {
    if (this.done) {
      return;
    }
    System.out.println("id: " + this.code);

    if (Game.pendingIndex >= 0)
    {
      // Moves scroll by minus the pending child's top, relative to where it already is, and
      // consumes pendingIndex.
      if (this.code == 50)
      {
        if (findActiveIndex() >= 0) this.children[findActiveIndex()].select(false);

        this.children[Game.pendingIndex].select(true);

        this.scroll.translate(0, -this.children[Game.pendingIndex].bounds.top);

        Game.pendingIndex = -1;
        this.done = true;
      }
      else if (this.code == -10)
      {
        // Needs children[0] and a valid pending index.
        this.moveTimer = 0L;
        this.children[0].select(false);

        this.moveTimer = 0L;
        this.children[Game.pendingIndex].select(true);
        this.moveTimer = 0L;
        Game.pendingIndex = -1;
        this.done = true;
      }
    }
    // For other codes pendingIndex is left untouched and the default selection runs.
    if (!this.done)
      for (int j = 0; j < this.childCount; j++)
      {
        if (this.children[j].select(true))
        {
          break;
        }
      }
    long now = System.currentTimeMillis();
    // These codes restart the blink at a 500 ms period and open the 3000 ms spark window read by
    // drawFace.
    if ((this.code == 69) || (this.code == 50) || (this.code == 55) || (this.code == 52) || (this.code == 53) || (this.code == 56) || (this.code == 57))
    {
      this.blinkOn = false;
      this.blinkPeriod = 500;
      this.blinkStart = now;

      this.flashing = true;
      this.flashStart = now;
    }

    // 255 sets all eight bits, so the next paint draws every layer.
    this.dirty = 255;

    this.done = true;
  }
}
