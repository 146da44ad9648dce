import javax.microedition.lcdui.Graphics;

public final class DateTimeField extends Scene
{
	// two decimal digits for each sixteenth step
	private final int[]				unitDigits = new int[16], tensDigits = new int[16];

	// glyph indices of the digits
	private final int[]				digitGlyphs = new int[10], unitGlyphs = new int[16], tensGlyphs = new int[16];

	private final char[]				charBuffer = new char[8];
	private final int[]				hourCache = new int[3], minuteCache = new int[3];

	// [gfx: upper]
	private final Sprite2				upperLabel;
	private final Sprite2				lowerLabel;
	private final int[]				upperState = new int[8], lowerState = new int[8];

	// [gfx: separator]
	private final Sprite2				separatorLabel;
	private final int					oneGlyph, hashGlyph;
	private final int[]				separatorState = new int[2];

	// [ui: hour]
	private final Sprite2				hourLabel;
	private final int[]				hourState = new int[3];

	// [ui: minute]
	private final Sprite2				minuteLabel;
	private final int[]				minuteState = new int[2];

	// [ui: ampm]
	private final Sprite2				ampmLabel;
	private final int[]				ampmState = new int[4], ampmBase = new int[4];

	// [gfx: labels]
	private final int					separatorSlot, hourSlot, minuteSlot, ampmSlot;

	private int							blinkCounter = 0;
	private int							lowerValue = 0, upperValue = 0, hourValue = 0, minuteValue = 0;

	private final Sprite2			suffixLabel;

	private int							mode = 0;
	private int							hourIndex = 1;
	private int							pressState = 0, holdCounter = 0;

	private int							focusIndex = 0;
	private Vector2[]			spriteDot;
	private int							spriteDots = 0;
	private final int[]				xCache = new int[8], yCache = new int[8];

	public DateTimeField(final BitmapFont lab, final BitmapFont lab1, final int width, final int height)
	{
		super(width, height, 16);

		for (int i = 0; i < 16; i++)
		{
			final int s = (625 * i + 50) / 100;
			this.unitDigits[i] = s % 10;
			this.tensDigits[i] = s / 10;
		}

		for (int i = 0; i < 10; i++) this.digitGlyphs[i] = lab.glyphIndex((char)('\uFF10' + i));

		for (int i = 0; i < 16; i++)
		{
			this.unitGlyphs[i] = this.digitGlyphs[this.unitDigits[i]];
			this.tensGlyphs[i] = this.digitGlyphs[this.tensDigits[i]];
		}

		this.formatDigits(this.charBuffer, 0, '\uFF10');

		// [upper info]
		this.upperLabel = new Sprite2(lab, 8);
		this.lowerLabel = new Sprite2(lab, 8);
		this.upperLabel.setText(this.charBuffer);
		this.lowerLabel.setText(this.charBuffer);

		this.upperLabel.bindStates(this.upperState, 0, 8);
		this.lowerLabel.bindStates(this.lowerState, 0, 8);

		// [sep]
		this.separatorLabel = Sprite2.ofText(lab1, "1#");
		this.oneGlyph = lab1.glyphIndex('1');
		this.hashGlyph = lab1.glyphIndex('#');

		// [hour]
		char[] hour_format;
		this.hourLabel = new Sprite2(lab, 3);
		(hour_format = new char[3])[0] = '\uFF10';
		hour_format[1] = '\uFF0F';
		hour_format[2] = '\uFF10';
		this.hourLabel.setText(hour_format);
		this.hourLabel.bindStates(this.hourState, 0, 3);

		// [minute
		final char[] min_format = new char[2];
		min_format[0] = '\uFF4B';
		min_format[1] = '\uFF10';

		this.minuteLabel = new Sprite2(lab, 2);
		this.minuteLabel.setText(min_format);
		this.minuteLabel.bindStates(this.minuteState, 0, 2);

		// [ampm]
		this.ampmLabel = Sprite2.ofText(lab, "\uFF21 \uFF41\uFF41\uFF41");
		this.ampmLabel.bindStates(this.ampmState, 0, 4);
		this.ampmLabel.bindStates(this.ampmBase, 0, 4);

		this.suffixLabel = new Sprite2(lab1, 1);
		this.suffixLabel.setChar('k');

		this.add(new Sprite2(lab1, 1).setChar(':').setPosition(3, 11, Graphics.BASELINE | Graphics.LEFT));
		this.add(this.lowerLabel.setText(this.charBuffer).setPosition(3, 21, Graphics.BASELINE | Graphics.LEFT));
		this.add(new Sprite2(lab1, 1).setChar('<').setPosition(3, 31, Graphics.BASELINE | Graphics.LEFT));
		this.add(this.upperLabel.setText(this.charBuffer).setPosition(3, 41, Graphics.BASELINE | Graphics.LEFT));
		this.separatorSlot = this.add(this.separatorLabel.setPosition(width - 35, 35, Graphics.BASELINE | Graphics.LEFT));
		this.hourSlot = this.add(this.hourLabel.setPosition(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		this.minuteSlot = this.add(this.minuteLabel.setPosition(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		this.ampmSlot = this.add(this.ampmLabel.setPosition(width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT));
		this.add(this.suffixLabel.setPosition(3, height - 3, Graphics.BOTTOM | Graphics.LEFT));

		this.reset();
	}

	public final void reset()
	{
		this.holdCounter = 0;
		this.pressState = 0;
		this.update(0, 0, 1, 0, -1, 0,0);
		this.setLowerValue(0);
		this.blinkCounter = 0;
		this.setSeparatorVisible(false);
		this.setMode(1);
		return;
	}

	public final void setLowerValue(final int i)
	{
		if (this.lowerValue != i)
		{
			updateDigits(this.lowerState, this.minuteCache, 0, i);
			this.lowerLabel.showStates(this.lowerState, 0, 8);
			this.lowerValue = i;
		}

		return;
	}

	private void updateDigits(final int[] state, final int[] cache, final int offset, int value)
	{
		if (value < 0) value = 0;
		final int unit = value % 16;
		final int tens = value / 16;
		final int hi = value / (16 * 60);

		if (cache[0] != unit)
		{
			cache[0] = unit;
			state[7+offset] = this.unitGlyphs[unit];
			state[6+offset] = this.tensGlyphs[unit];
		}

		if (cache[1] != tens)
		{
			cache[1] = tens;
			state[4+offset] = this.digitGlyphs[tens % 10];
			state[3+offset] = this.digitGlyphs[tens / 10 % 6];
		}

		if (cache[2] != hi)
		{
			cache[2] = hi;
			state[1+offset] = this.digitGlyphs[hi % 10];
			state[0+offset] = this.digitGlyphs[hi / 10 % 6];
		}

		return;
	}

	public final void update(int time, int level, int current, int mode, int phase, int pattern, int shift) {
		if (this.pressState != current) {
			if (this.pressState > 0) {
				this.holdCounter = 32;
			}
			this.pressState = current;
		}
		if (this.holdCounter == 0) {
			updateDigits(this.upperState, this.hourCache, 0, time);
			this.upperLabel.showStates(this.upperState, 0, 8);
		} else {
			this.holdCounter -= 1;
		}
		if (this.upperValue != level) {
			int shown = this.upperValue = level;
			this.separatorState[0] = (shown + this.oneGlyph);
			if (shown < 3) {
				this.separatorState[1] = (shown + this.hashGlyph);
			} else {
				this.separatorState[1] = (3 + this.hashGlyph);
			}
			this.separatorLabel.showStates(this.separatorState, 0, 2);
		}
		switch (phase) {
		case -1:
			if (this.hourValue != current) {
				this.hourValue = current;
				if (current <= this.hourIndex) {
					this.hourState[0] = this.digitGlyphs[current];
					this.hourLabel.showStates(this.hourState, 0, 1);
				}
			}
			if (this.minuteValue != mode) {
				this.minuteValue = mode;
				if (mode < 10) {
					this.minuteState[1] = this.digitGlyphs[mode];
					this.minuteLabel.showStates(this.minuteState, 0, 2);
				}
				this.blinkCounter = 32;
				setMode(2);
			}
			if (this.blinkCounter > 0) {
				this.blinkCounter -= 1;
				if (this.mode != 2) {
					this.blinkCounter = 32;
					setMode(2);
				}
				if (this.blinkCounter < 8) {
					boolean on = (this.blinkCounter & 0x1) == 1;
					setSlotVisible(this.minuteSlot, on);
				}
			} else if (this.mode != 1) {
				setMode(1);
			}
			break;
		default:
			int slot = 4 - phase / 8;
			boolean visible = (phase & 0x1) == 0;
			switch (slot) {
			case 0:
				this.ampmState[1] = (this.ampmBase[1] + (visible ? 0 : 1));
			case 1:
				this.ampmState[2] = (this.ampmBase[2] + (visible ? 0 : 1));
			case 2:
				this.ampmState[3] = (this.ampmBase[3] + (visible ? 0 : 1));
				break;
			case 4:
				setSlotVisible(this.ampmSlot, visible);
			}
			if (phase % 8 == 0) {
				switch (slot) {
				case 0:
					this.ampmState[1] = (this.ampmBase[1] + pattern % 4 + 2);
					break;
				case 1:
					this.ampmState[2] = (this.ampmBase[2] + pattern / 4 % 4 + 2);
					break;
				case 2:
					this.ampmState[3] = (this.ampmBase[3] + pattern / 16 % 4 + 2);
				}
			}
			this.ampmLabel.showStates(this.ampmState, 0, 4);
			if (this.mode != 3) {
				setMode(3);
			}
			break;
		case 40:
			for (int i = 1; i < 4; i++) {
				this.ampmState[i] = this.ampmBase[i];
			}
			this.ampmState[0] = (this.ampmBase[0] + shift);
			break;
		}
		return;
	}

	public final void setHour(final int hour, final int suffix, final int focus)
	{
		this.hourState[2] = this.digitGlyphs[hour];
		this.hourLabel.showStates(this.hourState, 0, 3);
		this.hourIndex = hour;
		this.suffixLabel.setChar((char)('k' + suffix));
		this.focusIndex = focus;
		return;
	}

	public final void setDots(final Vector2[] dots, final int count)
	{
		this.spriteDot = dots;
		this.spriteDots = count;
		return;
	}

	public final void setSeparatorVisible(final boolean show)
	{
		this.setSlotVisible(this.separatorSlot, show);
		return;
	}

	private void setMode(final int mode)
	{
		this.setSlotVisible(this.hourSlot, mode == 1);
		this.setSlotVisible(this.minuteSlot, mode == 2);
		this.setSlotVisible(this.ampmSlot, mode == 3);

		this.mode = mode;
		return;
	}

	public final void paint(final Graphics g, final int x, final int y)
	{
		super.paint(g, x, y);

		final int left = x + (super.marginLeft + 2);
		final int top = y + (super.marginTop + (super.height - 3 - 32 - 1));
		g.setColor(0x330099);

		for (int i = 0; i < this.spriteDots; i++) g.fillRect((this.xCache[i] = left + (this.spriteDot[i].x >> 18)), (this.yCache[i] = top + (this.spriteDot[i].y >> 18)), 3, 3);

		g.setColor(0xffffff);
		for (int i = 0; i < this.spriteDots; i++) g.fillRect(++this.xCache[i], ++this.yCache[i], 1, 1);

		g.setColor(0xff0000);
		g.fillRect(this.xCache[this.focusIndex], this.yCache[this.focusIndex], 1, 1);
		return;
	}

		public final char[] formatDigits(char[] buffer, final int offset, final int base)
		{
			if (buffer == null) buffer = new char[offset + 8];
			buffer[2 + offset] = (char)(base + 10);
			buffer[5 + offset] = (char)(base + 10);
			formatTime(buffer, offset, 0, base);
			return buffer;
		}

		public final char[] formatTime(char[] buffer, final int offset, final int value, final int base)
		{
			final int unit = value % 16;
			final int tens = value / 16;
			final int hi = value / (16 * 60);
			buffer[7 + offset] = (char)(base + this.unitDigits[unit]);
			buffer[6 + offset] = (char)(base + this.tensDigits[unit]);
			buffer[4 + offset] = (char)(base + tens % 10);
			buffer[3 + offset] = (char)(base + tens / 10 % 6);
			buffer[1 + offset] = (char)(base + hi % 10);
			buffer[0 + offset] = (char)(base + hi / 10 % 6);
			return buffer;
		}
}
