package game;

import javax.microedition.lcdui.Graphics;

import z.playw.pang.Mid;

public final class PageList {

	// ── state ─────────────────────────────────────────────────────────────────
	public static int   layout;
	public static int   left, top, width, viewHeight;
	public static int[] itemHeights;
	public static int   itemSpacing;
	public static int   scrollMode;
	public static int   wrapMode;

	public static int pendingKey = -1;		// -1=none, 0=down, 1=up

	public static boolean paged;				// true unless offset scrolling (mode 1 or 100)
	public static boolean overflows;			// true = content taller than the given area

	public static int selected;
	public static int firstVisible;
	public static int lastVisible;
	public static int scrollOffset = 0;

	// ── arrow constants ───────────────────────────────────────────────────────
	// sizes scale with the screen width (240 px reference)
	public static int arrowZone = Mid.screenWidth * 8   / 240;
	public static int arrowPad  = Mid.screenWidth * 2   / 240;
	public static int arrowSize = arrowZone - (arrowPad << 1);

	// ── setup ─────────────────────────────────────────────────────────────────
	public static void setSelected(int item) {
		selected = item;
		// The window is built afresh from the selected item, not from the last list's window.
		firstVisible = item;
		lastVisible = item;
		updateWindow(0);
	}

	public static void setup(int listLayout, int[] bounds, int[] itemheights,
			int gap, int wrap, int mode, int selectedItem, int offset)
	{
		layout       = listLayout;
		itemHeights  = itemheights;
		itemSpacing  = gap;
		scrollMode   = mode;
		wrapMode     = wrap;

		int totalHeight = sumHeights(0, itemHeights.length - 1);
		overflows = totalHeight > bounds[3];

		if (overflows) {
			left       = bounds[0];
			top        = bounds[1] + arrowZone;		// shift down to make room for arrow
			width      = bounds[2];
			viewHeight = bounds[3] - (arrowZone << 1);	// leave space for both arrows
		} else {
			left       = bounds[0];
			top        = bounds[1];
			width      = bounds[2];
			viewHeight = bounds[3];
		}

		scrollOffset = offset;
		if (scrollMode == 1 || scrollMode == 100) {
			paged = false;
			clampOffset();
		} else {
			paged = true;
		}

		selected = selectedItem;
		firstVisible = selectedItem;
		lastVisible = selectedItem;
		updateWindow(0);
	}

	/** Clamp scrollOffset between min and max for the current scroll mode. */
	private static void clampOffset() {
		int min = minOffset();
		int max = maxOffset();
		if (scrollOffset > max) scrollOffset = max;
		if (scrollOffset < min) scrollOffset = min;
	}

	/** Smallest valid scrollOffset (most negative). */
	private static int minOffset() {
		if (scrollMode == 100) {
			// Walk back from the last item until the items fill viewHeight,
			// then centre the remaining tail in the view.
			int accum = -itemSpacing;
			int firstFilling = 0;
			for (int i = itemHeights.length - 1; i >= 0; i--) {
				accum += itemHeights[i] + itemSpacing;
				if (accum >= viewHeight) {
					firstFilling = i + 1;
					break;
				}
			}
			return -sumHeights(0, itemHeights.length - 1) + viewHeight
					+ (sumHeights(firstFilling, itemHeights.length - 1) - viewHeight >> 1);
		}
		// Align the content end with the view bottom (with a margin when it overflows),
		// or centre it when it fits.
		if (overflows) {
			return -sumHeights(0, itemHeights.length - 1) + viewHeight - 20;
		}
		return -sumHeights(0, itemHeights.length - 1) + viewHeight >> 1;
	}

	/** Largest valid scrollOffset (can be positive). */
	private static int maxOffset() {
		if (scrollMode == 100) {
			// Walk forward from the first item to find how many fit, then centre them.
			int accum = -itemSpacing;
			int lastFilling = itemHeights.length - 1;
			for (int i = 0; i < itemHeights.length; i++) {
				accum += itemHeights[i] + itemSpacing;
				if (accum >= viewHeight) { lastFilling = i - 1; break; }
			}
			return viewHeight - sumHeights(0, lastFilling) >> 1;
		}
		// Other modes start at the top.
		return 0;
	}

	// ── visibility window ─────────────────────────────────────────────────────
	
	private static void updateWindow(int direction) {
		// without overflow, or in offset scroll modes, every item is in the window
		if (!overflows || (scrollMode == 1 || scrollMode == 100)) {
			firstVisible = 0;
			lastVisible  = itemHeights.length - 1;
			return;
		}

		// If selected is first or last, extend window to the opposite end
		if (selected == 0) {
			firstVisible = 0;
			computeLastVisible();
		} else if (selected == itemHeights.length - 1) {
			lastVisible = selected;
			computeFirstVisible();
		}

		// Forward
		if (selected >= lastVisible && lastVisible < itemHeights.length - 1 && direction == 0) {
			lastVisible++;
			computeFirstVisible();
		} 
		// Backward
		else if (selected <= firstVisible && firstVisible > 0 && direction == 1) {
			firstVisible--;
			computeLastVisible();
		}
	}

	/** Walk backwards from lastVisible to fill viewHeight. */
	private static void computeFirstVisible() {
		int accum = -itemSpacing;
		for (int i = lastVisible; i >= 0; i--) {
			accum += itemHeights[i] + itemSpacing;
			if (accum >= viewHeight) {
				firstVisible = i + 1;
				break;
			}
		}
		if (accum < viewHeight) {		// everything up to lastVisible fits: fill from the top
			firstVisible = 0;
			computeLastVisible();
		}
		if (firstVisible >= lastVisible) {
			firstVisible = (lastVisible == 0) ? 0 : lastVisible - 1;
		}
	}

	/** Walk forwards from firstVisible to fill viewHeight. */
	private static void computeLastVisible() {
		int accum = -itemSpacing;
		for (int i = firstVisible; i < itemHeights.length; i++) {
			accum += itemHeights[i] + itemSpacing;
			if (accum >= viewHeight) {
				lastVisible = i - 1;
				break;
			}
		}
		if (lastVisible <= firstVisible) {
			lastVisible = (firstVisible >= itemHeights.length)
					? itemHeights.length : firstVisible + 1;
		}
	}

	private static int sumHeights(int from, int to) {
		int total = 0;
		for (int i = from; i <= to; i++) total += itemHeights[i] + itemSpacing ;
		return total - itemSpacing ;
	}

	private static void scroll(int direction, int amount) {
		int last = itemHeights.length - 1;
		switch (scrollMode) {
		case 0: // step by one item
			selected += (direction == 0) ? 1 : -1;
			if (wrapMode == 1) {
				if (selected < 0)          selected = last;
				else if (selected >= last + 1) selected = 0;
			} else if (wrapMode == 0) {
				if (selected < 0)    selected = 0;
				else if (selected >= last) selected = last;
			}
			break;
		case 1:    // Pixel scroll
		case 100:  // Pixel scroll with item-fitted limits
			scrollOffset += (direction == 0) ? -amount : amount;
			clampOffset();
			break;
		}
		updateWindow(direction);
	}

	// ── input ─────────────────────────────────────────────────────────────────

	/** Called when a UP/DOWN key is pressed; arms pendingKey and calls scroll. */
	public static void handleKey(char keyCharacter, long time) {
		pendingKey = -1;
		int direction;
		if (keyCharacter == '\u0005' || keyCharacter == Game.keyBindings[0]) {
			pendingKey = 1; direction = 1;
		} else if (keyCharacter == '\u0006' || keyCharacter == Game.keyBindings[1]) {
			pendingKey = 0; direction = 0;
		} else {
			return;
		}
		scroll(direction, 2);
	}

	public static void clearKey() {
		pendingKey = -1;
	}

	// ── cursor / item position ────────────────────────────────────────────────

	public static int getCursorY() {
		return top + (scrollMode == 0
			? viewHeight - sumHeights(firstVisible, lastVisible) >> 1
			: scrollOffset);
	}

	public static int getItemHeight(int item) {
		return itemHeights[item] + itemSpacing;
	}

	// ── paint ─────────────────────────────────────────────────────────────────

	public static void paint(Graphics g, int arrowColor) {
		if (!overflows) return;

		if (scrollMode == 0) {
			// Paged mode: arrows appear only when there are hidden items
			int cx = left + (width >> 1);
			g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);

			if (wrapMode == 1) {
				// cycling: always show both arrows
				drawArrow(g, cx, top - arrowZone + arrowPad, arrowSize, true, arrowColor);
			} else if (wrapMode == 0) {
				if (firstVisible > 0)
					drawArrow(g, cx, top - arrowZone + arrowPad, arrowSize, true, arrowColor);
				if (lastVisible >= itemHeights.length - 1)
					return;
			} else {
				return;
			}
			drawArrow(g, cx, top + viewHeight + arrowPad, arrowSize, false, arrowColor);

		} else if (scrollMode == 1 || scrollMode == 100) {
			// Scroll mode: arrows appear based on scroll offset vs valid range
			int cx = left + (width >> 1);
			g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
			if (scrollOffset < maxOffset())
				drawArrow(g, cx, top - arrowZone + arrowPad, arrowSize, true, arrowColor);
			if (scrollOffset > minOffset())
				drawArrow(g, cx, top + viewHeight + arrowPad, arrowSize, false, arrowColor);
		}
	}

	/**
	 * Draw a downward-pointing (pointUp=false) or upward-pointing (pointUp=true)
	 * isoceles triangle {@code height} pixels tall centred at {@code cx}.
	 */
	private static void drawArrow(Graphics g, int cx, int top, int height,
			boolean pointUp, int color)
	{
		g.setColor(color);
		int inset = pointUp ? 0 : height - 1;
		for (int row = 0; row < height; row++) {
			g.drawLine(cx - (inset - row), top + row, cx + (inset - row), top + row);
		}
	}

}
