/**
 * Persisted score record, ordered by its accumulated score.
 */
public final class ScoreEntry implements Rankable
{
	/**
	 * Fixed at construction, and not written by write.
	 */
	public final int type;

	/**
	 * MISSING (-1) until assign or read sets it.
	 */
	public int value		= ScoreEntry.MISSING;
	public boolean enabled	= false;
	public int index		= 0;
	/**
	 * Running total built by addScore; assign clears it, and write and read leave it out.
	 */
	public int score		= 0;

	public ScoreEntry(final int type)
	{
		this.type = type;
	}

	/**
	 * Sets the three persisted fields and restarts score at 0.
	 */
	public final void assign(final int value,final boolean enabled, final int index)
	{
		this.score = 0;
		this.value = value;
		this.enabled = enabled;
		this.index = index;
	}

	/**
	 * 引数で指定した点数をこのエントリの合計点へ加算する。
	 *
	 * @param score 加算する点数
	 */
	public final void addScore(final int score) { this.score += score; }

	/**
	 * エントリの永続化フィールドを指定したバッファへ書き込む。
	 *
	 * @param data 書き込み先バッファ
	 * @param index 書き込み開始位置
	 * @return 次の書き込み位置
	 */
	public synchronized final int write(final byte[] data,int index)
	{
		// Three bytes per entry: value, then the enabled flag through ByteCodec, then index. Each
		// int is cut to its low byte.
		data[index++] = (byte)this.value;

		ByteCodec.writeBoolean(data, index++, this.enabled);
		data[index++] = (byte)this.index;

		return index;
	}

	public synchronized final int read(final byte[] data, int index)
	{
		// Bytes are sign-extended, so MISSING (-1) reads back as -1, but 200 would read as -56.
		// score is left as it was.
		this.value = data[index++];

		this.enabled = ByteCodec.readBoolean(data, index++);
		this.index = data[index++];

		return index;
	}

	/**
	 * Positive when the other entry scores higher: this 10 and other 25 give 15.
	 */
	public final int rank(final Object other) { return ((ScoreEntry)other).score - score; }

	/**
	 * Fills table[start..] with values from randomFixed(range), drawing again until each value
	 * differs from every earlier entry, including those below start. An unknown field returns at
	 * once. The loop ends only once enough distinct values have been drawn.
	 */
	private static void assignUnique(final ScoreEntry[] table, final int field, final int start, final int range)
	{
		int index = start;
		while (index < table.length)
		{
			int candidate = FixedMath.randomFixed(range);
			boolean unique = true;
			for (int i = 0; i < index; i++)
			{
				final int current;
				switch (field) { case TYPE_VALUE: current = table[i].value; break; case TYPE_INDEX: current = table[i].index; break; default: return; }
				if (current == candidate) { unique = false; break; }
			}
			if (unique)
			{
				switch (field) { case TYPE_VALUE: table[index].value = candidate; break; case TYPE_INDEX: table[index].index = candidate; break; default: break; }
				index++;
			}
		}

	}

	/**
	 * Clears entries from start onward without drawing new values.
	 */
	public static void resetFrom(final ScoreEntry[] table, final int start)
	{
		for (int i = start; i < table.length; i++)
		{
			table[i].assign(ScoreEntry.MISSING, false, ScoreEntry.MISSING);
		}
	}

	/**
	 * 配列エントリを初期状態に戻し、内部値とインデックスを一意化する。
	 *
	 * @param table 再初期化対象のスコアテーブル
	 * @param start 再初期化を開始するインデックス
	 * @param valueRange 内部値へ割り当てる乱数範囲
	 * @param indexRange インデックスへ割り当てる乱数範囲
	 */
	public static void resetAndAssign(final ScoreEntry[] table, final int start, final int valueRange,
			final int indexRange)
	{
		for (int i = start; i < table.length; ++i)
		{
			table[i].assign(ScoreEntry.MISSING, false, ScoreEntry.MISSING);
		}

		// Values are drawn before indices; both passes compare against entries below start as they
		// stand.
		assignUnique(table, ScoreEntry.TYPE_VALUE, start, valueRange);
		assignUnique(table, ScoreEntry.TYPE_INDEX, start, indexRange);

	}

	public static final int	TYPE_VALUE	= 0;
	public static final int	TYPE_INDEX	= 1;

	public static final int	MISSING		= -1;
}
