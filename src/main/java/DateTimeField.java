/*
 * Builds a fixed set of text sprites in a scene and keeps their glyph indices in step with game
 * counters. It also draws a small dot map directly in paint. Times are counts of sixteenths of a
 * second, shown as minutes, seconds and two hundredths digits through per-sixteenth lookup tables
 * built in the constructor. Each label keeps an int array of glyph indices copied from its sprite
 * once; update and setLowerValue patch only changed slots and push the array back with setGlyphs.
 * The three bottom-right sprites share one anchor, and setMode shows one of them: lap (1), pickups
 * (2) or the event row (3). The hold and blink counters count calls to update, so their lengths
 * are in calls.
 */
import javax.microedition.lcdui.Graphics;

public final class DateTimeField extends Scene
{
	// two decimal digits for each sixteenth step
	private final int[]				unitDigits = new int[16], tensDigits = new int[16];

	// glyph indices of the digits
	private final int[]				digitGlyphs = new int[10], unitGlyphs = new int[16], tensGlyphs = new int[16];

	/**
	 * Scratch text for both time labels, filled once by formatDigits in the constructor with a
	 * zero time and its separators.
	 */
	private final char[]				charBuffer = new char[8];
	/**
	 * Last fraction, seconds and minutes written into upperState and lowerState. Both start at
	 * zero, which matches the zero text the labels were built from, so updateDigits skips parts
	 * that have not changed.
	 */
	private final int[]				upperCache = new int[3], lowerCache = new int[3];

	// [gfx: upper]
	private final Sprite2				upperLabel;
	private final Sprite2				lowerLabel;
	/**
	 * Glyph-index copies of the two time sprites; slots 2 and 5 hold the separators and
	 * updateDigits never rewrites them.
	 */
	private final int[]				upperState = new int[8], lowerState = new int[8];

	// [gfx: place]
	private final Sprite2				placeLabel;
	/**
	 * Glyph indices of '1' and '#' in the common font; place glyphs are found by adding an offset
	 * to these, so the glyphs that follow them in the font's order are the ones drawn.
	 */
	private final int					oneGlyph, hashGlyph;
	private final int[]				placeState = new int[2];

	// [ui: lap]
	private final Sprite2				lapLabel;
	private final int[]				lapState = new int[3];

	// [ui: pickup]
	private final Sprite2				pickupLabel;
	private final int[]				pickupState = new int[2];

	// [ui: event]
	private final Sprite2				eventLabel;
	/**
	 * eventBase keeps the glyph indices as built; eventState is rebuilt from it as base plus 0 or
	 * 1 for flicker, or plus 2..5 for a pattern digit.
	 */
	private final int[]				eventState = new int[4], eventBase = new int[4];

	// [gfx: labels]
	private final int					placeSlot, lapSlot, pickupSlot, eventSlot;

	/**
	 * Calls left in the pickup highlight; during the last 8 of them the pickup label blinks.
	 */
	private int							blinkCounter = 0;
	/**
	 * Last values shown, so unchanged values skip their glyph updates.
	 */
	private int							lowerValue = 0, placeValue = 0, lapValue = 0, pickupValue = 0;

	private final Sprite2			levelLabel;

	/**
	 * Which bottom-right label is visible: 1 lap, 2 pickups, 3 event row.
	 */
	private int							mode = 0;
	private int							lapCount = 1;
	/**
	 * lastLap is the lap seen by the previous update; holdCounter counts the calls left during
	 * which the upper time stays frozen after a lap change.
	 */
	private int							lastLap = 0, holdCounter = 0;

	/**
	 * Index of the dot whose centre paint turns red; it must be below dotCount, or paint reads a
	 * cached position from an earlier frame.
	 */
	private int							focusIndex = 0;
	private Vector2[]			dots;
	private int							dotCount = 0;
	/**
	 * Dot positions kept between paint's passes; they hold 8 entries, so dotCount must not exceed
	 * 8.
	 */
	private final int[]				xCache = new int[8], yCache = new int[8];

	public DateTimeField(final BitmapFont fontMedium, final BitmapFont fontCommon, final int width, final int height)
	{
		super(width, height, 16);

		for (int i = 0; i < 16; i++)
		{
			// Rounds i/16 of a second to hundredths: i=1 gives (625+50)/100=6, i=8 gives 50, i=15
			// gives 94.
			final int s = (625 * i + 50) / 100;
			this.unitDigits[i] = s % 10;
			this.tensDigits[i] = s / 10;
		}

		// Glyphs of the full-width digits U+FF10..U+FF19 in the medium font.
		for (int i = 0; i < 10; i++) this.digitGlyphs[i] = fontMedium.glyphIndex((char)('\uFF10' + i));

		for (int i = 0; i < 16; i++)
		{
			// Precomputed so updateDigits can map a sixteenth straight to its two glyphs.
			this.unitGlyphs[i] = this.digitGlyphs[this.unitDigits[i]];
			this.tensGlyphs[i] = this.digitGlyphs[this.tensDigits[i]];
		}

		this.formatDigits(this.charBuffer, 0, '\uFF10');

		// [upper info]
		this.upperLabel = new Sprite2(fontMedium, 8);
		this.lowerLabel = new Sprite2(fontMedium, 8);
		this.upperLabel.setText(this.charBuffer);
		this.lowerLabel.setText(this.charBuffer);

		// Captures each layout once; later updates only overwrite digit slots in these copies.
		this.upperLabel.copyGlyphs(this.upperState, 0, 8);
		this.lowerLabel.copyGlyphs(this.lowerState, 0, 8);

		// [place]
		this.placeLabel = Sprite2.ofText(fontCommon, "1#");
		this.oneGlyph = fontCommon.glyphIndex('1');
		this.hashGlyph = fontCommon.glyphIndex('#');

		// [lap]
		char[] lapFormat;
		this.lapLabel = new Sprite2(fontMedium, 3);
		(lapFormat = new char[3])[0] = '\uFF10';
		lapFormat[1] = '\uFF0F';
		lapFormat[2] = '\uFF10';
		this.lapLabel.setText(lapFormat);
		this.lapLabel.copyGlyphs(this.lapState, 0, 3);

		// [pickup]
		final char[] pickupFormat = new char[2];
		// Slot 0 stays fixed; update only replaces slot 1 with the pickup digit.
		pickupFormat[0] = '\uFF4B';
		pickupFormat[1] = '\uFF10';

		this.pickupLabel = new Sprite2(fontMedium, 2);
		this.pickupLabel.setText(pickupFormat);
		this.pickupLabel.copyGlyphs(this.pickupState, 0, 2);

		// [event]
		this.eventLabel = Sprite2.ofText(fontMedium, "\uFF21 \uFF41\uFF41\uFF41");
		this.eventLabel.copyGlyphs(this.eventState, 0, 4);
		// Two copies: eventState is changed per phase, eventBase stays as built.
		this.eventLabel.copyGlyphs(this.eventBase, 0, 4);

		this.levelLabel = new Sprite2(fontCommon, 1);
		this.levelLabel.setChar('k');

		// The value returned by add is kept only for the four labels whose visibility changes
		// later through setSlotVisible.
		this.add(new Sprite2(fontCommon, 1).setChar(':').setPosition(3, 11, Graphics.BASELINE | Graphics.LEFT));
		this.add(this.lowerLabel.setText(this.charBuffer).setPosition(3, 21, Graphics.BASELINE | Graphics.LEFT));
		this.add(new Sprite2(fontCommon, 1).setChar('<').setPosition(3, 31, Graphics.BASELINE | Graphics.LEFT));
		this.add(this.upperLabel.setText(this.charBuffer).setPosition(3, 41, Graphics.BASELINE | Graphics.LEFT));
		this.placeSlot = this.add(this.placeLabel.setPosition(width - 35, 35, Graphics.BASELINE | Graphics.LEFT));
		// Lap, pickup and event sprites share the bottom-right anchor, so only one may be visible
		// at a time.
		this.lapSlot = this.add(this.lapLabel.setPosition(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		this.pickupSlot = this.add(this.pickupLabel.setPosition(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		this.eventSlot = this.add(this.eventLabel.setPosition(width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT));
		this.add(this.levelLabel.setPosition(3, height - 3, Graphics.BOTTOM | Graphics.LEFT));

		this.reset();
	}

	public final void reset()
	{
		this.holdCounter = 0;
		this.lastLap = 0;
		// Runs a full update with lap 1 and phase -1, so the upper time, place and lap glyphs show
		// their start values. lastLap is 0 here, so no hold starts.
		this.update(0, 0, 1, 0, -1, 0,0);
		this.setLowerValue(0);
		// Cleared after update, because a pickup count change inside that call would have started
		// a 32-call highlight.
		this.blinkCounter = 0;
		this.setPlaceVisible(false);
		this.setMode(1);
	}

	public final void setLowerValue(final int i)
	{
		// lowerValue starts at 0, matching the zero text already shown, so a first call with 0
		// changes nothing.
		if (this.lowerValue != i)
		{
			updateDigits(this.lowerState, this.lowerCache, 0, i);
			this.lowerLabel.setGlyphs(this.lowerState, 0, 8);
			this.lowerValue = i;
		}

	}

	/**
	 * Writes the minutes, seconds and hundredths glyphs for a count of sixteenths into
	 * state[offset..offset+7], leaving separator slots 2 and 5 alone. Example: value 1000 gives
	 * fraction 8 (50), seconds 62 (62%10=2, 62/10%6=0) and minutes 1, so the label reads 01:02.50.
	 * Negative values are clamped to 0, and each part is rewritten only when it differs from the
	 * cache.
	 */
	private void updateDigits(final int[] state, final int[] cache, final int offset, int value)
	{
		if (value < 0) value = 0;
		final int fraction = value % 16;
		final int seconds = value / 16;
		final int minutes = value / (16 * 60);

		if (cache[0] != fraction)
		{
			cache[0] = fraction;
			state[7+offset] = this.unitGlyphs[fraction];
			state[6+offset] = this.tensGlyphs[fraction];
		}

		if (cache[1] != seconds)
		{
			cache[1] = seconds;
			state[4+offset] = this.digitGlyphs[seconds % 10];
			state[3+offset] = this.digitGlyphs[seconds / 10 % 6];
		}

		if (cache[2] != minutes)
		{
			cache[2] = minutes;
			state[1+offset] = this.digitGlyphs[minutes % 10];
			state[0+offset] = this.digitGlyphs[minutes / 10 % 6];
		}

	}

	/**
	 * Refreshes all labels for one call. Phase -1 handles the lap and pickup digits and the pickup
	 * highlight. Phase 40 resets the event glyphs. Any other phase drives the event row's flicker
	 * and pattern digits.
	 */
	public final void update(int time, int place, int lap, int pickups, int phase, int pattern, int carGroup) {
		if (this.lastLap != lap) {
			// A change away from lap 0 starts no hold. A later change freezes the upper time for
			// 32 calls, this one included, since the else branch below already decrements it to
			// 31.
			if (this.lastLap > 0) {
				this.holdCounter = 32;
			}
			this.lastLap = lap;
		}
		if (this.holdCounter == 0) {
			updateDigits(this.upperState, this.upperCache, 0, time);
			this.upperLabel.setGlyphs(this.upperState, 0, 8);
		} else {
			this.holdCounter -= 1;
		}
		if (this.placeValue != place) {
			// Place n uses the glyph n after '1' and the glyph min(n,3) after '#'; place 5 gives
			// oneGlyph+5 and hashGlyph+3.
			int shown = this.placeValue = place;
			this.placeState[0] = (shown + this.oneGlyph);
			if (shown < 3) {
				this.placeState[1] = (shown + this.hashGlyph);
			} else {
				this.placeState[1] = (3 + this.hashGlyph);
			}
			this.placeLabel.setGlyphs(this.placeState, 0, 2);
		}
		switch (phase) {
		case -1:
			if (this.lapValue != lap) {
				this.lapValue = lap;
				// Laps above the total keep the old glyph; lap indexes digitGlyphs, so it must
				// stay within 0..9.
				if (lap <= this.lapCount) {
					this.lapState[0] = this.digitGlyphs[lap];
					this.lapLabel.setGlyphs(this.lapState, 0, 1);
				}
			}
			if (this.pickupValue != pickups) {
				this.pickupValue = pickups;
				// Counts of 10 or more keep the old digit but still start the highlight.
				if (pickups < 10) {
					this.pickupState[1] = this.digitGlyphs[pickups];
					this.pickupLabel.setGlyphs(this.pickupState, 0, 2);
				}
				this.blinkCounter = 32;
				setMode(2);
			}
			if (this.blinkCounter > 0) {
				this.blinkCounter -= 1;
				// If another mode was set while the highlight runs, pickups are shown again and
				// the count restarts at 32.
				if (this.mode != 2) {
					this.blinkCounter = 32;
					setMode(2);
				}
				// During the last 8 calls, odd counts show the pickup label and even counts hide
				// it. The label ends hidden at 0, and the next call's setMode(1) brings back the
				// lap label.
				if (this.blinkCounter < 8) {
					boolean on = (this.blinkCounter & 0x1) == 1;
					setSlotVisible(this.pickupSlot, on);
				}
			} else if (this.mode != 1) {
				setMode(1);
			}
			break;
		default:
			// Each run of 8 phases picks a slot: 0..7 gives 4, 8..15 gives 3, 16..23 gives 2,
			// 24..31 gives 1, 32..39 gives 0. Phase 40 has its own case, and higher phases match
			// no slot.
			int slot = 4 - phase / 8;
			boolean visible = (phase & 0x1) == 0;
			// Cases fall through: slot 0 flickers glyphs 1..3, slot 1 glyphs 2..3, and slot 2
			// glyph 3, with even phases giving base and odd phases base+1. Slot 4 blinks the whole
			// label, and slot 3 changes nothing.
			switch (slot) {
			case 0:
				this.eventState[1] = (this.eventBase[1] + (visible ? 0 : 1));
			case 1:
				this.eventState[2] = (this.eventBase[2] + (visible ? 0 : 1));
			case 2:
				this.eventState[3] = (this.eventBase[3] + (visible ? 0 : 1));
				break;
			case 4:
				setSlotVisible(this.eventSlot, visible);
			}
			// On the first phase of a slot's range, its glyph becomes base+2 plus one base-4 digit
			// of pattern, replacing the flicker just written; pattern 27 gives 3 for slot 0, 2 for
			// slot 1 and 1 for slot 2.
			if (phase % 8 == 0) {
				switch (slot) {
				case 0:
					this.eventState[1] = (this.eventBase[1] + pattern % 4 + 2);
					break;
				case 1:
					this.eventState[2] = (this.eventBase[2] + pattern / 4 % 4 + 2);
					break;
				case 2:
					this.eventState[3] = (this.eventBase[3] + pattern / 16 % 4 + 2);
				}
			}
			this.eventLabel.setGlyphs(this.eventState, 0, 4);
			if (this.mode != 3) {
				setMode(3);
			}
			break;
		// Matched exactly, although it is written after default. It clears glyphs 1..3 to base and
		// sets glyph 0 to base+carGroup, but does not push them to the sprite; the next event
		// phase calls setGlyphs.
		case 40:
			for (int i = 1; i < 4; i++) {
				this.eventState[i] = this.eventBase[i];
			}
			this.eventState[0] = (this.eventBase[0] + carGroup);
			break;
		}
	}

	/**
	 * laps is drawn as one digit, so it must be 0..9; it also caps which lap numbers update will
	 * show.
	 */
	public final void setRace(final int laps, final int level, final int focus)
	{
		this.lapState[2] = this.digitGlyphs[laps];
		this.lapLabel.setGlyphs(this.lapState, 0, 3);
		this.lapCount = laps;
		this.levelLabel.setChar((char)('k' + level));
		this.focusIndex = focus;
	}

	public final void setDots(final Vector2[] dots, final int count)
	{
		// Keeps the caller's array; paint reads its first count entries every frame, so count must
		// not exceed dots.length or 8.
		this.dots = dots;
		this.dotCount = count;
	}

	public final void setPlaceVisible(final boolean show)
	{
		this.setSlotVisible(this.placeSlot, show);
	}

	private void setMode(final int mode)
	{
		this.setSlotVisible(this.lapSlot, mode == 1);
		this.setSlotVisible(this.pickupSlot, mode == 2);
		this.setSlotVisible(this.eventSlot, mode == 3);

		this.mode = mode;
	}

	/**
	 * Draws the scene, then each dot as a 3x3 square in an area whose top sits height-36 below the
	 * top margin, then a white centre pixel on each dot and a red one on the focus dot.
	 * Coordinates are shifted right by 18 bits, so an x of 5<<18 lands 5 pixels right of the
	 * area's left edge.
	 */
	public final void paint(final Graphics g, final int x, final int y)
	{
		super.paint(g, x, y);

		final int left = x + (super.marginLeft + 2);
		final int top = y + (super.marginTop + (super.height - 3 - 32 - 1));
		g.setColor(0x330099);

		for (int i = 0; i < this.dotCount; i++) g.fillRect((this.xCache[i] = left + (this.dots[i].x >> 18)), (this.yCache[i] = top + (this.dots[i].y >> 18)), 3, 3);

		g.setColor(0xffffff);
		// Pre-increment moves each cached corner onto its square's centre, which the red pass then
		// reuses.
		for (int i = 0; i < this.dotCount; i++) g.fillRect(++this.xCache[i], ++this.yCache[i], 1, 1);

		g.setColor(0xff0000);
		g.fillRect(this.xCache[this.focusIndex], this.yCache[this.focusIndex], 1, 1);
	}

		/**
		 * Builds an 8-character time text in place: base is the zero character, base+10 fills the
		 * two separator slots, and formatTime writes zero digits. A null buffer is replaced by a
		 * new one of offset+8 characters.
		 */
		public final char[] formatDigits(char[] buffer, final int offset, final int base)
		{
			if (buffer == null) buffer = new char[offset + 8];
			buffer[2 + offset] = (char)(base + 10);
			buffer[5 + offset] = (char)(base + 10);
			formatTime(buffer, offset, 0, base);
			return buffer;
		}

		/**
		 * Same split as updateDigits, but writes characters base+digit instead of glyphs. value
		 * must not be negative, since value%16 indexes unitDigits.
		 */
		public final char[] formatTime(char[] buffer, final int offset, final int value, final int base)
		{
			final int fraction = value % 16;
			final int seconds = value / 16;
			final int minutes = value / (16 * 60);
			buffer[7 + offset] = (char)(base + this.unitDigits[fraction]);
			buffer[6 + offset] = (char)(base + this.tensDigits[fraction]);
			buffer[4 + offset] = (char)(base + seconds % 10);
			buffer[3 + offset] = (char)(base + seconds / 10 % 6);
			buffer[1 + offset] = (char)(base + minutes % 10);
			buffer[0 + offset] = (char)(base + minutes / 10 % 6);
			return buffer;
		}
}
