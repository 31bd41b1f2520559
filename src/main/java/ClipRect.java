/*
 * Holds a mutable rectangle as left, top, right and bottom edges, where width is right minus left
 * and height is bottom minus top, and uses it to narrow or test a Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipRect
{

	public ClipRect(int l, int t, int r, int b)
	{
		top = t;
		left = l;
		bottom = b;
		right = r;
	}

	public ClipRect(ClipRect rect)
	{
		top = rect.top;
		left = rect.left;
		bottom = rect.bottom;
		right = rect.right;
	}

	public final void offset(int dx, int dy)
	{
		left += dx;
		right += dx;
		bottom += dy;
		top += dy;
	}

	public final void moveTo(int x, int y)
	{
		right = x + right - left;
		bottom = y + bottom - top;
		left = x;
		top = y;
	}

	public final void grow(int dx, int dy)
	{
		bottom += dy;
		right += dx;
	}

	public final void setSize(int w, int h)
	{
		if(w >= 0)
			right = left + w;
		if(h >= 0)
			bottom = top + h;
	}

	public final int getWidth()
	{
		return right - left;
	}

	public final int getHeight()
	{
		return bottom - top;
	}

	/**
	 * Shrinks this rectangle to its overlap with r, collapsing an empty overlap to zero size, and
	 * returns true only when width and height both stay nonzero; e.g. horizontally 0..10 with
	 * 5..20 gives 5..10.
	 */
	public final boolean intersect(ClipRect r)
	{
		if(top < r.top)
			top = r.top;
		if(left < r.left)
			left = r.left;
		if(bottom > r.bottom)
			bottom = r.bottom;
		if(right > r.right)
			right = r.right;
		if(top > bottom)
			bottom = top;
		if(left > right)
			right = left;
		if(getHeight() * getWidth() != 0)
			return true;
		else
			return false;
	}

	public final void applyClip(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		g.clipRect(left, top, getWidth(), getHeight());
	}

	/**
	 * Narrows the existing clip of g, which stays narrowed afterwards, and reports whether any
	 * area remains.
	 */
	public final boolean intersectsClip(Graphics g)
	{
		g.clipRect(left, top, getWidth(), getHeight());
		if(g.getClipWidth() * g.getClipHeight() != 0)
			return true;
		else
			return false;
	}

	public ClipRect(Graphics g)
	{
		left = g.getClipX();
		right = left + g.getClipWidth();
		top = g.getClipY();
		bottom = top + g.getClipHeight();
	}

	public int top;
	public int left;
	public int bottom;
	public int right;
}
