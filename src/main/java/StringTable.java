/*
 * Loads localized strings from one resource: the constructor reads the slot count and each
 * language's name and code. loadLanguage reopens the resource and fills the slots with a shared
 * block, then the chosen language's block, whose entries overwrite shared ones at the same index.
 * findLanguage picks a language from a locale; getString and splitLines read the loaded slots.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {
	private final String resourcePath;

	private final char[][] strings;

	public final int languageCount;

	private final char[][] languageNames;

	private final char[][] languageCodes;

	private int currentLanguage = -1;

	public StringTable(String resourcePath) throws IOException {
		this.resourcePath = resourcePath;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		// These two bytes are the skip length that loadLanguage reads to reach the string blocks.
		dis.skipBytes(2);
		strings = new char[dis.readUnsignedByte()][];
		languageCount = dis.readUnsignedByte();
		languageNames = new char[languageCount][];
		languageCodes = new char[languageCount][];
		for (int i = 0; i < languageCount; i++) {
			languageNames[i] = dis.readUTF().toCharArray();
			languageCodes[i] = dis.readUTF().toCharArray();
		}
		dis.close();
	}

	public final char[] getLanguageName(int language) {
		while(language < 0) language += languageCount;
		return languageNames[language % languageCount];
	}

	/**
	 * Returns the last language whose code matches locale in the first length chars; '_' or '-' in
	 * locale matches any char, so "en_US" matches code "en-US".
	 */
	private int matchLocale(char[] locale, int length) {
		int found = -1;
		for (int k = 0; k < this.languageCount; ++k) {
			if ((this.languageCodes[k].length >= length) && (locale.length >= length)) {
				boolean ok = true;
		        for (int j = 0; j < length; ++j) {
		        	if ((this.languageCodes[k][j] != locale[j]) && (locale[j] != '_') && (locale[j] != '-')) {
		            	ok = false;
		            	break;
		          }
		        }
				if (ok) found = k;
			}
		}
		return found;
	}

	public final int findLanguage(char[] locale) {
		int language;
		// Tries five chars, then two, else language 0: locale "de-AT" fails against "de-DE" at
		// five chars but matches at two.
		if ((language = matchLocale(locale, 5)) < 0) {
			if ((language = matchLocale(locale, 2)) < 0) {
				language = 0;
			}
		}
		return loadLanguage(language);
	}
	
	public final int loadLanguage(int language) {
		while (language < 0) language += languageCount;
		language %= languageCount;
		if (this.currentLanguage != language) {
			this.currentLanguage = language;
			try {
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
				dis.skipBytes(dis.readUnsignedShort());
				int count = dis.readUnsignedByte();
				while (count > 0) {
					// Shared block: a count, then index and UTF string pairs.
					strings[dis.readUnsignedByte()] = dis.readUTF().toCharArray();
					count--;
				}
				// Moves to this language's two-byte entry in an offset table; its value plus two
				// more bytes are skipped to reach its block.
				dis.skipBytes(this.currentLanguage * 2);
				dis.skipBytes(dis.readUnsignedShort() + 2);
				count = dis.readUnsignedByte();
				while (count > 0) {
					strings[dis.readUnsignedByte()] = dis.readUTF().toCharArray();
					count--;
				}
				dis.close();
			} catch (IOException e) {
			}
		}
		return currentLanguage;
	}

	public final char[] getString(int index) {
		return strings[index];
	}

	/**
	 * Splits at '\n' into newline count + 1 lines, so a trailing newline yields a final empty
	 * string.
	 */
	public final String[] splitLines(int index) {
		int length = strings[index].length;
		int lineCount = 1;
		int ofs = 0;
		while (ofs < length) {
			if (strings[index][ofs] == '\n') lineCount++;
			ofs++;
		}
		String[] result = new String[lineCount];
		ofs = 0;
		int line = 0;
		while (line < lineCount) {
			int len = 0;
			while ((ofs + len < length) && (strings[index][ofs + len] != '\n')) {
				len++;
			}
			result[line] = new String(strings[index], ofs, len);
			ofs = ofs + len + 1;
			line++;
		}
		return result;
	}
}
