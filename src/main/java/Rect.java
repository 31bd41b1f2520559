/*
 * Holds a mutable rectangle as left, top, right and bottom edges, with width and height taken as
 * right minus left and bottom minus top, and uses it to move, resize and clip drawing through a
 * Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
	public int top = 0;
	public int left = 0;
	public int bottom = 0;
	public int right = 0;
	
	public Rect(int nLeft, int nTop, int nRight, int nBottom) {
		top = nTop;
		left = nLeft;
		bottom = nBottom;
		right = nRight;
	}
	
	public Rect(Rect rect) {
		top = rect.top;
		left = rect.left;
		bottom = rect.bottom;
		right = rect.right;
	}
	
	public Rect(Graphics g) {
		left = g.getClipX();
		right = left + g.getClipWidth();	
		top = g.getClipY();
		bottom = top + g.getClipHeight();
	}
	
	/*=============================== Operation ===============================*/
	public final void offset(int dx, int dy) {
		left += dx;
		right += dx;
		bottom += dy;
		top += dy;
	}
	
	public final void setLocation(int x, int y) {
		// The far edges move by the same shift first, so width and height are kept.
		right += x - left;
		bottom += y - top;
		left = x;
		top = y;
	}
	
	
	public final void enlarge(int width, int height) {
		bottom += height;
		right += width;
	}
	
	public final void setSize(int width, int height) {
		// A negative width or height leaves that dimension unchanged.
		if(width >= 0) {
			right = left + width;
		}
		if(height >= 0) {
			bottom = top + height;
		}
	}

	/*=============================== Query ===============================*/
	public final int getWidth() {
		return 	right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}
	
	/**
	 * Shrinks this rect in place to its overlap with b and returns false when that overlap has no
	 * area; e.g. (0,0,10,10) with b spanning left 20 to right 30 gets left 20, right 10, collapsed
	 * to right 20, width 0, so false.
	 */
	public final boolean intersect(Rect b) {
		if(top < b.top) top = b.top;
		if(left < b.left) left = b.left;
		if(bottom > b.bottom) bottom = b.bottom;
		if(right > b.right) right = b.right;
		
		// collapse to an empty rect when there is no intersection
		if(top > bottom) bottom = top;
		if(left > right) right = left;
		
		return getHeight() * getWidth() == 0? false:true;
	}
	
	public final void applyClip(Graphics g) {
		// Resetting to the full 240x320 area first makes the result depend only on this rect.
		g.setClip(0, 0, 240, 320);
		g.clipRect(left, top, getWidth(), getHeight());
	}
	
	public final boolean clipAndTest(Graphics g) {
		g.clipRect(left, top, getWidth(), getHeight());
		return g.getClipWidth() * g.getClipHeight() == 0? false:true;
	}
}
