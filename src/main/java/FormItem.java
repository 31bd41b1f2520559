import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormItem
{
    // Highest and lowest digit allowed at each cursor position of a date input
    private static final char[] cTerm = {
            '3', '1', '9', '1', '2', '9', '2', '0', '9', '9'
    };
    private static final char[] cInit = {
            '0', '1', '0', '0', '1', '0', '1', '0', '0', '0'
    };
    // Highest and lowest digit allowed at each cursor position of a time input
    private static final char[] cTermT = {
            '2', '3', '9', '5', '9'
    };
    private static final char[] cInitT = {
            '0', '0', '0', '0', '0'
    };
    public ClipRect bounds;
    public Tableau owner;
    public char kind;
    public char state;
    public boolean enabled;
    public String text;
    public String[] lines;
    public byte[] lineStyles;
    public Image[] images;
    public char invalid;
    public int layout;
    public char lineCount;
    public int scrollX;
    public int maxLength;
    public int inputMode;
    public int textStyle;
    public int[] iconIds;
    private int cursorPos;
    private long blinkTime;
    private long lastKeyTime;
    private boolean cursorVisible;
    private int cycleIndex;
    private int lastKey;
    public long slideStart;

    public FormItem(final Tableau owner, final ClipRect bounds, final String text, final int[] icons, final char kind, final int textStyle, final int layout) {
        this.enabled = false;
        this.lines = null;
        this.lineStyles = null;
        this.images = null;
        this.invalid = '\0';
        this.layout = 4;
        this.lineCount = '\0';
        this.scrollX = 0;
        this.maxLength = 10;
        this.inputMode = 1;
        this.cursorPos = 0;
        this.blinkTime = 0L;
        this.lastKeyTime = 0L;
        this.cursorVisible = true;
        this.cycleIndex = 0;
        this.lastKey = -1;
        this.slideStart = 0L;
        this.bounds = new ClipRect(bounds);
        this.state = '\0';
        this.owner = owner;
        this.iconIds = new int[4];
        for (int i = 0; i < 4; ++i) {
            this.iconIds[i] = ((icons != null) ? icons[i] : -1);
        }
        this.kind = kind;
        this.layout = layout;
        this.textStyle = textStyle;
        this.setText(text);
        this.enabled = true;
        if (this.kind == '\u0004' || this.kind == '\u0007') {
            this.enabled = false;
        }
    }

    public final boolean isSelected() {
        return (this.state & '\u0001') != 0x0;
    }

    public final String getText() {
        return new String(this.text);
    }

    public final void setText(final String text) {
        this.owner.redrawFlags |= 0x6;
        if (this.kind == '\u0004') {
            this.wrapText(text);
            this.text = null;
            this.bounds.setSize(-1, this.lineCount * 11);
            this.images = new Image[this.lineCount];
            this.rebuildImages();
        } else if (this.kind != '\t' && this.kind != '\u0005') {
            this.text = text;
        } else {
            this.text = text;
            this.images = new Image[1];
            this.rebuildImages();
        }
    }

    public final boolean setSelected(final boolean b) {
        if (!this.enabled) {
            return false;
        }
        if (b) {
            this.state |= '\u0001';
            if (this.kind == '\u0006') {
                this.slideStart = System.currentTimeMillis();
                this.owner.redrawFlags |= 0x4;
            }
        } else {
            this.state &= 0xFFFFFFFE;
        }
        return true;
    }

    public final void setEditing(final boolean b) {
        if (b) {
            if (this.kind == '\u0005') {
                this.blinkTime = System.currentTimeMillis();
                this.cursorVisible = true;
                this.lastKeyTime = 0L;
                if ((this.inputMode & 0x24) != 0x0) {
                    this.cursorPos = 0;
                } else {
                    this.cursorPos = this.text.length();
                }
                this.lastKey = -1;
            }
            this.state |= 0x2;
        } else {
            this.state &= 0xFFFFFFFD;
        }
    }

    public final void paint(final Graphics graphics) {
        final ClipRect clipRect = new ClipRect(graphics);
        switch (this.kind) {
            case 4: {
                this.paintLines(graphics);
                break;
            }
            case 5: {
                this.paintEditor(graphics);
                break;
            }
            case 6: {
                this.paintSlider(graphics);
                break;
            }
            case 9: {
                this.paintSlider(graphics);
                break;
            }
            case 7: {
                this.paintIcons(graphics);
                break;
            }
        }
        clipRect.applyClip(graphics);
    }

    // Splits the text into lines that fit the item's width; '^' and '#' at the
    // start of a word switch the text style, a carriage return ends a line.
    public final void wrapText(final String s) {
        final String[] wrapped = new String[150];
        char count = '\0';
        String line = "";
        int lineWidth = 0;
        int wordStyle = this.textStyle;
        int i = 0;
        int index;
        String word = null;
        while (true) {
            if (s.indexOf('^', i) == i) {
                wordStyle = 0;
            } else if (s.indexOf('#', i) == i) {
                wordStyle = 1;
            }
            index = s.indexOf(' ', i);
            if (index == -1) {
                index = s.length();
            }
            final int breakIndex;
            if ((breakIndex = s.indexOf('\r', i)) > -1 && breakIndex < index) {
                index = breakIndex;
            }
            word = new String(s.substring(i, index));
            final int textWidth = GameCanvas.textWidth(word, wordStyle);
            if (lineWidth + textWidth < this.bounds.right - this.bounds.left) {
                line = new StringBuffer().append(line).append(word).toString();
                if ((lineWidth += textWidth) + 2 < this.bounds.right - this.bounds.left) {
                    lineWidth += 2;
                    line = new StringBuffer().append(line).append(" ").toString();
                }
                if (index == breakIndex) {
                    wrapped[count++] = new String(line);
                    lineWidth = 0;
                    line = "";
                    ++index;
                }
                i = index + 1;
            } else {
                wrapped[count++] = new String(line);
                line = word;
                lineWidth = GameCanvas.textWidth(word, wordStyle);
                if (lineWidth + 2 < this.bounds.right - this.bounds.left) {
                    lineWidth += 2;
                    line = new StringBuffer().append(line).append(" ").toString();
                }
                if (index == breakIndex) {
                    wrapped[count++] = new String(line);
                    lineWidth = 0;
                    line = "";
                    ++index;
                }
                i = index + 1;
            }
            if (index == s.length()) {
                break;
            }
        }
        if (line.length() != 0) {
            wrapped[count++] = new String(line);
        }
        this.lineCount = count;
        this.lines = new String[this.lineCount];
        this.lineStyles = new byte[this.lineCount];
        int lineStyle = this.textStyle;
        for (int j = 0; j < this.lineCount; ++j) {
            if (wrapped[j].length() > 0) {
                if (wrapped[j].charAt(0) == '^') {
                    lineStyle = 0;
                    wrapped[j] = wrapped[j].substring(1);
                } else if (wrapped[j].charAt(0) == '#') {
                    lineStyle = 1;
                    wrapped[j] = wrapped[j].substring(1);
                }
            }
            this.lines[j] = wrapped[j];
            this.lineStyles[j] = (byte)lineStyle;
        }
        this.maxLength = index;
    }

    public final void paintLines(final Graphics graphics) {
        final ClipRect clipRect = new ClipRect(this.bounds);
        clipRect.offset(this.owner.area.left + this.owner.scroll.left, this.owner.area.top + this.owner.scroll.top);
        if (!clipRect.intersectsClip(graphics)) {
            return;
        }
        int x = 0;
        int anchor = 4;
        if (this.layout == 1) {
            x = this.bounds.getWidth() >> 1;
            anchor = 1;
        }
        for (int i = 0; i < this.lineCount; ++i) {
            if (this.images[i] != null) {
                graphics.drawImage(this.images[i], clipRect.left + x, clipRect.top + i * 11, anchor + 16);
            }
        }
    }

    private void paintEditor(final Graphics graphics) {
        final ClipRect clipRect = new ClipRect(this.bounds);
        clipRect.offset(5 + this.owner.area.left + this.owner.scroll.left, this.owner.area.top + this.owner.scroll.top);
        if (!clipRect.intersectsClip(graphics)) {
            return;
        }
        graphics.drawImage(this.images[0], clipRect.left, (clipRect.top + clipRect.bottom - 11) / 2, 20);
        if ((this.state & '\u0002') != 0x0 && this.cursorVisible) {
            final int cursorX = clipRect.left + GameCanvas.textWidth(this.text.substring(0, this.cursorPos), this.textStyle) - 1;
            int cursorY = clipRect.top;
            if (this.kind == '\u0005') {
                cursorY += 2;
            }
            graphics.setColor(6947329);
            graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 11);
            graphics.drawLine(cursorX + 1, cursorY, cursorX + 1, cursorY + 11);
        }
    }

    private void paintSlider(final Graphics graphics) {
        final ClipRect clipRect = new ClipRect(this.bounds);
        clipRect.offset(this.owner.area.left + this.owner.scroll.left, this.owner.area.top + this.owner.scroll.top);
        if (this.kind == '\u0006') {
            if (this.slideStart == 0L) {
                return;
            }
            if ((this.state & '\u0001') != 0x0) {
                this.scrollX += 21;
                if (this.scrollX > this.bounds.left - 2) {
                    this.scrollX = this.bounds.left - 2;
                }
                this.owner.locked = false;
            } else if (this.scrollX > 0) {
                this.scrollX = 0;
                this.slideStart = 0L;
                return;
            }
            clipRect.offset(-this.scrollX, 0);
        }
        final ClipRect visible = new ClipRect(clipRect);
        if (!visible.intersect(this.owner.area)) {
            return;
        }
        if (this.kind == '\t') {
            graphics.drawImage(this.images[0], clipRect.left, clipRect.top, 20);
            if (this.owner.kind != 50 && (this.state & '\u0001') != 0x0) {
                graphics.drawImage(GameCanvas.images[10], clipRect.left, clipRect.top + clipRect.bottom >> 1, 6);
            }
        } else {
            graphics.drawImage(GameCanvas.images[5], clipRect.left, clipRect.top, 20);
            graphics.drawImage(this.images[0], 18 + clipRect.left, clipRect.top, 20);
            graphics.drawImage(GameCanvas.images[7], 108 + clipRect.left, clipRect.top, 20);
        }
    }

    private void paintIcons(final Graphics graphics) {
        if (this.iconIds[0] < 0) {
            return;
        }
        final ClipRect clipRect = new ClipRect(this.bounds);
        clipRect.offset(this.owner.area.left + this.owner.scroll.left, this.owner.area.top + this.owner.scroll.top);
        if (!clipRect.intersectsClip(graphics)) {
            return;
        }
        if (this.iconIds[0] > 0 && GameCanvas.images[this.iconIds[0]] != null) {
            graphics.drawImage(GameCanvas.images[this.iconIds[0]], clipRect.left + clipRect.right >> 1, clipRect.top + clipRect.bottom >> 1, 3);
        }
        if (this.iconIds[1] > 0 && GameCanvas.images[this.iconIds[1]] != null) {
            graphics.drawImage(GameCanvas.images[this.iconIds[1]], clipRect.left + clipRect.right >> 1, clipRect.top + clipRect.bottom >> 1, 3);
        }
    }

    public final int handleKey(final int key) {
        switch (this.kind) {
            default: {
                return 3;
            }
            case 5: {
                if (key == 0) {
                    return 3;
                }
                final String oldText = new String(this.text);
                final int oldCursorPos = this.cursorPos;
                final int result = this.applyKey(key);
                if (oldText.compareTo(this.text) == 0 && oldCursorPos == this.cursorPos && result != 3) {
                    GameCanvas.soundIndex = 7;
                }
                this.rebuildImages();
                return result;
            }
        }
    }

    private int applyKey(final int key) {
        if ((this.state & '\u0002') != 0x0) {
            if ((key & 0x10) != 0x0 || (key & 0x20) != 0x0 || (key & 0x200000) != 0x0) {
                return 3;
            }
            if ((key & 0x1) != 0x0 || (key & 0x2) != 0x0) {
                return 4;
            }
            if ((key & 0x100000) != 0x0) {
                if ((key & 0x100000) != 0x0 && (this.inputMode & 0x24) != 0x0) {
                    return 4;
                }
                if (this.cursorPos == 0) {
                    GameCanvas.soundIndex = 7;
                    return 4;
                }
                GameCanvas.soundIndex = -1;
                this.owner.redrawFlags |= 0x6;
                if ((this.inputMode & 0x4) != 0x0) {
                    if (this.cursorPos == 3 || this.cursorPos == 6) {
                        this.cursorPos -= 2;
                    } else if (this.cursorPos - 1 >= 0) {
                        --this.cursorPos;
                    }
                    return 4;
                }
                if ((this.inputMode & 0x20) != 0x0) {
                    if (this.cursorPos == 3) {
                        this.cursorPos -= 2;
                    } else if (this.cursorPos - 1 >= 0) {
                        --this.cursorPos;
                    }
                    return 4;
                }
                final String substring = this.text.substring(0, this.cursorPos - 1);
                this.text = new StringBuffer().append(substring).append(this.text.substring(this.cursorPos, this.text.length())).toString();
                --this.cursorPos;
                this.lastKeyTime = 0L;
                this.lastKey = -1;
                this.setText(this.text);
                return 4;
            } else {
                if ((key & 0x8) != 0x0) {
                    if (this.cursorPos + 1 <= this.text.length()) {
                        this.owner.redrawFlags |= 0x6;
                        GameCanvas.soundIndex = -1;
                    } else {
                        GameCanvas.soundIndex = 7;
                    }
                    if ((this.inputMode & 0x4) != 0x0) {
                        if (this.cursorPos == 1 || this.cursorPos == 4) {
                            this.cursorPos += 2;
                        } else if (this.cursorPos + 1 <= this.text.length()) {
                            ++this.cursorPos;
                        }
                        return 4;
                    }
                    if ((this.inputMode & 0x20) != 0x0) {
                        if (this.cursorPos == 1) {
                            this.cursorPos += 2;
                        } else if (this.cursorPos + 1 <= this.text.length()) {
                            ++this.cursorPos;
                        }
                        return 4;
                    }
                    if ((this.inputMode & 0x2) != 0x0 || (this.inputMode & 0x8) != 0x0) {
                        if (this.cursorPos + 1 <= this.text.length()) {
                            ++this.cursorPos;
                        }
                        return 4;
                    }
                } else {
                    if ((key & 0x4) != 0x0) {
                        if (this.cursorPos - 1 >= 0) {
                            this.owner.redrawFlags |= 0x6;
                            GameCanvas.soundIndex = -1;
                        } else {
                            GameCanvas.soundIndex = 7;
                        }
                        if ((this.inputMode & 0x4) != 0x0) {
                            if (this.cursorPos == 3 || this.cursorPos == 6) {
                                this.cursorPos -= 2;
                            } else if (this.cursorPos - 1 >= 0) {
                                --this.cursorPos;
                            }
                            return 4;
                        }
                        if ((this.inputMode & 0x20) != 0x0) {
                            if (this.cursorPos == 3) {
                                this.cursorPos -= 2;
                            } else if (this.cursorPos - 1 >= 0) {
                                --this.cursorPos;
                            }
                            return 4;
                        }
                        if ((this.inputMode & 0x2) != 0x0 || (this.inputMode & 0x8) != 0x0) {
                            if (this.cursorPos - 1 >= 0) {
                                --this.cursorPos;
                            }
                            return 4;
                        }
                    }
                    else {
                        final long now = System.currentTimeMillis();
                        int keyIndex = -1;
                        if ((key & 0x20000) != 0x0) {
                            keyIndex = 10;
                        } else if ((key & 0x100) != 0x0) {
                            keyIndex = 0;
                        } else if ((key & 0x200) != 0x0) {
                            keyIndex = 1;
                        } else if ((key & 0x400) != 0x0) {
                            keyIndex = 2;
                        } else if ((key & 0x800) != 0x0) {
                            keyIndex = 3;
                        } else if ((key & 0x1000) != 0x0) {
                            keyIndex = 4;
                        } else if ((key & 0x2000) != 0x0) {
                            keyIndex = 5;
                        } else if ((key & 0x4000) != 0x0) {
                            keyIndex = 6;
                        } else if ((key & 0x8000) != 0x0) {
                            keyIndex = 7;
                        } else if ((key & 0x80000) != 0x0) {
                            if ((this.inputMode & 0x2C) != 0x0) {
                                return 4;
                            }
                            keyIndex = 9;
                        } else if ((key & 0x10000) != 0x0) {
                            keyIndex = 8;
                        } else if ((key & 0x40000) != 0x0) {
                            return 4;
                        }
                        if (this.text.length() >= this.maxLength && (now - this.lastKeyTime >= 1000L || keyIndex != this.lastKey || (this.inputMode & 0x4) != 0x0 || (this.inputMode & 0x20) != 0x0 || (this.inputMode & 0x8) != 0x0)) {
                            if ((this.inputMode & 0x4) == 0x0 && (this.inputMode & 0x20) == 0x0) {
                                keyIndex = -1;
                                GameCanvas.soundIndex = 7;
                            } else if (this.cursorPos == this.maxLength) {
                                keyIndex = -1;
                                GameCanvas.soundIndex = 7;
                            }
                        }
                        if (keyIndex == -1) {
                            return 3;
                        }
                        GameCanvas.soundIndex = -1;
                        // Pressing the same key again within a second cycles through its characters
                        if (now - this.lastKeyTime < 1000L && keyIndex == this.lastKey && (this.inputMode & 0x4) == 0x0 && (this.inputMode & 0x20) == 0x0 && (this.inputMode & 0x8) == 0x0) {
                            final StringBuffer sb = new StringBuffer(this.text);
                            if ((this.inputMode & 0x2) != 0x0) {
                                if (keyIndex != 0) {
                                    this.cycleIndex = (this.cycleIndex + 1) % (GameCanvas.textTable[59][keyIndex].length() - 1);
                                    sb.setCharAt(this.cursorPos - 1, GameCanvas.textTable[59][keyIndex].charAt(this.cycleIndex));
                                    this.setText(sb.toString());
                                    this.lastKeyTime = now;
                                }
                            } else {
                                this.cycleIndex = (this.cycleIndex + 1) % GameCanvas.textTable[59][keyIndex].length();
                                sb.setCharAt(this.cursorPos - 1, GameCanvas.textTable[59][keyIndex].charAt(this.cycleIndex));
                                this.setText(sb.toString());
                                this.lastKeyTime = now;
                            }
                        } else {
                            final String before = this.text.substring(0, this.cursorPos);
                            if ((this.inputMode & 0x4) != 0x0 && keyIndex != 9) {
                                final char digit = GameCanvas.textTable[59][keyIndex].charAt(GameCanvas.textTable[59][keyIndex].length() - 1);
                                char previous = '0';
                                if (this.cursorPos > 0) {
                                    previous = before.charAt(this.cursorPos - 1);
                                }
                                if (this.cursorPos % 3 == 0) {
                                    if (digit > FormItem.cTerm[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (digit < FormItem.cInit[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                } else if (this.cursorPos % 3 == 1) {
                                    if (previous == FormItem.cTerm[this.cursorPos - 1] && digit > FormItem.cTerm[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (previous == FormItem.cInit[this.cursorPos - 1] && digit < FormItem.cInit[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                }
                                this.setText(new StringBuffer().append(before).append(digit).append(this.text.substring(this.cursorPos + 1, this.text.length())).toString());
                                if (this.cursorPos == 1 || this.cursorPos == 4) {
                                    this.cursorPos += 2;
                                } else {
                                    ++this.cursorPos;
                                }
                                this.cycleIndex = GameCanvas.textTable[59][keyIndex].length() - 1;
                                this.lastKey = keyIndex;
                                this.lastKeyTime = now;
                                this.cursorVisible = false;
                            } else if ((this.inputMode & 0x20) != 0x0 && keyIndex != 9) {
                                final char digit = GameCanvas.textTable[59][keyIndex].charAt(GameCanvas.textTable[59][keyIndex].length() - 1);
                                char previous = '0';
                                if (this.cursorPos > 0) {
                                    previous = before.charAt(this.cursorPos - 1);
                                }
                                if (this.cursorPos % 3 == 0) {
                                    if (digit > FormItem.cTermT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (digit < FormItem.cInitT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                } else if (this.cursorPos == 1) {
                                    if (previous == FormItem.cTermT[this.cursorPos - 1] && digit > FormItem.cTermT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (previous == FormItem.cInitT[this.cursorPos - 1] && digit < FormItem.cInitT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                }
                                this.setText(new StringBuffer().append(before).append(digit).append(this.text.substring(this.cursorPos + 1, this.text.length())).toString());
                                if (this.cursorPos == 1) {
                                    this.cursorPos += 2;
                                } else {
                                    ++this.cursorPos;
                                }
                                this.cycleIndex = GameCanvas.textTable[59][keyIndex].length() - 1;
                                this.lastKey = keyIndex;
                                this.lastKeyTime = now;
                                this.cursorVisible = false;
                            } else if ((this.inputMode & 0x8) != 0x0 && keyIndex != 9) {
                                final char digit = GameCanvas.textTable[59][keyIndex].charAt(GameCanvas.textTable[59][keyIndex].length() - 1);
                                this.setText(new StringBuffer().append(before).append(digit).append(this.text.substring(this.cursorPos, this.text.length())).toString());
                                ++this.cursorPos;
                                this.cycleIndex = GameCanvas.textTable[59][keyIndex].length() - 1;
                                this.lastKey = keyIndex;
                                this.lastKeyTime = now;
                                this.cursorVisible = false;
                            } else if (((this.inputMode & 0x2) != 0x0 && keyIndex != 0 && keyIndex != 10) || (this.inputMode & 0x1) != 0x0) {
                                this.setText(new StringBuffer().append(before).append(GameCanvas.textTable[59][keyIndex].charAt(0)).append(this.text.substring(this.cursorPos, this.text.length())).toString());
                                ++this.cursorPos;
                                this.cycleIndex = 0;
                                this.lastKey = keyIndex;
                                this.lastKeyTime = now;
                                this.cursorVisible = false;
                                if (keyIndex == 9) {
                                    this.lastKeyTime -= 1000L;
                                }
                            }
                        }
                        this.owner.redrawFlags |= 0x6;
                        return 4;
                    }
                }
            }
        }
        return 3;
    }

    public final void rebuildImages() {
        final ClipRect area = this.owner.area;
        final ClipRect clipRect = new ClipRect(this.bounds);
        clipRect.offset(this.owner.area.left + this.owner.scroll.left, this.owner.area.top + this.owner.scroll.top);
        build: {
            if (this.kind == '\u0004') {
                if (this.images == null) {
                    this.images = new Image[this.lineCount];
                }
                // Only lines near the visible area keep a rendered image
                int i;
                for (i = 0; i < this.lineCount && clipRect.top + i * 11 < area.top - 11; ++i) {
                    this.images[i] = null;
                }
                int j;
                if ((j = i + 12) > this.lineCount) {
                    j = this.lineCount;
                }
                while (i < j) {
                    if (this.images[i] == null) {
                        final int textWidth = GameCanvas.textWidth(this.lines[i], this.lineStyles[i]);
                        this.images[i] = Image.createImage(textWidth, 11);
                        final Graphics graphics = this.images[i].getGraphics();
                        graphics.setColor(13547153);
                        graphics.fillRect(0, 0, textWidth, 11);
                        GameCanvas.drawText(this.lines[i], 0, 0, graphics, this.lineStyles[i]);
                    }
                    ++i;
                }
                while (i < this.lineCount) {
                    this.images[i] = null;
                    ++i;
                }
                break build;
            }
            if (this.kind == '\t') {
                if (this.images == null) {
                    this.images = new Image[1];
                }
                clipRect.intersect(area);
                if (this.images[0] == null) {
                    int rowStyle = 1;
                    if (this.owner.kind == 74 || this.owner.kind == 75) {
                        rowStyle = 2;
                    }
                    this.images[0] = Image.createImage(this.bounds.getWidth(), this.bounds.getHeight());
                    final Graphics graphics = this.images[0].getGraphics();
                    graphics.setColor(13547153);
                    graphics.fillRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight());
                    if (rowStyle == 2) {
                        if (GameCanvas.images[15] != null) {
                            graphics.drawImage(GameCanvas.images[15], 28, this.bounds.getHeight() >> 1, 3);
                        }
                        if (this.iconIds[3] > 0) {
                            graphics.drawImage(GameCanvas.images[this.iconIds[3]], 28, this.bounds.getHeight() >> 1, 3);
                        }
                    }
                    int textX = 0;
                    final int textWidth = GameCanvas.textWidth(this.text, 1);
                    if ((this.layout & 0x1) != 0x0) {
                        textX = (this.bounds.getWidth() - textWidth) / 2;
                    } else if ((this.layout & 0x4) != 0x0) {
                        textX = 20;
                    }
                    // Shorten text that does not fit and end it with "..."
                    String shown = this.text;
                    int length;
                    if ((rowStyle == 2 || this.owner.kind == 14) && textWidth > this.bounds.getWidth() - textX) {
                        length = this.text.length() - 1;
                        int width = textWidth;
                        while (width > this.bounds.getWidth() - textX - 6) {
                            width -= GameCanvas.textWidth(this.text.substring(length, length + 1), 1);
                            --length;
                        }
                        shown = new StringBuffer().append(this.text.substring(0, length + 1)).append("...").toString();
                    }
                    GameCanvas.drawText(shown, textX, (this.bounds.getHeight() - 11) / 2, graphics, this.textStyle);
                    break build;
                }
            } else {
                if (this.kind == '\u0006') {
                    if (this.images != null) {
                        break build;
                    }
                    this.images = new Image[1];
                    if (this.images[0] != null) {
                        break build;
                    }
                    this.images[0] = Image.createImage(91, this.bounds.getHeight());
                    final Graphics graphics = this.images[0].getGraphics();
                    graphics.drawImage(GameCanvas.images[4], 0, 0, 20);
                    GameCanvas.drawText(this.text, 2, 1, graphics, this.textStyle);
                    break build;
                }
                else {
                    if (this.kind != '\u0005') {
                        break build;
                    }
                    // Cursor blinking; it stays visible for a second after a key press
                    final long now = System.currentTimeMillis();
                    if (this.lastKeyTime > 0L) {
                        if (now - this.lastKeyTime > 1000L) {
                            this.cursorVisible = true;
                            this.lastKeyTime = 0L;
                            this.blinkTime = now;
                            this.owner.redrawFlags |= 0x6;
                        }
                    } else if (now - this.blinkTime > 500L) {
                        this.cursorVisible = !this.cursorVisible;
                        this.blinkTime = now;
                        this.owner.redrawFlags |= 0x6;
                    }
                    if ((this.inputMode & 0x20) != 0x0) {
                        if (this.isInvalidTime()) {
                            if (this.invalid == '\0') {
                                this.invalid = '\u0001';
                                this.owner.redrawFlags |= 0x20;
                            }
                        } else if (this.invalid == '\u0001') {
                            this.invalid = '\0';
                            this.owner.redrawFlags |= 0x20;
                        }
                    }
                    if (this.images == null) {
                        this.images = new Image[1];
                    }
                    if (this.images[0] == null) {
                        this.images[0] = Image.createImage(this.bounds.getWidth(), 11);
                        final Graphics graphics = this.images[0].getGraphics();
                        graphics.setColor(13547153);
                        graphics.fillRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight());
                        GameCanvas.drawText(this.text, 0, 0, graphics, this.textStyle);
                    }
                }
            }
        }
    }

    // Returns false only when a date input holds a valid day, month and year.
    public final boolean isInvalidDate() {
        if (this.kind == '\u0005' && (this.inputMode & 0x4) != 0x0) {
            try {
                final int day = Integer.valueOf(this.text.substring(0, 2));
                final int month = Integer.valueOf(this.text.substring(3, 5));
                final int year = Integer.valueOf(this.text.substring(6));
                if (day < 1 || day > 31) {
                    return true;
                }
                if (month < 1 || month > 12) {
                    return true;
                }
                if (year < 1000 || year > 2099) {
                    return true;
                }
                int leap = 0;
                if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                    leap = 1;
                }
                if (month == 2) {
                    if (day > 28 + leap) {
                        return true;
                    }
                } else if (day == 31 && ((month < 8 && month % 2 == 0) || (month >= 8 && month % 2 == 1))) {
                    return true;
                }
                return false;
            }
            catch (NumberFormatException ex) {
                return true;
            }
        }
        return true;
    }

    // Returns false only when a time input holds a valid hour and minute.
    public final boolean isInvalidTime() {
        if (this.kind == '\u0005' && (this.inputMode & 0x20) != 0x0) {
            try {
                final int hour = Integer.valueOf(this.text.substring(0, 2));
                final int minute = Integer.valueOf(this.text.substring(3, 5));
                if (hour < 0 || hour > 23) {
                    return true;
                }
                if (minute < 0 || minute > 59) {
                    return true;
                }
                return false;
            }
            catch (NumberFormatException ex) {
                return true;
            }
        }
        return true;
    }
}
