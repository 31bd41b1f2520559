/*
 * Keeps one screen's form items (up to 30) together with two rectangles: bounds, the on-screen
 * area, and view, the item extents shifted by a scroll offset held in view.top, which is zero or
 * negative. tryMove turns key bits into selection changes or 18-pixel scroll steps, and it marks
 * what must be repainted by setting bits in dirtyFlags. draw then repaints only the flagged parts
 * in a fixed order: background, animated scene (drawCard, which calls drawTrail in game state 12),
 * tiled scroll area and frame (drawScroll), items, and bottom bar (drawBottomBar). Afterwards it
 * clears every flag. update must run before the first draw. It activates an item, starts the blink
 * and hint timers and requests a full redraw, and it does this only once. All of these methods
 * read and write shared fields on game: state, texts, images, viewMode, pendingMove and
 * selectedIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A screen/card: holds its form items, handles selection and scrolling,
// and draws the card with its backdrop, animated scene and bottom bar.
public final class Card {
    // Number (ID) of this card (tells which screen the card is for).
    public int cardId = 0;
    // Area of the screen the card occupies.
    public Rect bounds;
    // Current view offset & extents of the items.
    public Rect view;
    // Drawable screen area above the bottom bar.
    public Rect screenRect = new Rect(0, 0, 240, 302);

    // Title (caption) shown at the top of the card.
    public String caption = null;

    // Marks which parts need redraw.
    public char dirtyFlags = '\u00ff';
    // Card type ('d', 'e' or 'h'); selects soft-key labels and key handling.
    public char typeCode = 'd';

    /**
     * Fixed capacity of 30 set in the constructor; only the first itemCount slots are filled, and
     * addItem ignores items past that.
     */
    public FormItem[] items = null;
    // Number of items currently used.
    public int itemCount = 0;

    // Whether there's more content above or below.
    public boolean atTop = false;
    /**
     * Recomputed by drawScroll whenever flag bit 8 is drawn, and read by drawBottomBar to decide
     * whether to show the scroll arrow.
     */
    public boolean atBottom = false;

    /**
     * Reset to 0 by the constructor; draw uses the value 1 as one of the conditions for the
     * parallax backdrop on cards 70 to 77.
     */
    public int variant = 0;
    /**
     * drawCard sets the first item's label and draws the preview picture only when this is 0, so
     * the starting value -1 skips both.
     */
    public byte drawPhase = -1;

    // If the card draws its own backdrop, that image goes here.
    public Image backdrop = null;

    // Blinking light state
    public long blinkT0 = 0L;
    public boolean blinkActive = false;
    /**
     * Length of the dark gap before the next blink; drawCard picks a new value each time a blink
     * starts.
     */
    public int blinkRemainMs = 1000;

    // Hint overlay state
    public boolean hintActive = false;
    public long hintT0 = 0L;
    /**
     * hintT0 bounds the 3-second hint phase; flashT0 is the reference that flashShow is measured
     * against.
     */
    public long flashT0 = 0L;
    public boolean flashShow = false;

    // Current indices for the left/right images of the scene
    public int brandVision = 2;
    /**
     * Offsets into the image table: brandVision from image 26, brandPeace from image 29.
     */
    public int brandPeace = 2;

    // Random bits driving the three shaking icons of card -10.
    public int appState = 0;
    /**
     * draw rerolls appState at most once every 500 ms, using this timestamp.
     */
    public long lastShakeTime = 0L;

    /**
     * Offset from image 42 for the lane picture drawn by drawCard and draw.
     */
    public int frameIndex = 0;
    /**
     * Makes update run its body once only; update sets it to true at the end.
     */
    public boolean finished = false;
    public int drawFrameIdx;
    /**
     * drawTrail reads these two fields. In view mode 0, curStepCode is the number of path segments
     * to draw. In modes 1 and 3 a nonzero value triggers a full-screen white fill.
     */
    public int curStepCode;

    // Particles drawn by drawTrail (x, y, ..., speed per entry).
    public int seedCount = 0;
    /**
     * Rows are read as [0] x, [1] y and [3] speed. Modes 0 and 4 use pixels; modes 1 to 3 use
     * tenths of a pixel, which are divided by 10 before drawing.
     */
    public int[][] seeds = null;
    /**
     * Box filled in view mode 3; modes 3 and 4 draw nothing at all while it is null.
     */
    public Rect ghForms = null;
    public boolean markerVisible = false;

    /**
     * Limits held-key scrolling in tryMove to one step per 100 ms.
     */
    public long lastMoveTime = 0L;

    /**
     * The caption goes through setCaption, so a null or empty title leaves caption null and sets
     * no dirty bits.
     */
    public Card(Rect bnds, int id, String title, char shapeType) {
        // Draws two random values; the results are not used.
        game.random(40);
        game.random(70);

        this.bounds = bnds;
        // view starts as a copy of bounds moved to the origin, so view.top begins at 0 and
        // view.bottom at the card height; scrolling later makes view.top negative.
        this.view = new Rect(this.bounds);
        this.view.setLocation(0, 0);

        this.caption = null;
        this.setCaption(title);

        this.items = new FormItem[30];
        this.itemCount = 0;
        this.typeCode = shapeType;
        this.variant = 0;
        this.cardId = id;
    }

    /**
     * Returns without flagging a redraw when the text is empty or equal to the current caption.
     * Callers can therefore call this every frame and only real changes cost a repaint.
     */
    public final void setCaption(String text) {
        if (text == null || text.length() == 0) { // Do nothing for empty strings
            return;
        }
        if (this.caption != null && this.caption.compareTo(text) == 0) { // Same title -> skip redraw
            return;
        }
        this.caption = text; // Save new caption
        // 30 sets bits 2, 4, 8 and 16; draw repaints the tiles and items on bit 4 and the frame
        // and caption on bit 8.
        this.dirtyFlags |= 30;
    }

    // Draws the soft-key labels in the bottom bar and the scroll arrows.
    public final void drawBottomBar(Graphics g) {
        // The bar is the 18-pixel strip below y 302; everything after this is clipped to it.
        g.setClip(0, 302, 240, 18);
        g.setColor(0x101049);
        // In negative game states the fill is skipped, and whatever is already beneath the bar
        // stays visible.
        if (game.state >= 0) g.fillRect(0, 302, 240, 18);

        // Labels and arrows appear only in states 0, -3 and 11; other states get at most the plain
        // bar.
        if (game.state != 0 && game.state != -3 && game.state != 11) {
            return;
        }

        // Both labels default to empty, so a side that no case assigns draws no text.
        String rightC = "", leftC = "";
        // Type 'd' gets both labels chosen by card id, 'e' only a left label, and 'h' only a right
        // label; any other type draws none.
        switch (this.typeCode) {
            case 'd':
                switch (this.cardId) {
                    case 20:
                    case 157: leftC = game.texts[40][0]; rightC = game.texts[41][0]; break;
                    case 21:  leftC = game.texts[38][0]; rightC = game.texts[39][0]; break;
                    // Card 53 switches its left label on the option state of its first item.
                    case 53:  leftC = this.items[0].getOption() ? game.texts[52][0] : game.texts[46][0]; rightC = game.texts[45][0]; break;
                    case 70:  leftC = game.texts[48][0]; rightC = game.optionFlag ? game.texts[45][0] : game.texts[49][0]; break;
                    case 71:  leftC = game.optionFlag ? game.texts[49][0] : game.texts[50][0]; rightC = game.texts[45][0]; break;
                    case 73:  leftC = game.texts[49][0]; rightC = game.texts[45][0]; break;
                    case 75:  leftC = game.texts[51][0]; rightC = game.texts[49][0]; break;
                    case 76:  leftC = game.texts[48][0]; rightC = game.texts[45][0]; break;
                    case 77:  leftC = game.texts[44][0]; rightC = game.texts[45][0]; break;
                    case 151:
                    case 152:
                    case 153:
                    case 154:
                    case 158: leftC = game.texts[42][0]; rightC = game.texts[43][0]; break;
                    case 156: leftC = game.texts[52][0]; rightC = game.texts[45][0]; break;
                    case 172: leftC = game.texts[46][0]; rightC = game.texts[47][0]; break;
                    default:  leftC = game.texts[51][0]; rightC = game.texts[45][0]; break;
                }
                break;
            case 'e':
                switch (this.cardId) {
                    case 11: case 12: leftC = game.texts[45][0]; break;
                    case 22:
                        leftC = game.texts[46][0];
                        break;
                    case 155:
                    case 156: leftC = game.texts[47][0]; break;
                    case 171:
                    case 172: leftC = game.texts[46][0]; break;
                    case 174:
                        leftC = game.texts[46][0];
                        break;
                    default:  leftC = game.texts[51][0]; break;
                }
                break;
            case 'h':
                rightC = game.texts[45][0];
                break;
            default:
                break;
        }

        int xX = 0;
        xX = game.textWidth(leftC, 2);
        xX = game.textWidth(leftC, 2);
        if (xX > 240 - 185) {
            xX = game.textWidth(leftC, 2);
        }

        // The left label starts at x 3. The right label is right-aligned: a label 40 pixels wide
        // starts at 240 - 40 = 200. Both sit 4 pixels below the top of the bar.
        game.drawText(leftC, 3, 306, g, 2);
        game.drawText(rightC, 240 - game.textWidth(rightC, 2), 306, g, 2);

        // Scroll arrows when there is more content
        if (this.atTop || this.atBottom) {
            // The clip window of 9 by 19 pixels at x 116 shows only one slice of image 36, which
            // is drawn from x 111. The block for item type 5 below shows another slice of the same
            // sheet through a 19 by 9 window.
            g.setClip(116, 302, 9, 19);
            g.drawImage(game.images[36], 116 - 5, 302, g.TOP | g.LEFT);
        }

        // This reads items[0], so the card must hold at least one item whenever the bar is drawn.
        if (this.items[0].type == 5) {
            g.setClip(111, 307, 19, 9);
            g.drawImage(game.images[36], 116 - 5, 302, g.TOP | g.LEFT);
        }
    }

    // Draws the animated scene on the card: blinking lights, flashes, lane images and the preview picture.
    public final void drawCard(Graphics g, int mode) {
        // Saves the caller's clip so it can be restored once the scene has been drawn inside the
        // card area.
        Rect clip = new Rect(g);
        Rect fullCard = new Rect(0, 0, 241 - 1, 252 - 1);
        fullCard.applyClip(g);

        // Animate the blinking lights using simple timers
        long dT = System.currentTimeMillis();
        // A blink stays lit for just over 50 ms and then stays dark for blinkRemainMs. The next
        // gap is 300 * (3 + random(7)); a roll of 4 gives 2100 ms.
        if (this.blinkActive) {
            if (dT - this.blinkT0 > 50) {
                this.blinkActive = false;
            }
        } else {
            if (dT - this.blinkT0 > this.blinkRemainMs) {
                this.blinkActive = true;
                this.blinkT0 = dT;
                this.blinkRemainMs = 300 * (3 + game.random(7));
            }
        }
        // The hint phase lasts 3 seconds
        if (this.hintActive) {
            // While the hint phase lasts, flashShow is worked out again on every frame. The flash
            // code below clears it after drawing, so it only stays on by being set again.
            if (dT - this.hintT0 > 3000) {
                this.hintActive = false;
            } else {
                this.flashShow = (dT - this.flashT0 > 300);
            }
        }
        if (this.blinkActive) {
            g.drawImage(game.images[6 + 26 + 0], fullCard.left + 150, fullCard.top + 73, 20);
            g.drawImage(game.images[6 + 26 + 1], fullCard.left + 150 + 21, fullCard.top + 73, 20);
        }
        int ny = 110; // Y of the left/right scene images
        // Left image
        g.drawImage(game.images[26 + this.brandVision], fullCard.left + 132, fullCard.top + ny, 20);
        // Right image
        g.drawImage(game.images[29 + this.brandPeace], fullCard.left + 132 + 31, fullCard.top + ny, 20);

        if (this.flashShow) {
            // Bit 0 of the roll shows image 34 and bit 1 shows image 35, so a frame can show one,
            // both or neither.
            int d = game.random(3);
            if ((d & 1) != 0) {
                g.drawImage(game.images[34], fullCard.left + 160, fullCard.top + ny - 15, 20);
            }
            if ((d & 2) != 0) {
                g.drawImage(game.images[35], fullCard.left + 160, fullCard.top + ny - 15, 20);
            }
            this.flashShow = false;
        }

        // Outside view mode 0 the lane image goes below the trail
        if (game.viewMode != 0) {
            g.drawImage(game.images[42 + this.frameIndex], fullCard.left + 50, fullCard.top + ny + 22, 20);
        }

        if (game.state == 12) {
            drawTrail(g, mode);
        }

        if (game.viewMode == 0) {
            g.drawImage(game.images[42 + this.frameIndex], fullCard.left + 50, fullCard.top + ny + 22, 20);
        }

        if (this.drawPhase == 0) {
            // Set the label only if the caller didn't set a custom one for the field.
            if (this.items[0].maxChars <= 1) {
                if (game.viewMode == 0) {
                    this.items[0].setText(game.texts[56][game.variantIndex]);
                } else {
                    this.items[0].setText(game.texts[57][game.altIndex]);
                }
            }
            // Preview picture inside the box
            int bedS = game.viewMode == 0 ? (14 + game.variantIndex) : (38 + game.altIndex);
            if (game.images[bedS] != null) {
                g.drawImage(game.images[bedS], fullCard.left + 145 + 22, fullCard.top + 155 + 22, g.HCENTER | g.VCENTER);
            }
        }
        clip.applyClip(g);
    }

    /**
     * Draws the overlay for the current game.viewMode, values 0 to 4; any other value draws
     * nothing. Each mode redraws the marker image 13 at (145, 155) when markerVisible is set.
     */
    public final void drawTrail(Graphics g, int mode) {

        int[] px = new int[]{0, 240, 240, 0};
        int[] py = new int[]{0, 0, 320, 320};

        switch (game.viewMode) {
            case 0: {
                // paths[0][lane][0] and [1] hold the x and y coordinates of the lane's points.
                // paths[1][lane][0][k] and [1][k] are the start and end point indices of segment
                // k. paths[0][0][1][lane - 1] holds the lane's point count.
                int lane = game.variantIndex + 1;
                // Path lines of the current lane
                g.setColor(0x7B799C);
                for (int k = 0; k < this.curStepCode; k++) {
                    g.drawLine(game.paths[0][lane][0][game.paths[1][lane][0][k]], game.paths[0][lane][1][game.paths[1][lane][0][k]],
                            game.paths[0][lane][0][game.paths[1][lane][1][k]], game.paths[0][lane][1][game.paths[1][lane][1][k]]);
                }
                // + binds tighter than |, so blue is 119 + drawFrameIdx / 2 while green and red
                // both equal drawFrameIdx. For example, 20 gives 0x141481.
                g.setColor(119 + this.drawFrameIdx / 2 | this.drawFrameIdx * 256 | this.drawFrameIdx * 65536);
                // Small plus marks on the path points
                if (this.drawFrameIdx > 11) {
                    for (int k = 0; k < game.paths[0][0][1][lane - 1]; k++) {
                        g.drawLine(game.paths[0][lane][0][k] - 1, game.paths[0][lane][1][k],
                                game.paths[0][lane][0][k] + 1, game.paths[0][lane][1][k]);
                        g.drawLine(game.paths[0][lane][0][k],
                                game.paths[0][lane][1][k] - 1, game.paths[0][lane][0][k],
                                game.paths[0][lane][1][k] + 1);
                    }
                }
                if (this.markerVisible) {
                    g.drawImage(game.images[13], 145, 155, 20);
                }
                // Seeds: yellow trail dots (with occasional plus marks)
                g.setColor(0xffff00);
                for (int i = 0; i < this.seedCount; i++) {
                    int rT = 0;
                    // A seed above y 180 twinkles when random(10) returns 0. It is drawn as a
                    // 5-pixel cross and then moved to y 210, so it cannot twinkle again. Otherwise
                    // rT stays 0 and the line is a single dot.
                    if (game.random(10) == 0 && this.seeds[i][1] < 180) {
                        rT += 2;
                    }
                    g.drawLine(this.seeds[i][0] - rT, this.seeds[i][1], this.seeds[i][0] + rT, this.seeds[i][1]);
                    if (rT > 0) {
                        g.drawLine(this.seeds[i][0], this.seeds[i][1] - rT, this.seeds[i][0], this.seeds[i][1] + rT);
                        this.seeds[i][1] = 210;
                    }
                }
            }   break;

            case 1: {
                if (this.markerVisible) {
                    g.drawImage(game.images[13], 145, 155, 20);
                }
                // Sparkles
                for (int i = 0; i < this.seedCount; i++) {
                    // The cross size grows with drawFrameIdx: 45 gives 45 / 20 + 1 = 3. The centre
                    // jitters sideways by random(2). A seed at (300, -200) tenths lands near (197,
                    // 130).
                    int r = (this.drawFrameIdx / 20) + 1;
                    int ox = 167 + game.random(2);
                    int oy = 0;
                    g.setColor(0xFF6840);
                    if (game.random(7) == 0) {
                        g.setColor(0xffff00);
                        r += 2;
                    }
                    g.drawLine(
                            ox + this.seeds[i][0] / 10 - r,
                            150 + oy + this.seeds[i][1] / 10,
                            ox + this.seeds[i][0] / 10 + r,
                            150 + oy + this.seeds[i][1] / 10
                    );
                    if (r > 0) {
                        g.drawLine(
                                ox + this.seeds[i][0] / 10,
                                150 + oy + this.seeds[i][1] / 10 - r,
                                ox + this.seeds[i][0] / 10,
                                150 + oy + this.seeds[i][1] / 10 + r
                        );
                    }
                    // One-time translucent white flash over the screen
                    if ((this.drawFrameIdx > 0) && (this.curStepCode > 0)) {
                        g.setColor(0x66FFFFFF);
                        g.fillRect(0, 0, 240, 320);
                        this.curStepCode = 0;
                    }
                }
            }   break;

            case 2: {
                if (this.markerVisible) {
                    g.drawImage(game.images[13], 145, 155, 20);
                }
                // Sparkles; slower ones are drawn larger
                for (int i = 0; i < this.seedCount; i++) {
                    // Slower seeds are drawn larger. Speed 10 gives r 1, speed 5 gives 2, speed 1
                    // gives 3, and a 1-in-7 bright roll adds one more.
                    int r = 1;
                    if (this.seeds[i][3] > -8)
                    if (this.seeds[i][3] < 8)
                        r++;
                    if (this.seeds[i][3] > -3)
                    if (this.seeds[i][3] < 3)
                        r++;
                    g.setColor(0xFF8822);
                    if (game.random(7) == 0) {
                        r++;
                        g.setColor(0xFFEEDD);
                    }

                    int ox = 0;
                    int oy = 0;

                    g.drawLine(
                            167 + ox + this.seeds[i][0] / 10 - r,
                            155 + oy + this.seeds[i][1] / 10,
                            167 + ox + this.seeds[i][0] / 10 + r,
                            155 + oy + this.seeds[i][1] / 10
                    );
                    if (r > 0) {
                        g.drawLine(
                                167 + ox + this.seeds[i][0] / 10,
                                155 + oy + this.seeds[i][1] / 10 - r,
                                167 + ox + this.seeds[i][0] / 10,
                                155 + oy + this.seeds[i][1] / 10 + r
                        );
                    }
                }
            }   break;

            case 3: {
                // Without a box, modes 3 and 4 return at once and skip even the marker.
                if (this.ghForms == null) {
                    return;
                }
                if (this.markerVisible) {
                    g.drawImage(game.images[13], 145, 155, 20);
                }
                // Sparkles
                for (int i = 0; i < this.seedCount; i++) {
                    int r = 2;
                    int ox = 0;

                    g.setColor(0xaaee66);
                    // The nested ifs mean a seed turns white and grows to r 5 only when the roll
                    // is 0 and its y is under 530 tenths.
                    if (game.random(7) == 0)
                    if (this.seeds[i][1] < 530) {
                        g.setColor(0xffffff);
                        r += 3;
                    }

                    // Seeds with speed 0 are not drawn.
                    if (this.seeds[i][3] != 0) {
                        g.drawLine(
                                167 + ox + this.seeds[i][0] / 10 - r,
                                150 + this.seeds[i][1] / 10,
                                167 + ox + this.seeds[i][0] / 10 + r,
                                150 + this.seeds[i][1] / 10
                        );
                        if (r > 0) {
                            g.drawLine(
                                    167 + ox + this.seeds[i][0] / 10,
                                    150 + this.seeds[i][1] / 10 - r,
                                    167 + ox + this.seeds[i][0] / 10,
                                    150 + this.seeds[i][1] / 10 + r
                            );
                        }
                    }
                }

                // The box gets a white border one pixel outside it and a line across its middle; a
                // top of 100 and a bottom of 140 give (100 + 140) >> 1 = 120.
                if (this.drawFrameIdx > 0) {
                    g.setColor(0xC3FF77);
                    g.fillRect(this.ghForms.left, this.ghForms.top, this.ghForms.getWidth(), this.ghForms.getHeight());

                    g.setColor(0xffffff);
                    g.drawRect(this.ghForms.left - 1, this.ghForms.top - 1, this.ghForms.getWidth() + 1, this.ghForms.getHeight() + 1);
                    g.drawLine(this.ghForms.left + 1, (this.ghForms.top + this.ghForms.bottom) >> 1, this.ghForms.right - 1, (this.ghForms.top + this.ghForms.bottom) >> 1);
                }
                // Unlike mode 1, this fill does not reset curStepCode, so it repeats on every
                // frame while the value is 1.
                if (this.curStepCode == 1) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 302);
                }
            }   break;

            case 4: {
                if (this.ghForms == null) {
                    return;
                }

                // The clip narrows image 47 evenly from both sides by dx; dx 2 gives a window at x
                // 155 that is 26 pixels wide.
                int dx = game.random(5);
                if (dx < 0) {
                    dx = 0 - dx;
                }
                g.setClip(0 + 153 + dx, 0, (30 - 2 * dx), 165);
                g.drawImage(game.images[47], 0 + 153, 0, 20);

                // Rays towards the center point
                g.setColor(0xFFFF33);
                // Resets the clip to the whole area above the bar before drawing rays from each
                // seed to (167, 177).
                this.screenRect.applyClip(g);
                for (int i = 0; i < this.seedCount; i++) {
                    g.drawLine(this.seeds[i][0], this.seeds[i][1], 167, 177);
                }
                if (this.markerVisible && game.images[13] != null) {
                    g.drawImage(game.images[13], 145, 155, 20);
                }
            }   break;
        }
    }

    // Adds an item and grows the view extents
    public final void addItem(FormItem item) {
        // Items beyond the 30th are dropped without notice. The view extents only ever grow: top
        // takes the smallest item top and bottom the largest item bottom.
        if (this.itemCount < 30) {
            item.owner = this; // Adopt ownership
            this.items[this.itemCount++] = item; // Append to array

            if (item.bounds.top < this.view.top)
                this.view.top = item.bounds.top; // Track extents for scrolling

            if (item.bounds.bottom > this.view.bottom)
                this.view.bottom = item.bounds.bottom;
        }
    }

    // Empty the items list and release owners
    public final void clearItems() {
        // Only the slots in use are cleared. The view extents that addItem widened are left
        // unchanged.
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i].owner = null; // Drop reference
            this.items[i] = null; // Null slot
        }
        this.itemCount = 0; // Reset counter
    }

    // Index of the active item, or -1
    public final int findSelected() {
        // Returns the first active item; the navigation code keeps at most one item active at a
        // time.
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[i].isActive())
                return i; // Found selection
        }
        return -1; // None
    }

    // Handles a key: moves the selection between items or scrolls the view.
    // Returns 1 or 2 for the soft keys, 3 otherwise.
    public final int tryMove(int intention) {
        // With no input bits set, nothing is processed.
        if (game.inputFlags == 0) return 3;

        final int selected = findSelected();
        if (selected != -1) {
            // The active item handles the key first; a result of 4 means it used the key, and the
            // card does nothing more.
            int handled = this.items[selected].handleKey(intention);
            if (handled == 4) return 3;
        }

        // Soft keys
        if ((intention & 0x10) != 0) {
            if (typeCode == 'd' || typeCode == 'h')
                return 1;
        } else if ((intention & 0x20) != 0 || (intention & 0x100000) != 0) {
            if (typeCode == 'd' || typeCode == 'e')
                return 2;
        }

        if (selected != -1) {
            // Bit 2 moves the selection forward (down) and bit 1 moves it back (up). If the
            // current item refuses to be deactivated, the selection stays where it is.
            if ((intention & 2) != 0) {
                if (!this.items[selected].setActive(false)) return 3;
                game.pendingMove = -1;
                this.dirtyFlags |= 6;
                if (this.items[selected].type == 6) game.pendingMove = -1;
                // The first later item that accepts activation takes the selection. If it is type
                // 9 and its bottom lies below the visible area, the view scrolls so the two
                // bottoms line up. For example, with height 200, item bottom 260 and view.top -20,
                // dY is -40 and the bottom lands at 200.
                for (int i = selected + 1; i < this.itemCount; ++i) {
                    if (this.items[i].setActive(true)) {
                        if (this.items[i].type == 9 &&
                                this.items[i].bounds.bottom +
                                        this.view.top > this.bounds.getHeight()
                        ) {
                            final int dY = this.bounds.getHeight()
                                    - this.items[i].bounds.bottom - this.view.top;
                            this.view.offset(0, dY);
                            this.dirtyFlags |= 31;
                        }
                        return 3;
                    }
                }
                // When no later item accepts, a type-9 item (on any card except 50) takes the
                // selection back and game.pendingMove is set to 9. The scroll branch uses the same
                // value when it cannot move further.
                if (this.items[selected].type == 9 && this.cardId != 50) {
                    this.items[selected].setActive(true);
                    game.pendingMove = 9;
                    return 3;
                }
                // Otherwise the selection wraps to the first item that accepts. For a type-9 item,
                // the view jumps back so that items[0] is at the top whenever items[0] was
                // scrolled off the top.
                for (int i = 0; i <= selected; ++i) {
                    if (this.items[i].setActive(true)) {
                        if (this.items[i].type == 9 && this.items[0].bounds.top < -this.view.top) {
                            this.view.setLocation(0, -this.items[0].bounds.top);
                            this.dirtyFlags |= 31;
                        }
                        return 3;
                    }
                }
            } else if ((intention & 1) != 0) {
                if (!this.items[selected].setActive(false)) return 3;
                game.pendingMove = -1;
                this.dirtyFlags |= 6;
                if (this.items[selected].type == 6) game.pendingMove = -1;
                // The first earlier item that accepts takes the selection. A type-9 item above the
                // visible area is scrolled so its top sits at 0. For example, view.top -100 and
                // item top 40 give a sum of -60, and view.top becomes -40.
                for (int i = selected - 1; i >= 0; --i) {
                    if (this.items[i].setActive(true)) {
                        if (this.items[i].type == 9 &&
                                this.items[i].bounds.top + this.view.top < 0
                        ) {
                            final int dY = this.view.top + this.items[i].bounds.top;
                            this.view.offset(0, -dY);
                            this.dirtyFlags |= 31;
                        }
                        return 3;
                    }
                }
                if (this.items[selected].type == 9 && this.cardId != 50) {
                    this.items[selected].setActive(true);
                    game.pendingMove = 9;
                    return 3;
                }
                // Otherwise the selection wraps to the last item that accepts. For a type-9 item,
                // the view jumps so the last item's top is at the top of the card if that item's
                // bottom is off-screen.
                for (int i = this.itemCount - 1; i >= selected; --i) {
                    if (this.items[i].setActive(true)) {
                        if (this.items[i].type == 9 &&
                                this.items[this.itemCount - 1].bounds.bottom >
                                this.bounds.getHeight() - this.view.top
                        ) {
                            final int dY = -this.items[this.itemCount - 1].bounds.top;
                            this.view.setLocation(0, dY);
                            this.dirtyFlags |= 31;
                        }
                        return 3;
                    }
                }
            }
        } else if (game.state != 10) {
            // No selectable item: scroll the view
            if (this.view.getHeight() <= this.bounds.getHeight()) return 3;
            long T = System.currentTimeMillis();
            if ((intention & 2) != 0 ||
                    ((game.inputFlags & 2) != 0 && T - this.lastMoveTime > 100)
            ) {
                game.pendingMove = 9;
                // Moves 18 pixels and then moves back by any overshoot, so view.bottom never ends
                // above the card height. If nothing can move, pendingMove stays 9.
                if (this.view.bottom - this.bounds.getHeight() > 0) {
                    game.pendingMove = -1;
                    this.view.offset(0, -18);
                    if (this.view.bottom < this.bounds.getHeight())
                        this.view.offset(0, this.bounds.getHeight() - this.view.bottom);
                    this.dirtyFlags |= 31;
                }
                this.lastMoveTime = System.currentTimeMillis();
                return 3;
            }
            if ((intention & 1) != 0 ||
                    ((game.inputFlags & 1) != 0 && T - this.lastMoveTime > 100)
            ) {
                game.pendingMove = 9;
                // Moves 18 pixels towards the top and clamps view.top at 0.
                if (this.view.top < 0) {
                    game.pendingMove = -1;
                    this.view.offset(0, 18);
                    if (this.view.top > 0) this.view.offset(0, -this.view.top);
                    this.dirtyFlags |= 31;
                }
                this.lastMoveTime = System.currentTimeMillis();
                return 3;
            }
        }
        // All paths other than the soft keys return 3, whether or not anything changed.
        return 3;
    }

    // Scroll frame state: flipBits toggles the frame images when the view moves
    private byte flipBits = 0; private int lastY = 9999, lastOffset = 9999;
    public long lastTouch = 0L;

    // Draws the tiled background, the frame, the caption and the scroll arrows
    private final void drawScroll(Graphics g) {
        // Rows alternate the drawRegion transform between 0 (none) and 1
        // (Sprite.TRANS_MIRROR_ROT180, a vertical flip), based on how many whole tile heights have
        // been scrolled.
        final int SIZE = game.images[6].getHeight();
        final int dY = -this.view.top;
        int stripe = (int) ((dY / (SIZE)) % 2);
        // Starts one partial tile above the card using the truncated remainder. With SIZE 32 and
        // view.top -70, the remainder is -70 + 64 = -6 and stripe is (70 / 32) % 2 = 0.
        int Y = this.bounds.top + this.view.top - (this.view.top / SIZE) * SIZE;
        int maxY = this.bounds.bottom;
        // The viewport is 240 pixels wide starting 26 pixels left of bounds, and its bottom is
        // clamped to the screen area above the bar.
        Rect vp = new Rect(this.bounds.left - 26, this.bounds.top, this.bounds.left - 26 + 240, this.bounds.bottom);
        this.screenRect.applyClip(g);
        if (vp.bottom > this.screenRect.bottom)
            vp.bottom = this.screenRect.bottom;
        if ((this.dirtyFlags & 4) != 0) {
            vp.clipAndTest(g);
            for (; Y < maxY; Y += SIZE) {
                Rect clp = new Rect(0, Y, 240, Y + SIZE);
                if (!clp.intersect(vp)) continue;
                g.drawRegion(game.images[6],
                        0,
                        0, game.images[6].getWidth(),
                        game.images[6].getHeight(),
                        stripe,
                        vp.left, Y, g.LEFT | g.TOP
                );
                stripe ^= 1;
            }
        }
        if ((this.dirtyFlags & 8) != 0) {
            if (lastY != this.view.top) {
                flipBits ^= 2;
                lastY = this.view.top;
            }
            if (lastOffset != this.view.top - vp.getHeight()) {
                flipBits ^= 1;
                lastOffset = this.view.top - vp.getHeight();
            }

            // Cards 48 and 49 force both bits on, so both frames use image 4.
            if (this.cardId == 49 || this.cardId == 48) {
                flipBits = 3;
            }

            // The game's effects are painted after the tiles and before the frame, so the frame
            // covers them.
            game.effects.paint(g);

            // The top frame hangs above vp.top because of its BOTTOM anchor, and the bottom frame
            // starts at vp.bottom.
            g.drawImage(game.images[5 - ((flipBits & 2) / 2)], vp.left, vp.top, g.BOTTOM | g.LEFT);

            if (this.bounds.getHeight() >= 0)
                g.drawImage(game.images[5 - ((flipBits & 1))], vp.left, vp.bottom, g.LEFT | g.TOP);

            if ((this.caption != null)) {
                // The caption is placed inside the top frame, 18 pixels above the viewport and 25
                // pixels in.
                game.drawText(this.caption, vp.left + 25, vp.top - 18, g, 1);
            }

            // Both flags are cleared first and stay false outside states 0 and 11, which also
            // hides both arrows.
            this.atBottom = false;
            this.atTop = false;
            if (game.state != 0 && game.state != 11) {
                return;
            }
            if (this.view.top < 0) {
                this.atTop = true;
            }

            // atBottom means the amount scrolled is less than the content height minus the visible
            // height. For example, a view height of 400, a card height of 200 and view.top -150
            // give 150 < 200, so it is set. Cards numbered 150 and up measure the visible height
            // from game.lowerRect in state 11.
            if (-this.view.top <
                    this.view.getHeight() -
                    (game.state == 11 && this.cardId >= 150
                     ? game.lowerRect.getHeight() : this.bounds.getHeight())) {
                this.atBottom = true;
            }
            if (this.cardId == 50) {
                this.atTop = true;
                this.atBottom = true;
            }
            if (this.atTop) {
                g.drawImage(game.images[30 + 15], 240 - 50, vp.top - 5, g.BOTTOM | g.LEFT);
            }
            if (this.atBottom) {
                g.drawImage(game.images[9], 240 - 50, vp.bottom + 5, g.TOP | g.LEFT);
            }
        }
    }

    // Redraws the parts of the card marked in dirtyFlags
    public final void draw(Graphics g) {
        // Card -10 forces bits 4 and 128 on every call and picks a new appState of random(32) + 32
        // at most every 500 ms; only its low six bits are read later.
        long T = System.currentTimeMillis();
        this.screenRect.applyClip(g);
        if (this.cardId == -10) {
            this.dirtyFlags |= 4;
            this.dirtyFlags |= 128;
            if (T - this.lastShakeTime > 500) {
                this.appState = game.random(32) + 32;
                this.lastShakeTime = T;
            }
        }
        // Cards 50-69 always redraw items and the animated scene
        if (this.cardId < 50 || this.cardId >= 70) {
            this.dirtyFlags &= ~64;
        } else {
            this.dirtyFlags |= 0x44;
        }
        if (game.state == 0) {
            if (this.cardId == 79 || this.cardId == 78) {
                this.dirtyFlags |= 4;
            }
        }
        if ((this.dirtyFlags & 4) != 0) {
            // Items refresh before anything is painted, so they paint with their latest content.
            for (int i = 0; i < this.itemCount; ++i) this.items[i].refresh();
        }
        // With nothing flagged, the previous frame is left on screen untouched.
        if (this.dirtyFlags == 0) return;
        // Update position caption
        if (this.cardId == 75 || this.cardId == 74) {
            // Shows the 1-based position out of 10, so a selection at index 3 shows "4/10".
            // setCaption flags a redraw only when that text changes.
            setCaption(game.texts[20][0] + (findSelected() + 1) + "/" + 10);
        }

        // Bit 1 repaints the whole background. The branches are tested in order by card id: -10
        // and 11 to 14, 48 and 49, 50 to 69, 150 and up, 70 to 77 with conditions, then -1.
        if ((this.dirtyFlags & 1) != 0) {
            g.setColor(0x101049);
            g.fillRect(0, 0, 240, 302);
            // Background depends on card type
            if (this.cardId == -10 || (this.cardId >= 11 && this.cardId <= 14)) {
                g.drawImage(game.images[11], 0, 0, g.LEFT | g.TOP);
            } else if (this.cardId == 48 || this.cardId == 49) {
                g.drawImage(game.images[10], this.bounds.left - 26, this.bounds.top - game.scrollRect.top, g.LEFT | g.TOP);
                g.drawImage(game.images[42], this.bounds.left - 26 + 50, 132, g.LEFT | g.TOP);
                g.drawImage(game.images[26 + this.brandVision], this.bounds.left - 26 + 132, 110, g.LEFT | g.TOP);
                g.drawImage(game.images[29 + this.brandPeace], this.bounds.left - 26 + 163, 110, g.LEFT | g.TOP);
                g.drawImage(game.images[11], this.bounds.left - 26 + 240, this.bounds.top - game.scrollRect.top, g.LEFT | g.TOP);
            } else if (this.cardId >= 50 && this.cardId <= 69) {
                g.drawImage(game.images[10], this.bounds.left - 26, this.bounds.top - game.scrollRect.top, g.LEFT | g.TOP);
            } else if (this.cardId >= 150) {
                if (this.backdrop != null) {
                    g.drawImage(this.backdrop, 0, 0, g.LEFT | g.TOP);
                }
            } else if (this.cardId >= 70 && this.cardId <= 77 &&
                    game.state == 10 &&
                    (game.mode == 50 || this.variant == 1)
            ) {
                g.setColor(0x102040);
                g.fillRect(0, this.bounds.top - 15, 240, 302 - this.bounds.top + 15);

                // Parallax: with d = bounds.top - scrollRect.top, the offset is about 1.25 * d,
                // capped at 0. For example, bounds.top 40 and scrollRect.top 80 give -40 - 10 =
                // -50.
                int offsetY = this.bounds.top - game.scrollRect.top;
                offsetY -= (game.scrollRect.top - this.bounds.top) / 4;
                if (offsetY > 0) offsetY = 0;
                g.drawImage(game.images[10], this.bounds.left - 26, offsetY, g.LEFT | g.TOP);

                g.drawImage(game.images[42], this.bounds.left - 26 + 50, offsetY + 132, g.LEFT | g.TOP);
                g.drawImage(game.images[26 + this.brandVision], this.bounds.left - 26 + 132, offsetY + 110, g.LEFT | g.TOP);
                g.drawImage(game.images[29 + this.brandPeace], this.bounds.left - 26 + 163, offsetY + 110, g.LEFT | g.TOP);
            } else if (this.cardId == -1) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
            } else {
                g.setColor(0x101049);
                g.fillRect(0, 0, 240, 302);
            }
        } else if (this.cardId >= 50 && this.cardId <= 69) {
            // Scrolling cards: repaint the background above the scroll area
            g.setClip(0, 0, 240, game.scrollRect.top - 20);
            g.drawImage(game.images[10], this.bounds.left - 26, this.bounds.top - game.scrollRect.top, g.LEFT | g.TOP);
        }
        if ((this.dirtyFlags & 64) != 0) {
            drawCard(g, this.cardId);
        }

        // Each 2-bit field of appState picks image 46 for 0 or image 37 otherwise, and moves the
        // icon down by shift / 2 pixels. For example, 0x2D gives fields 2, 3 and 1. The filled
        // rectangles drawn first cover each icon's previous frame.
        if (this.cardId == -10) {
            // Three shaking icons; appState holds two random bits for each
            this.screenRect.applyClip(g);
            g.setColor(0xD0A577);
            g.fillRect(36, 145, 6, 10);
            g.fillRect(53, 164, 6, 10);
            g.fillRect(67, 143, 6, 10);
            int firstIcon = 37;
            byte firstShift = (byte) ((this.appState & 0x30) >> 4);
            if (firstShift == 0) {
                firstIcon = 46;
            }
            g.drawImage(game.images[firstIcon], 36, 146 + firstShift / 2, 20);
            int secondIcon = 37;
            byte secondShift = (byte) ((this.appState & 0xc) >> 2);
            if (secondShift == 0) {
                secondIcon = 46;
            }
            g.drawImage(game.images[secondIcon], 53, 166 + secondShift / 2, 20);
            int thirdIcon = 37;
            byte thirdShift = (byte) (this.appState & 3);
            if (thirdShift == 0) {
                thirdIcon = 46;
            }
            g.drawImage(game.images[thirdIcon], 67, 144 + thirdShift / 2, 20);
        }

        // The tiled area and frame are drawn only for positive card ids, when bit 4 or bit 8 is
        // set.
        if ((this.dirtyFlags & 12) != 0 && this.cardId > 0) {
            drawScroll(g);
        }

        this.screenRect.applyClip(g);
        // Items are clipped to the card area, except on card -2, which opens the clip to the whole
        // screen.
        this.bounds.clipAndTest(g);
        if (this.cardId == -2) g.setClip(0, 0, 240, 320);
        if ((this.dirtyFlags & 4) != 0) {
            for (int i = 0; i < this.itemCount; ++i)
                this.items[i].paint(g);
            this.dirtyFlags &= ~4;
        }

        this.screenRect.applyClip(g);

        // The bar is drawn on bit 32, and only for card ids of 0 and up or card -10.
        if ((this.dirtyFlags & 32) != 0 && (this.cardId >= 0 || this.cardId == -10)) {
            drawBottomBar(g);
            this.dirtyFlags &= ~32;
        }
        // Every flag is cleared, so the next repaint needs new bits. Cards 50 to 69 and -10 set
        // theirs again at the start of each call.
        this.dirtyFlags = 0;
    }

    // Activates the first (or preselected) item, starts the blink/hint timers and requests a full redraw
    public final void update() {
        // A preselection in game.selectedIndex is used only by cards 50 and -10 and is then reset
        // to -1. Card 50 also scrolls the view by the preselected item's top. Every other card
        // activates the first item that accepts activation.
        if (this.finished) return;

        if (game.selectedIndex >= 0) {
            if (this.cardId == 50) {
                if (findSelected() > 0) this.items[findSelected()].setActive(false);
                this.items[game.selectedIndex].setActive(true);
                this.view.offset(0, -this.items[game.selectedIndex].bounds.top);
                game.selectedIndex = -1;
                this.finished = true;
            } else if (this.cardId == -10) {
                this.lastTouch = 0;
                this.items[0].setActive(false);
                this.lastTouch = 0;
                this.items[game.selectedIndex].setActive(true);
                this.lastTouch = 0;
                game.selectedIndex = -1;
                this.finished = true;
            }
        }
        if (!this.finished) {
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.items[i].setActive(true)) {
                    break;
                }
            }
        }

        long t = System.currentTimeMillis();
        // On these cards the blink starts hidden, the first lit phase comes 500 ms later, and the
        // 3-second hint phase starts now.
        if (this.cardId == 69 || this.cardId == 50 || this.cardId == 55
                || this.cardId == 52
                || this.cardId == 53 || this.cardId == 56 || this.cardId == 57
        ) {
            this.blinkActive = false; // start with blink hidden
            this.blinkRemainMs = 500;

            // Start the 3-second hint phase
            this.blinkT0 = t;
            this.hintActive = true;
            this.hintT0 = t;
        }

        // Flag full redraw
        this.dirtyFlags = (char) 0xff; this.finished = true;
    }
}
