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

    public FormItem(final Tableau owner, final ClipRect bounds, final String s, final int[] array, final char c, final int textStyle, final int layout) {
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
            this.iconIds[i] = ((array != null) ? array[i] : -1);
        }
        this.kind = c;
        this.layout = layout;
        this.textStyle = textStyle;
        this.setText(s);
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

    public final void setText(final String s) {
        final Tableau owner = this.owner;
        owner.redrawFlags |= 0x6;
        if (this.kind == '\u0004') {
            this.wrapText(s);
            this.text = null;
            this.bounds.setSize(-1, this.lineCount * 11 + 4 * 0);
            this.images = null;
            this.images = new Image[this.lineCount];
            this.rebuildImages();
        } else if (this.kind != '\t' && this.kind != '\u0005') {
            this.text = s;
        } else {
            this.text = s;
            this.images = null;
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
                final Tableau owner = this.owner;
                owner.redrawFlags |= 0x4;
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
        final String[] array = new String[150];
        char b = '\0';
        String s2 = "";
        int n = 0;
        int n4 = this.textStyle;
        int i = 0;
        int index;
        String s3 = null;
        while (true) {
            if (s.indexOf('^', i) == i) {
                n4 = 0;
            } else if (s.indexOf('#', i) == i) {
                n4 = 1;
            }
            index = s.indexOf(32, i);
            if (index == -1) {
                index = s.length();
            }
            final int index2;
            if ((index2 = s.indexOf(13, i)) > -1 && index2 < index) {
                index = index2;
            }
            s3 = new String(s.substring(i, index));
            final int textWidth = GameCanvas.textWidth(s3, n4);
            if (n + textWidth < this.bounds.right - this.bounds.left) {
                s2 = new StringBuffer().append(s2).append(s3).toString();
                if ((n += textWidth) + 2 < this.bounds.right - this.bounds.left) {
                    n += 2;
                    s2 = new StringBuffer().append(s2).append(" ").toString();
                }
                if (index == index2) {
                    final char c = b;
                    b = (char)(c + '\u0001');
                    array[c] = new String(s2);
                    n = 0;
                    s2 = "";
                    ++index;
                }
                i = index + 1;
            } else {
                final char c2 = b;
                b = (char)(c2 + '\u0001');
                array[c2] = new String(s2);
                s2 = s3;
                n = 0 + GameCanvas.textWidth(s3, n4);
                if (n + 2 < this.bounds.right - this.bounds.left) {
                    n += 2;
                    s2 = new StringBuffer().append(s2).append(" ").toString();
                }
                if (index == index2) {
                    final char c3 = b;
                    b = (char)(c3 + '\u0001');
                    array[c3] = new String(s2);
                    n = 0;
                    s2 = "";
                    ++index;
                }
                i = index + 1;
            }
            if (index == s.length()) {
                break;
            }
        }
        if (s2.length() != 0) {
            final char c4 = b;
            b = (char)(c4 + '\u0001');
            array[c4] = new String(s2);
        }
        this.lineCount = b;
        this.lines = new String[this.lineCount];
        this.lineStyles = new byte[this.lineCount];
        int textStyle = this.textStyle;
        for (int j = 0; j < this.lineCount; ++j) {
            if (array[j].length() > 0) {
                if (array[j].charAt(0) == '^') {
                    textStyle = 0;
                    array[j] = array[j].substring(1);
                } else if (array[j].charAt(0) == '#') {
                    textStyle = 1;
                    array[j] = array[j].substring(1);
                }
            }
            this.lines[j] = array[j];
            this.lineStyles[j] = (byte)textStyle;
        }
        this.maxLength = index;
    }

    public final void paintLines(final Graphics graphics) {
        final ClipRect clipRect = new ClipRect(this.bounds);
        clipRect.offset(this.owner.area.left + this.owner.scroll.left, this.owner.area.top + this.owner.scroll.top);
        if (!clipRect.intersectsClip(graphics)) {
            return;
        }
        int n = 0;
        int n2 = 0 + 4;
        if (this.layout == 1) {
            n = this.bounds.getWidth() >> 1;
            n2 = 0 + 1;
        }
        for (int i = 0; i < this.lineCount; ++i) {
            if (this.images[i] != null) {
                graphics.drawImage(this.images[i], clipRect.left + n, clipRect.top + i * 11 + 4 * 0, n2 + 16);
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
            final int n = clipRect.left + GameCanvas.textWidth(this.text.substring(0, this.cursorPos), this.textStyle) - 1;
            int n2 = clipRect.top;
            if (this.kind == '\u0005') {
                n2 += 2;
            }
            graphics.setColor(6947329);
            graphics.drawLine(n, n2, n, n2 + 11);
            graphics.drawLine(n + 1, n2, n + 1, n2 + 11);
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
        final ClipRect clipRect2 = new ClipRect(clipRect);
        if (!clipRect2.intersect(this.owner.area)) {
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

    public final int handleKey(final int statusCode) {
        switch (this.kind) {
            default: {
                return 3;
            }
            case 5: {
                if (statusCode == 0) {
                    return 3;
                }
                final String compareTo = new String(this.text);
                final int cursorPos = this.cursorPos;
                final int key = this.applyKey(statusCode);
                if (compareTo.compareTo(this.text) == 0 && cursorPos == this.cursorPos && key != 3) {
                    GameCanvas.soundIndex = 7;
                }
                this.rebuildImages();
                return key;
            }
        }
    }

    private int applyKey(final int statusCode) {
        if ((this.state & '\u0002') != 0x0) {
            if ((statusCode & 0x10) != 0x0 || (statusCode & 0x20) != 0x0 || (statusCode & 0x200000) != 0x0) {
                return 3;
            }
            if ((statusCode & 0x1) != 0x0 || (statusCode & 0x2) != 0x0) {
                return 4;
            }
            if ((statusCode & 0x100000) != 0x0) {
                if ((statusCode & 0x100000) != 0x0 && (this.inputMode & 0x24) != 0x0) {
                    return 4;
                }
                if (this.cursorPos == 0) {
                    GameCanvas.soundIndex = 7;
                    return 4;
                }
                GameCanvas.soundIndex = -1;
                final Tableau owner = this.owner;
                owner.redrawFlags |= 0x6;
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
                if ((statusCode & 0x8) != 0x0) {
                    if (this.cursorPos + 1 <= this.text.length()) {
                        final Tableau owner2 = this.owner;
                        owner2.redrawFlags |= 0x6;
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
                    if ((statusCode & 0x4) != 0x0) {
                        if (this.cursorPos - 1 >= 0) {
                            final Tableau owner3 = this.owner;
                            owner3.redrawFlags |= 0x6;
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
                        final long currentTimeMillis = System.currentTimeMillis();
                        int n = -1;
                        if ((statusCode & 0x20000) != 0x0) {
                            n = 10;
                        } else if ((statusCode & 0x100) != 0x0) {
                            n = 0;
                        } else if ((statusCode & 0x200) != 0x0) {
                            n = 1;
                        } else if ((statusCode & 0x400) != 0x0) {
                            n = 2;
                        } else if ((statusCode & 0x800) != 0x0) {
                            n = 3;
                        } else if ((statusCode & 0x1000) != 0x0) {
                            n = 4;
                        } else if ((statusCode & 0x2000) != 0x0) {
                            n = 5;
                        } else if ((statusCode & 0x4000) != 0x0) {
                            n = 6;
                        } else if ((statusCode & 0x8000) != 0x0) {
                            n = 7;
                        } else if ((statusCode & 0x80000) != 0x0) {
                            if ((this.inputMode & 0x2C) != 0x0) {
                                return 4;
                            }
                            n = 9;
                        } else if ((statusCode & 0x10000) != 0x0) {
                            n = 8;
                        } else if ((statusCode & 0x40000) != 0x0) {
                            return 4;
                        }
                        if (this.text.length() >= this.maxLength && (currentTimeMillis - this.lastKeyTime >= 1000L || n != this.lastKey || (this.inputMode & 0x4) != 0x0 || (this.inputMode & 0x20) != 0x0 || (this.inputMode & 0x8) != 0x0)) {
                            if ((this.inputMode & 0x4) == 0x0 && (this.inputMode & 0x20) == 0x0) {
                                n = -1;
                                GameCanvas.soundIndex = 7;
                            } else if (this.cursorPos == this.maxLength) {
                                n = -1;
                                GameCanvas.soundIndex = 7;
                            }
                        }
                        if (n == -1) {
                            return 3;
                        }
                        GameCanvas.soundIndex = -1;
                        // Pressing the same key again within a second cycles through its characters
                        if (currentTimeMillis - this.lastKeyTime < 1000L && n == this.lastKey && (this.inputMode & 0x4) == 0x0 && (this.inputMode & 0x20) == 0x0 && (this.inputMode & 0x8) == 0x0) {
                            final StringBuffer sb = new StringBuffer(this.text);
                            if ((this.inputMode & 0x2) != 0x0) {
                                if (n != 0) {
                                    this.cycleIndex = (this.cycleIndex + 1) % (GameCanvas.textTable[59][n].length() - 1);
                                    sb.setCharAt(this.cursorPos - 1, GameCanvas.textTable[59][n].charAt(this.cycleIndex));
                                    this.setText(sb.toString());
                                    this.lastKeyTime = currentTimeMillis;
                                }
                            } else {
                                this.cycleIndex = (this.cycleIndex + 1) % GameCanvas.textTable[59][n].length();
                                sb.setCharAt(this.cursorPos - 1, GameCanvas.textTable[59][n].charAt(this.cycleIndex));
                                this.setText(sb.toString());
                                this.lastKeyTime = currentTimeMillis;
                            }
                        } else {
                            final String s = this.text.substring(0, this.cursorPos);
                            if ((this.inputMode & 0x4) != 0x0 && n != 9) {
                                final char char1;
                                final char char2 = char1 = GameCanvas.textTable[59][n].charAt(GameCanvas.textTable[59][n].length() - 1);
                                char char3 = '0';
                                if (this.cursorPos > 0) {
                                    char3 = s.charAt(this.cursorPos - 1);
                                }
                                if (this.cursorPos % 3 == 0) {
                                    if (char2 > FormItem.cTerm[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (char2 < FormItem.cInit[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                } else if (this.cursorPos % 3 == 1) {
                                    if (char3 == FormItem.cTerm[this.cursorPos - 1] && char2 > FormItem.cTerm[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (char3 == FormItem.cInit[this.cursorPos - 1] && char2 < FormItem.cInit[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                }
                                final String s2 = new StringBuffer().append(s).append(char1).toString();
                                this.setText(new StringBuffer().append(s2).append(this.text.substring(this.cursorPos + 1, this.text.length())).toString());
                                if (this.cursorPos == 1 || this.cursorPos == 4) {
                                    this.cursorPos += 2;
                                } else {
                                    ++this.cursorPos;
                                }
                                this.cycleIndex = GameCanvas.textTable[59][n].length() - 1;
                                this.lastKey = n;
                                this.lastKeyTime = currentTimeMillis;
                                this.cursorVisible = false;
                            } else if ((this.inputMode & 0x20) != 0x0 && n != 9) {
                                final char char4;
                                final char char5 = char4 = GameCanvas.textTable[59][n].charAt(GameCanvas.textTable[59][n].length() - 1);
                                char char6 = '0';
                                if (this.cursorPos > 0) {
                                    char6 = s.charAt(this.cursorPos - 1);
                                }
                                if (this.cursorPos % 3 == 0) {
                                    if (char5 > FormItem.cTermT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (char5 < FormItem.cInitT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                } else if (this.cursorPos == 1) {
                                    if (char6 == FormItem.cTermT[this.cursorPos - 1] && char5 > FormItem.cTermT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                    if (char6 == FormItem.cInitT[this.cursorPos - 1] && char5 < FormItem.cInitT[this.cursorPos]) {
                                        GameCanvas.soundIndex = 7;
                                        return 4;
                                    }
                                }
                                final String s3 = new StringBuffer().append(s).append(char4).toString();
                                this.setText(new StringBuffer().append(s3).append(this.text.substring(this.cursorPos + 1, this.text.length())).toString().toString());
                                if (this.cursorPos == 1) {
                                    this.cursorPos += 2;
                                } else {
                                    ++this.cursorPos;
                                }
                                this.cycleIndex = GameCanvas.textTable[59][n].length() - 1;
                                this.lastKey = n;
                                this.lastKeyTime = currentTimeMillis;
                                this.cursorVisible = false;
                            } else if ((this.inputMode & 0x8) != 0x0 && n != 9) {
                                final char char7 = GameCanvas.textTable[59][n].charAt(GameCanvas.textTable[59][n].length() - 1);
                                final String s4 = new StringBuffer().append(s).append(char7).toString();
                                this.setText(new StringBuffer().append(s4).append(this.text.substring(this.cursorPos, this.text.length())).toString().toString());
                                ++this.cursorPos;
                                this.cycleIndex = GameCanvas.textTable[59][n].length() - 1;
                                this.lastKey = n;
                                this.lastKeyTime = currentTimeMillis;
                                this.cursorVisible = false;
                            } else if (((this.inputMode & 0x2) != 0x0 && n != 0 && n != 10) || (this.inputMode & 0x1) != 0x0) {
                                final String s5 = new StringBuffer().append(s).append(GameCanvas.textTable[59][n].charAt(0)).toString();
                                this.setText(new StringBuffer().append(s5).append(this.text.substring(this.cursorPos, this.text.length())).toString().toString());
                                ++this.cursorPos;
                                this.cycleIndex = 0;
                                this.lastKey = n;
                                this.lastKeyTime = currentTimeMillis;
                                this.cursorVisible = false;
                                if (n == 9) {
                                    this.lastKeyTime -= 1000L;
                                }
                            }
                        }
                        final Tableau owner4 = this.owner;
                        owner4.redrawFlags |= 0x6;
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
                    int n = 1;
                    if (this.owner.kind == 74 || this.owner.kind == 75) {
                        n = 2;
                    }
                    this.images[0] = Image.createImage(this.bounds.getWidth(), this.bounds.getHeight());
                    final Graphics graphics2 = this.images[0].getGraphics();
                    graphics2.setColor(13547153);
                    graphics2.fillRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight());
                    if (n == 2) {
                        if (GameCanvas.images[15] != null) {
                            graphics2.drawImage(GameCanvas.images[15], 28, this.bounds.getHeight() >> 1, 3);
                        }
                        if (this.iconIds[3] > 0) {
                            graphics2.drawImage(GameCanvas.images[this.iconIds[3]], 28, this.bounds.getHeight() >> 1, 3);
                        }
                    }
                    int n2 = 0;
                    final int textWidth2 = GameCanvas.textWidth(this.text, 1);
                    if ((this.layout & 0x1) != 0x0) {
                        n2 = (this.bounds.getWidth() - textWidth2) / 2;
                    } else if ((this.layout & 0x4) != 0x0) {
                        n2 = 20;
                    }
                    // Shorten text that does not fit and end it with "..."
                    String substring = this.text;
                    int length;
                    if ((n == 2 || this.owner.kind == 14) && textWidth2 > this.bounds.getWidth() - n2) {
                        length = this.text.length() - 1;
                        int n3 = textWidth2;
                        while (n3 > this.bounds.getWidth() - n2 - 6) {
                            n3 -= GameCanvas.textWidth(this.text.substring(length, length + 1), 1);
                            --length;
                        }
                        substring = new StringBuffer().append(this.text.substring(0, length + 1)).append("...").toString();
                    }
                    GameCanvas.drawText(substring, n2, (this.bounds.getHeight() - 11) / 2, graphics2, this.textStyle);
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
                    final Graphics graphics3 = this.images[0].getGraphics();
                    graphics3.drawImage(GameCanvas.images[4], 0, 0, 20);
                    GameCanvas.drawText(this.text, 2, 1, graphics3, this.textStyle);
                    break build;
                }
                else {
                    if (this.kind != '\u0005') {
                        break build;
                    }
                    // Cursor blinking; it stays visible for a second after a key press
                    final long currentTimeMillis = System.currentTimeMillis();
                    if (this.lastKeyTime > 0L) {
                        if (currentTimeMillis - this.lastKeyTime > 1000L) {
                            this.cursorVisible = true;
                            this.lastKeyTime = 0L;
                            this.blinkTime = currentTimeMillis;
                            final Tableau owner = this.owner;
                            owner.redrawFlags |= 0x6;
                        }
                    } else if (currentTimeMillis - this.blinkTime > 500L) {
                        this.cursorVisible = !this.cursorVisible;
                        this.blinkTime = currentTimeMillis;
                        final Tableau owner2 = this.owner;
                        owner2.redrawFlags |= 0x6;
                    }
                    if ((this.inputMode & 0x20) != 0x0) {
                        if (this.isInvalidTime()) {
                            if (this.invalid == '\0') {
                                this.invalid = '\u0001';
                                final Tableau owner3 = this.owner;
                                owner3.redrawFlags |= 0x20;
                            }
                        } else if (this.invalid == '\u0001') {
                            this.invalid = '\0';
                            final Tableau owner4 = this.owner;
                            owner4.redrawFlags |= 0x20;
                        }
                    }
                    if (this.images == null) {
                        this.images = new Image[1];
                    }
                    if (this.images[0] == null) {
                        this.images[0] = Image.createImage(this.bounds.getWidth(), 11);
                        final Graphics graphics4 = this.images[0].getGraphics();
                        graphics4.setColor(13547153);
                        graphics4.fillRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight());
                        GameCanvas.drawText(this.text, 0, 0, graphics4, this.textStyle);
                    }
                }
            }
        }
    }

    // Returns false only when a date input holds a valid day, month and year.
    public final boolean isInvalidDate() {
        if (this.kind == '\u0005' && (this.inputMode & 0x4) != 0x0) {
            try {
                final int intValue = Integer.valueOf(this.text.substring(0, 2));
                final int intValue2 = Integer.valueOf(this.text.substring(3, 5));
                final int intValue3 = Integer.valueOf(this.text.substring(6));
                if (intValue < 1 || intValue > 31) {
                    return true;
                }
                if (intValue2 < 1 || intValue2 > 12) {
                    return true;
                }
                if (intValue3 < 1000 || intValue3 > 2099) {
                    return true;
                }
                int n = 0;
                if (intValue3 % 4 == 0 && (intValue3 % 100 != 0 || intValue3 % 400 == 0)) {
                    n = 1;
                }
                if (intValue2 == 2) {
                    if (intValue > 28 + n) {
                        return true;
                    }
                } else if (intValue == 31 && ((intValue2 < 8 && intValue2 % 2 == 0) || (intValue2 >= 8 && intValue2 % 2 == 1))) {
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
                final int intValue = Integer.valueOf(this.text.substring(0, 2));
                final int intValue2 = Integer.valueOf(this.text.substring(3, 5));
                if (intValue < 0 || intValue > 23) {
                    return true;
                }
                if (intValue2 < 0 || intValue2 > 59) {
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
