/*
 * Holds one screen of the game: up to 30 FormItem units, a viewport, a scroll rectangle that
 * covers all unit content, and a dirty bitmask that decides which layers render repaints. addUnit
 * builds the content and grows the scroll bounds. handleInput moves the selection between units,
 * or scrolls when no unit is selected, and returns a code to the caller. render clears dirty after
 * each pass and repaints only the layers whose bits are set, in this order: backdrop, unit panel,
 * dice, frame, units, bottom bar. drawBackground sets atStart and atEnd, which drawBottomBar reads
 * later in the same pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battlefield
{
	public int			kind			= 0;			
	/**
	 * scroll.top is zero or negative and is the content offset; addUnit stretches scroll's top and
	 * bottom to enclose every unit region, so scroll.getHeight() is the content height.
	 */
	public ClipRect	viewport,
					scroll;			
	/**
	 * Screen area above the 21-pixel bottom bar, which starts at y 281.
	 */
	public ClipRect	fullArea		= new ClipRect(0, 0, 240, 281);
	public String	title			= null;
	// bit flags for the parts of the screen that need repainting
	public char		dirty			= (char)255;		
	public char		category		= 'd';			
	public FormItem[]	units			= null;			
	public int		unitCount		= 0;			
	/**
	 * Set by drawBackground when content lies above (atStart) or below (atEnd) the visible part;
	 * drawBottomBar reads both.
	 */
	public boolean	atStart			= false,
					atEnd			= false;		
	public int		variant			= 0;			
	public byte		phase			= -1;			
	public Image	banner			= null;			
	/**
	 * blinkStart, blinkInterval and blinkOn time the short blink in drawUnitPanel; flashStart,
	 * hitTime and flashing time a 3-second window that sets showHit.
	 */
	public long		blinkStart		= 0;
	public int		blinkInterval	= 1000;			
	public boolean	blinkOn			= false;		
	public boolean	flashing		= false;		
	public long		flashStart		= 0,
					hitTime			= 0;
	public boolean	showHit			= false;	
	public int		bodyType		= 2;				
	public int		headType		= 2;		
	public int		dice			= 0;				
	public long		lastTickTime	= 0;			
	
	public int				weaponIndex	= 0;
	public boolean			acted		= false;				
	public int				power;  													
	public int				pendingClears;				
	public int				particleCount	= 0;
	/**
	 * Each row holds a particle; [0] and [1] are its position, in tenths of a pixel in modes 1 to
	 * 3, and [3] is read in modes 2 and 3.
	 */
	public int[][]			particles	= null;
	
	public ClipRect			target		= null;
	public boolean			highlighted	= false;				
	public long				lastMoveTime = 0;			
	
	/**
	 * Bit 1 toggles when the scroll offset changes and bit 0 when the offset minus the frame
	 * height changes; each bit picks image 4 or 5 for one edge of the frame.
	 */
	private byte				flipState		= 0;
	private int				lastScroll		= 9999,
							lastScrollLimit	= 9999;

	public long			idleTimer		= 0;				

	public Battlefield(ClipRect bounds, int id, String label, char type)
	{
		Game.random(40);
		Game.random(70);

		this.viewport = bounds;
		
		// Starts from viewport, moved to origin 0,0, so it begins at the top with no offset.
		scroll = new ClipRect(viewport);
		scroll.setOrigin(0, 0);	
		
		setTitle(label);
		// Fixed capacity of 30; addUnit ignores any unit past that.
		units = new FormItem[30];
		unitCount = 0;
		category = type;
		variant = 0;
		
		kind = id;
	}
	
	public final void setTitle(String s)
	{
		// Empty or unchanged titles leave dirty alone, so render can call this every frame without
		// forcing a repaint.
		if (s == null || s.length() == 0)
			return;
		if (title != null && title.compareTo(s) == 0)
			return;
			
		title = s;
		dirty |= (1<<1) | (1<<2) | (1<<3) | (1<<4); 
	}

	public final void drawBottomBar(Graphics g)
	{
		// Restricts drawing to the 240x21 strip below fullArea.
		g.setClip(0, 281, 240, 21);
		
		g.setColor(0x101049);
		
		if (Game.state >= 0)
		{
			// The bar is filled only when Game.state is zero or positive; in negative states the
			// labels are drawn over whatever is already there.
			g.fillRect(0, 281, 240, 21);
		}
		String lText = null;
		String rText = null;
		
		// Labels are shown only in states 0, -3 and 11; in other states the strip is only cleared.
		if (Game.state == 0 || Game.state == -3 || Game.state == 11)
		{
			lText = rText = "";
			
			switch (category)
			{
				case 'd':	 
					switch (kind)
					{
						case 20:
						case 157:	
							rText = Game.texts[40][0];
							lText = Game.texts[41][0];
							break;
						case 21:	
							rText = Game.texts[38][0];
							lText = Game.texts[39][0];
							break;
						case 53:	
							// Kind 53 changes its right label when the first unit reports
							// isInvalidTime().
							rText = units[0].isInvalidTime() ? Game.texts[52][0] : Game.texts[46][0];
							lText = Game.texts[45][0];
							break;
						case 70:
							rText = Game.texts[48][0];
							lText = Game.flipped ? Game.texts[45][0] : Game.texts[49][0];
							break;
						case 71:	 
							rText = Game.flipped ? Game.texts[49][0] : Game.texts[50][0];
							lText = Game.texts[45][0];
							break;
						case 73:	
							rText = Game.texts[49][0];
							lText = Game.texts[45][0];
							break;
						case 75:	 
							rText = Game.texts[51][0];
							lText = Game.texts[49][0];
							break;
						case 76:	 
							rText = Game.texts[48][0];
							lText = Game.texts[45][0];
							break;
						case 77:	
							rText = Game.texts[44][0];
							lText = Game.texts[45][0];
							break;
						case 151:	
						case 152:	
						case 153:	
						case 154:	
						case 158:	
							rText = Game.texts[42][0];
							lText = Game.texts[43][0];
							break;
						case 156:	 
							rText = Game.texts[52][0];
							lText = Game.texts[45][0];
							break;
						case 172:
							rText = Game.texts[46][0];
							lText = Game.texts[47][0];
							break;
						case 174:
							rText = Game.texts[46][0];
							lText = Game.texts[45][0];
							break;
						default:
							rText = Game.texts[51][0];
							lText = Game.texts[45][0];
							break;
					}
					break;
					
				case 'e':
					switch (kind)
					{
						case 11:
						case 12:
							rText = Game.texts[45][0];
							break;
							
						case 22:
							rText = Game.texts[46][0];
							break;
							
						case 155:
						case 156:
							rText = Game.texts[47][0];
							break;
							
						case 171:
						case 172:
							rText = Game.texts[46][0];
							break;
							
						default:
							rText = Game.texts[51][0];
							break;
					}
					break;

				case 'h':
					lText = Game.texts[45][0];
					break;

				default:
			}
			
			Game.drawText(lText, 3, 285, g, 2);
			// Right-aligned: the x position is 240 minus the measured width, so the text ends at
			// the screen edge.
			Game.drawText(rText, 240 - Game.measureText(rText, 2), 285, g, 2);
		
			// The same image 36 is drawn through two different clip windows: a 19x9 window when
			// the first unit has type 5, otherwise a 9x19 window shown only while more content
			// lies above or below.
			if (units[0].type == 5)
			{
				g.setClip(111, 286, 19, 9);
				g.drawImage(Game.images[36], 111, 281, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				if (atStart || atEnd)
				{
					g.setClip(116, 281, 9, 19);
					g.drawImage(Game.images[36], 111, 281, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	public final void drawUnitPanel(Graphics g, int id)
	{
		// Saves the caller's clip so it can be restored at the end.
		ClipRect c = new ClipRect(g);
		ClipRect bounds = new ClipRect(0, 0, 240, 230);

		long time = System.currentTimeMillis();
		
		bounds.applyClip(g);
		// Blink cycle: the "on" state lasts only 50 ms. After blinkInterval of "off", it turns on
		// again and picks a new interval; a random value of 0 gives (0+3)*300 = 900 ms.
		if (blinkOn)
		{
			if (time - blinkStart > 50)
				blinkOn = false;
		}
		else
		{
			if (time - blinkStart > blinkInterval)
			{
				blinkOn = true;
				blinkStart = time;
				blinkInterval = (Game.random(7) + 3) * 300;
			}
		}
		
		if (flashing)
		{
			// For 3 s after flashStart, showHit is set whenever more than 200 ms have passed since
			// hitTime.
			if (time - flashStart > 3000)
				flashing = false;
			else
				showHit = (time - hitTime > 200);
		}

		if (blinkOn)
		{
			g.drawImage(Game.images[33], bounds.left + 150, bounds.top + 73, Graphics.TOP | Graphics.LEFT);
			g.drawImage(Game.images[32], bounds.left + 150 + 21, bounds.top + 73, Graphics.TOP | Graphics.LEFT);
		}
		
		g.drawImage(Game.images[26 + bodyType], bounds.left + 131, bounds.top + 109, Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(Game.images[29 + headType], bounds.left + 163, bounds.top + 109, Graphics.TOP | Graphics.LEFT);

		if (showHit)
		{
			// The low two bits of r pick the overlays: 1 draws image 34, 2 draws image 35. showHit
			// is then cleared, so each trigger shows for one frame.
			int r = Game.random(3);
			if ((r & 1) != 0)
				g.drawImage(Game.images[34], bounds.left + 160, bounds.top + 95, Graphics.TOP | Graphics.LEFT);
			if ((r & 2) != 0)
				g.drawImage(Game.images[35], bounds.left + 160, bounds.top + 95, Graphics.TOP | Graphics.LEFT);
			showHit = false;
		}

		// the weapon is drawn behind the trail in every mode but 0
		if (Game.mode != 0)
			g.drawImage(Game.images[42 + weaponIndex], bounds.left + 47, bounds.top + 131, Graphics.TOP | Graphics.LEFT);
			
		if (Game.state == 12)
			drawTrail(g, id);
		
		if (Game.mode == 0)
			g.drawImage(Game.images[42 + weaponIndex], bounds.left + 47, bounds.top + 131, Graphics.TOP | Graphics.LEFT);

		if (phase == 0)
		{
			int index;

			// Text is filled in only when the unit's text is empty or a single character, so later
			// changes to that text are kept.
			if (units[0].textLength <= 1)
			{
				if (Game.mode == 0)
					units[0].setText(Game.texts[56][Game.frameIndex]);
				else
					units[0].setText(Game.texts[57][Game.unitIndex]);
			}
			
			// Mode 0 takes the image from index 14 onward by frame; other modes take it from 38
			// onward by unit. It is centred at 167,177.
			index = (Game.mode == 0) ? (14 + Game.frameIndex) : (38 + Game.unitIndex);
			if (Game.images[index] != null)
				g.drawImage(Game.images[index], bounds.left + 145 + 22, bounds.top + 155 + 22, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		// Restores the clip saved on entry.
		c.applyClip(g);
	}

	public final void drawTrail(Graphics g, int id)
	{
		int p1, 
			sz, 
			x;
			
		switch (Game.mode)
		{
			case 0:
			{
				// Row 0 of each shapes table holds metadata, so shape sets are indexed from 1.
				int set = Game.frameIndex + 1;
				
				g.setColor(0x7B799C);
				// Draws pendingClears segments. Each endpoint is an index, from shapes[1], into
				// the x and y point lists in shapes[0].
				for (p1 = 0; p1 < pendingClears; p1++)
				{
					g.drawLine(Game.shapes[0][set][0][Game.shapes[1][set][0][p1]], Game.shapes[0][set][1][Game.shapes[1][set][0][p1]],
							Game.shapes[0][set][0][Game.shapes[1][set][1][p1]], Game.shapes[0][set][1][Game.shapes[1][set][1][p1]]);
				}
				
				// The + is evaluated before the |, so blue is 119+power/2 and red and green are
				// power. Example: power 40 gives 0x28288B.
				g.setColor(119 + power / 2 | power * 256 | power * 65536);
				if (power > 11)
				{
					// Above power 11, every point of the set gets a 3-pixel plus mark; the point
					// count is read from shapes[0][0][1].
					for (p1 = 0; p1 < Game.shapes[0][0][1][set - 1]; p1++)
					{
						g.drawLine(Game.shapes[0][set][0][p1] - 1, Game.shapes[0][set][1][p1], Game.shapes[0][set][0][p1] + 1, Game.shapes[0][set][1][p1]);
						g.drawLine(Game.shapes[0][set][0][p1], Game.shapes[0][set][1][p1] - 1, Game.shapes[0][set][0][p1], Game.shapes[0][set][1][p1] + 1);
					}
				}
				
				if (highlighted)
					g.drawImage(Game.images[13], 145, 155, Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xFFFF00);
				for (p1 = 0; p1 < particleCount; p1++)
				{
					sz = 0;
					// Most particles are zero-length lines, so single dots. About one in ten, if
					// its y is still below 180, becomes a size-2 cross. Its y is then set to 210,
					// which stops it from sparkling again.
					if (Game.random(10) == 0 && particles[p1][1] < 180)
						sz += 2;
					
					g.drawLine(particles[p1][0] - sz, particles[p1][1], particles[p1][0] + sz, particles[p1][1]);
					if (sz > 0)
					{
						g.drawLine(particles[p1][0], particles[p1][1] - sz, particles[p1][0], particles[p1][1] + sz);
						particles[p1][1] = 210;
					}
				}
				break;
			}
				
			case 1:
				if (highlighted)
					g.drawImage(Game.images[13], 145, 155, Graphics.TOP | Graphics.LEFT);
					
				for (p1 = 0; p1 < particleCount; p1++)
				{
					// Cross size grows with power: power 40 gives 40/20+1 = 3, and a yellow
					// sparkle adds 2.
					sz = power / 20 + 1;
					x = 167 + Game.random(2);
					
					g.setColor(0xFF6840);
					if (Game.random(7) == 0)
					{
						g.setColor(0xFFFF00);
						sz += 2;
					}
					
					g.drawLine(x + particles[p1][0]/10 - sz, 150 + particles[p1][1]/10, x + particles[p1][0]/10 + sz, 150 + particles[p1][1]/10);
					if (sz > 0)
						g.drawLine(x + particles[p1][0]/10, 150 + particles[p1][1]/10 - sz, x + particles[p1][0]/10, 150 + particles[p1][1]/10 + sz);
					
					// Fills the whole screen white once, then zeroes pendingClears, so later
					// particles and frames skip this.
					if (power > 0 && pendingClears > 0)
					{
						g.setColor(0x66FFFFFF);
						g.fillRect(0, 0, 240, 299);
						pendingClears = 0;
					}
				}
				break;	
			
			case 2: 
				if (highlighted)
					g.drawImage(Game.images[13], 145, 155, Graphics.TOP | Graphics.LEFT);
				
				for (p1 = 0; p1 < particleCount; p1++)
				{
					sz = 1;
					// Size grows as [3] nears zero. For example, 5 gives size 2 and 1 gives size
					// 3; a random sparkle adds one more.
					if (particles[p1][3] > -8 && particles[p1][3] < 8)
						sz++;
					if (particles[p1][3] > -3 && particles[p1][3] < 3)
						sz++;

					g.setColor(0xFF8822);
					if (Game.random(7) == 0)
					{
						g.setColor(0xFFEEDD);
						sz++;
					}
					g.drawLine(167 + particles[p1][0]/10 - sz, 155 + particles[p1][1]/10, 167 + particles[p1][0]/10 + sz, 155 + particles[p1][1]/10);
					if (sz > 0)
					{
						g.drawLine(167 + particles[p1][0]/10, 155 + particles[p1][1]/10 - sz, 167 + particles[p1][0]/10, 155 + particles[p1][1]/10 + sz);
					}
				}
				break;
			
			case 3:  
				if (target != null)
				{
					if (highlighted)
						g.drawImage(Game.images[13], 145, 155, Graphics.TOP | Graphics.LEFT);
						
					for (p1 = 0; p1 < particleCount; p1++)
					{
						sz = 2;
						
						g.setColor(0xAAEE66);
						// White sparkles appear only while y is below 530, i.e. 53 pixels after
						// the /10 scaling. Particles with [3] equal to 0 are not drawn.
						if (Game.random(7) == 0 && particles[p1][1] < 530)
						{
							g.setColor(0xFFFFFF);
							sz += 3;
						}
						
						if (particles[p1][3] != 0)
						{
							g.drawLine(167 + particles[p1][0]/10 - sz, 150 + particles[p1][1]/10, 167 + particles[p1][0]/10 + sz, 150 + particles[p1][1]/10);
							if (sz > 0)
								g.drawLine(167 + particles[p1][0]/10, 150 + particles[p1][1]/10 - sz, 167 + particles[p1][0]/10, 150 + particles[p1][1]/10 + sz);
						}
					}
					if (power > 0)
					{
						g.setColor(0xC3FF77);
						g.fillRect(target.left, target.top, target.getWidth(), target.getHeight());
						g.setColor(0xFFFFFF);
						g.drawRect(target.left - 1, target.top - 1, target.getWidth() + 1, target.getHeight() + 1);
						// Shift binds more loosely than +, so the y here is (top+bottom)/2, a line
						// across the middle of the target.
						g.drawLine(target.left + 1, target.top + target.bottom >> 1, target.right - 1, target.top + target.bottom >> 1);
					}
					if (pendingClears == 1)
					{
						g.setColor(0xFFFFFF);
						// Whole-frame white fill while exactly one clear is pending.
						g.fillRect(0, 0, 240, 281);
					}
				}
				break;
				
			case 4: 
				if (target != null)
				{
					int ofx;
					// The clip narrows by ofx on both sides of the column at x 168. For example,
					// ofx 2 clips to x 155 with width 26, which makes image 47 jitter.
					if ((ofx = Game.random(5)) < 0) ofx = -ofx;
					g.setClip(153 + ofx, 0, 30 - 2 * ofx, 165);
					g.drawImage(Game.images[47], 153, 0, Graphics.TOP | Graphics.LEFT);
					
					g.setColor(0xFFFF33);
					fullArea.applyClip(g);
					
					for (p1 = 0; p1 < particleCount; p1++)
					{
						// Each particle is drawn as a line from its own point to the fixed point
						// 167,177.
						g.drawLine(particles[p1][0], particles[p1][1], 167, 177);
					}
					if (highlighted && Game.images[13] != null)
						g.drawImage(Game.images[13], 145, 155, Graphics.TOP | Graphics.LEFT);
				}
				break;
		}
	}

	public final void addUnit(FormItem fi)
	{
		if (unitCount >= 30)
			return;

		// Sets the unit's back reference so the unit points at this screen.
		fi.screen = this;
		units[unitCount++] = fi;

		// Scroll bounds only grow; clearUnits does not shrink them.
		if (fi.region.top < scroll.top)
			scroll.top = fi.region.top;

		if (fi.region.bottom > scroll.bottom)
			scroll.bottom = fi.region.bottom;
	}

	public final void clearUnits()
	{
		for (int i = 0; i < unitCount; i++)
		{
			// Clears each back reference before dropping the unit.
			units[i].screen = null;
			units[i] = null;
		}
		unitCount = 0;
	}

	public final int findActiveIndex()
	{
		// Returns the first selected unit, or -1 when none is selected.
		for (int i = 0; i < unitCount; i++)
			if (units[i].isSelected())
				return i;
		return -1;
	}

	/**
	 * Returns 1 for key bit 0x10 on 'd' and 'h' screens, and 2 for bit 0x20 or 0x100000 on 'd' and
	 * 'e' screens. Everything else returns 3, including keys a unit consumed and selection or
	 * scroll moves.
	 */
	public final int handleInput(int b)
	{
		if (Game.inputFlags == 0)
			return 3;

		int r;
		int act = findActiveIndex();
		
		if (act != -1)
		{
			// A result of 4 means the active unit used the key, so the screen does nothing more
			// with it.
			if ((r = units[act].handleKey(b)) == 4)
				return 3;
		}
		
		if ((b & 0x10) != 0)
		{
			if (category == 'd' || category == 'h')
				return 1;
		}
		else if ((b & 0x20) != 0 || (b & 0x100000) != 0)
		{
			if (category == 'd' || category == 'e')
				return 2;
		}
			
		if (act != -1)
		{
			// Bit 2 moves the selection forward. setSelected(true) returns false for units that
			// refuse selection, and those are skipped.
			if ((b & 2) != 0)
			{
				Game.pendingAction = -1;
				units[act].setSelected(false);
				dirty |= (1 << 1) | (1 << 2);

				for (int i = act + 1; i < unitCount; i++)
				{
					if (units[i].setSelected(true))
					{
						if (units[i].type == 9)
							if (units[i].region.bottom + scroll.top > viewport.getHeight())
							{
								// d is negative and scrolls the content up. For example, viewport
								// height 200, region bottom 230 and offset 0 give d = -30.
								int d = viewport.getHeight() - units[i].region.bottom - scroll.top;
								scroll.move(0, d);
								dirty |= 0x1F;
							}

						return 3;
					}
				}
				
				// A type-9 unit at the end stays selected and sets pendingAction to 3 instead of
				// wrapping, except on kind 50.
				if (units[act].type == 9 && kind != 50)
				{
					units[act].setSelected(true);
					Game.pendingAction = 3;
					return 3;
				}

				// Wraps to the first unit that accepts selection, and resets the offset if the
				// first unit's top is hidden.
				for (int i = 0; i <= act; i++)
				{
					if (units[i].setSelected(true))
					{
						if (units[i].type == 9)
						{
							if (units[0].region.top < -scroll.top)
							{
								scroll.setOrigin(0, -units[0].region.top);
								dirty |= 0x1F;
							}
						}
						
						return 3;
					}
				}
			}
			else if ((b & 1) != 0)
			{
				// Bit 1 mirrors the forward case: it steps backward and wraps to the last unit.
				Game.pendingAction = -1;
				units[act].setSelected(false);
				dirty |= (1 << 1) | (1 << 2);
				for (int i = act - 1; i >= 0; i--)
				{
					if (units[i].setSelected(true))
					{
						if (units[i].type == 9)
							if (units[i].region.top + scroll.top < 0)
							{
								int d = scroll.top + units[i].region.top;
								scroll.move(0, -d);
								dirty |= 0x1F;
							}

						return 3;
					}
				}

				if (units[act].type == 9 && kind != 50)
				{
					units[act].setSelected(true);
					Game.pendingAction = 3;
					return 3;
				}

				for (int i = unitCount - 1; i >= act; i--)
				{
					if (units[i].setSelected(true))
					{
						if (units[i].type == 9)
						{
							if (units[unitCount - 1].region.bottom > viewport.getHeight() - scroll.top)
							{
								scroll.setOrigin(0, -units[unitCount - 1].region.top);
								dirty |= 0x1F;
							}
						}
						
						return 3;
					}
				}
			}
		}
		else
		{
			if (Game.state == 10)
				return 3;
				
			// Scrolling needs content taller than the viewport.
			if (scroll.getHeight() <= viewport.getHeight())
				return 3;
				
			long cTime = System.currentTimeMillis();
			
			// no selectable unit: the keys scroll the content
			if ((b & 2) != 0 || ((Game.inputFlags & 2) != 0 && cTime - lastMoveTime > 100))
			{
				Game.pendingAction = 3;
				if (scroll.bottom - viewport.getHeight() > 0)
				{
					Game.pendingAction = -1;
					scroll.move(0, -18);
					// Clamps so the content bottom never rises above the viewport height. For
					// example, bottom 210 minus 18 gives 192, which is moved back by 8 to 200.
					if (scroll.bottom < viewport.getHeight())
						scroll.move(0, viewport.getHeight() - scroll.bottom);
						
					dirty |= 0x1F;
				}
				lastMoveTime = System.currentTimeMillis();
				return 3;
			}
			else if ((b & 1) != 0 || ((Game.inputFlags & 1) != 0 && cTime - lastMoveTime > 100))
			{
				Game.pendingAction = 3;
				if (scroll.top < 0)
				{
					Game.pendingAction = -1;
					scroll.move(0, 18);
					// Clamps the offset at zero, so content never moves below its top position.
					if (scroll.top > 0)
						scroll.move(0, -scroll.top);
						
					dirty |= 0x1F;
				}
				lastMoveTime = System.currentTimeMillis();
				return 3;
			}
		}

		return 3;
	}

	private void drawBackground(Graphics g)
	{
		int stripH,	
			oddEven,	
			y,			
			endY;		
		ClipRect c;
		
		stripH = Game.images[6].getHeight();
		// Java division truncates toward zero. With offset -40 and strips 18 high, -40/18 = -2, so
		// y = top - 40 + 36 = top - 4, and oddEven = 2 % 2 = 0. Strips stay on a fixed grid while
		// scrolling.
		oddEven = -scroll.top / stripH % 2;
		y = viewport.top + scroll.top - scroll.top / stripH * stripH; 
		endY = viewport.bottom;

		// The 240-wide frame starts 26 pixels left of the viewport; its bottom is kept within
		// fullArea.
		c = new ClipRect(viewport.left - 26, viewport.top, viewport.left - 26 + 240, viewport.bottom);

		fullArea.applyClip(g);
		if (c.bottom > fullArea.bottom)
			c.bottom = fullArea.bottom;

		if ((dirty & (1 << 2)) != 0)
		{
			c.clipAndCheckVisible(g);
		
			ClipRect stripe = new ClipRect(0, 0, 240, 0);
			while (y < endY)
			{
				stripe.top = y;
				stripe.bottom = y + stripH;
				if (stripe.intersect(c))
				{
					// every other strip is drawn with transform 1
					g.drawRegion(Game.images[6], 0, 0, 240, 18, oddEven * 1, c.left, y, Graphics.TOP | Graphics.LEFT);
					oddEven ^= 1;
				}
				y += stripH;
			}
		}

		// Bit 3 redraws the frame edges, the title and the scroll arrows.
		if ((dirty & (1 << 3)) != 0)
		{
			if (lastScroll != scroll.top)
			{
				flipState ^= 2;
				lastScroll = scroll.top;
			}
		
			if (lastScrollLimit != (scroll.top - c.getHeight()))
			{
				flipState ^= 1;
				lastScrollLimit = (scroll.top - c.getHeight());
			}
		
			// Kinds 48 and 49 always use image 4 for both edges.
			if (kind == 49 || kind == 48)
				flipState = 3;

			Game.hud.applyClip(g);
			g.drawImage(Game.images[5 - ((flipState & 2) / 2)], c.left, c.top, Graphics.BOTTOM | Graphics.LEFT);
			if (viewport.getHeight() >= 0)
				g.drawImage(Game.images[5 - (flipState & 1)], c.left, c.bottom, Graphics.TOP | Graphics.LEFT);
			if (title != null)
				Game.drawText(title, c.left + 28, c.top - 18, g, Graphics.HCENTER);

			atEnd = atStart = false;
			if (Game.state == 0 || Game.state == 11)
			{
				if (scroll.top < 0)
					atStart = true;
				
				// atEnd is set while more content lies below. In state 11, kinds 150 and up
				// measure against Game.altArea instead of the viewport.
				if (-scroll.top < (scroll.getHeight() - ((Game.state == 11 && kind >= 150) ? Game.altArea.getHeight() : viewport.getHeight())))
					atEnd = true;
				
				if (kind == 50)
					atEnd = atStart = true;
			
				if (atStart)
				{
					g.drawImage(Game.images[45], 190, c.top - 5, Graphics.BOTTOM | Graphics.LEFT);
				}
				
				if (atEnd)
				{
					g.drawImage(Game.images[9], 190, c.bottom + 6, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
		
	public final void render(Graphics g)
	{
		// Takes the time once, so every animation check in this pass uses the same time.
		long cTime = System.currentTimeMillis();

		fullArea.applyClip(g);
		if (kind == -10)
		{
			dirty |= (1<<2);
			
			// Every 500 ms the dice value is rolled again; bit 7 marks the change.
			if (cTime - lastTickTime > 500)
			{
				dice = Game.random(32) + 32;
				lastTickTime = cTime;
				dirty |= (1<<7);
			}
		}
		
		// Kinds 50 to 69 repaint their units and unit panel every frame. All other kinds never
		// keep bit 6 past this point.
		if (kind >= 50 && kind < 70)
			dirty |= (1<<2) | (1<<6);
		else
			dirty &= ~(1<<6);
		
		if (Game.state == 0 && (kind == 79 || kind == 78))
			dirty |= (1<<2);
			
		// Images are rebuilt before the dirty==0 check, so a bit-2 pass always rebuilds them.
		if ((dirty & (1<<2)) != 0)
		{
			for (int q = 0; q < unitCount; q++)
				units[q].rebuildImages();
		}

		if (dirty == 0)
			return;

		if (kind == 75 || kind == 74)
		{
			// Shows the active index counted from 1, so index 2 gives "3/10". With no selection,
			// findActiveIndex gives -1 and the count shows 0.
			setTitle(Game.texts[20][0] + (findActiveIndex() + 1) + "/" + 10);
		}

		// Bit 0 repaints the full backdrop. Which backdrop is drawn depends on kind.
		if ((dirty & (1<<0)) != 0)
		{
			g.setColor(0x101049);
			g.fillRect(0, 0, 240, 281);

			if (kind == -10 || (kind >= 11 && kind <= 14))
			{
				g.drawImage(Game.images[11], 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else if (kind == 48 || kind == 49)
			{
				g.drawImage(Game.images[10], viewport.left - 26, viewport.top - Game.sceneArea.top, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[42], viewport.left - 26 + 47, 131, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[26 + bodyType], viewport.left - 26 + 131, 109, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[29 + headType], viewport.left - 26 + 163, 109, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[11], viewport.left - 26 + 240, viewport.top - Game.sceneArea.top, Graphics.TOP | Graphics.LEFT);
			}
			else if (kind >= 50 && kind <= 69)
			{
				g.drawImage(Game.images[10], viewport.left - 26, viewport.top - Game.sceneArea.top, Graphics.TOP | Graphics.LEFT);
			}
			else if (kind >= 150)
			{
				if (banner != null)
				{
					g.drawImage(banner, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			else if (kind >= 70 && kind <= 77 && Game.state == 10 && (Game.subState == 50 || variant == 1))
			{
				int yy;
				g.setColor(0x102040);
				g.fillRect(0, viewport.top - 15, 240, 281 - viewport.top + 15);

				// The scene scrolls 1.25 times the viewport offset. With sceneArea.top 40 above
				// viewport.top, yy = -40 - 10 = -50; it never goes above 0.
				if ((yy = viewport.top - Game.sceneArea.top - (Game.sceneArea.top - viewport.top) / 4) > 0)
					yy = 0;
				
				g.drawImage(Game.images[10], viewport.left - 26, yy, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[42], viewport.left - 26 + 47, yy + 131, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[26 + bodyType], viewport.left - 26 + 131, yy + 109, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[29 + headType], viewport.left - 26 + 163, yy + 109, Graphics.TOP | Graphics.LEFT);
			}
			else if (kind == -1)
			{
				g.setClip(0, 0, 240, 299);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 299);
			} 
			else 
			{
				g.setColor(0x101049);
				g.fillRect(0, 0, 240, 281);
			}
		}
		else
		{
			if (kind >= 50 && kind <= 69)
			{
				// Without bit 0, kinds 50 to 69 still redraw image 10 in the band above
				// sceneArea.top minus 20.
				g.setClip(0, 0, 240, Game.sceneArea.top - 20);
				g.drawImage(Game.images[10], viewport.left - 26, viewport.top - Game.sceneArea.top, Graphics.TOP | Graphics.LEFT);
			}
		}

		if ((dirty & (1<<6)) != 0)
			drawUnitPanel(g, kind);

		if (kind == -10)
		{
			int img;
			byte diceVal;
			
			fullArea.applyClip(g);
			
			g.setColor(0xD0A577);
			g.fillRect(36, 145, 6, 10);
			g.fillRect(53, 165, 6, 10);
			g.fillRect(67, 143, 6, 10);
			
			// each two-bit field of the dice value drives one die
			img = 37;
			// A field of 0 shows image 46 and any other value shows image 37. Values 2 and 3 also
			// drop the die one pixel.
			if ((diceVal = (byte)((dice & 0x30) >> 4)) == 0)
				img = 46;
			g.drawImage(Game.images[img], 36, 146 + diceVal / 2, Graphics.TOP | Graphics.LEFT);
			
			img = 37;
			if ((diceVal = (byte)((dice & 0x0C) >> 2)) == 0)
				img = 46;
			g.drawImage(Game.images[img], 53, 166 + diceVal / 2, Graphics.TOP | Graphics.LEFT);

			img = 37;
			if ((diceVal = (byte)(dice & 0x03)) == 0)
				img = 46;
			g.drawImage(Game.images[img], 67, 144 + diceVal / 2, Graphics.TOP | Graphics.LEFT);
		}

		if ((dirty & (1<<2 | 1<<3)) != 0)
		{
			// drawBackground runs before drawBottomBar so the atStart and atEnd flags are current
			// when the bar reads them.
			if (kind > 0)
				drawBackground(g);
		}

		fullArea.applyClip(g);
		viewport.clipAndCheckVisible(g);
		
		// Kind -2 lets units paint beyond the viewport, across 299 rows.
		if (kind == -2)
			g.setClip(0, 0, 240, 299);

		if ((dirty & (1<<2)) != 0)
		{
			for (int i = 0; i < unitCount; i++)
				units[i].paint(g);
			dirty &= ~(1<<2);
		}

		fullArea.applyClip(g);
		// The bottom bar is drawn only for kinds 0 and up, or -10.
		if ((dirty & (1<<5)) != 0 && (kind >= 0 || kind == -10))
		{
			drawBottomBar(g);
			dirty &= ~(1<<5);
		}

		// Bits not handled above, such as 1, 3 and 7, are cleared here too; callers must set them
		// again for each repaint.
		dirty = 0;
	}

	public final void endTurn()
	{
		// Runs once per screen; acted guards every later call.
		if (acted)
			return;
	
		if (Game.selected >= 0)
		{
			if (kind == 50)
			{
				if (findActiveIndex() >= 0)
					units[findActiveIndex()].setSelected(false);
					
				units[Game.selected].setSelected(true);
				// Moves the offset by the negative of the chosen unit's top, starting from
				// whatever offset is current.
				scroll.move(0, -units[Game.selected].region.top);
				Game.selected = -1;
				acted = true;
			}
			else if (kind == -10)
			{	
				idleTimer = 0;
				units[0].setSelected(false);
				idleTimer = 0;
				units[Game.selected].setSelected(true);
				idleTimer = 0;
				Game.selected = -1;
				acted = true;
			}
		}
		
		if (!acted)
		{
			// Without an explicit choice, the first unit that accepts selection is selected.
			for (int m = 0; m < unitCount; m++)
			{
				if (units[m].setSelected(true))
					break;
			}
		}

		long cTime = System.currentTimeMillis();
		// These kinds restart the blink with a 500 ms interval and open a 3-second flashing
		// window.
		if (kind == 69 || kind == 50 
		|| kind == 55 || kind == 52
		|| kind == 53 || kind == 56
		|| kind == 57)
		{	
			blinkOn = false;
			blinkInterval = 500;
			blinkStart = cTime;
			flashing = true;
			flashStart = cTime;
		}
		// Sets all eight dirty bits so the next render repaints everything.
		dirty = (char)255;
		acted = true;
	}
	
}
