import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {
	private final String resourcePath;

	private final char[][] pages;

	public final int pageCount;

	private final char[][] keys;

	private final char[][] values;

	private int currentPage = -1;

	public StringTable(String resourcePath) throws IOException {
		this.resourcePath = resourcePath;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		dis.skipBytes(2);
		pages = new char[dis.readUnsignedByte()][];
		pageCount = dis.readUnsignedByte();
		keys = new char[pageCount][];
		values = new char[pageCount][];
		for (int i = 0; i < pageCount; i++) {
			keys[i] = dis.readUTF().toCharArray();
			values[i] = dis.readUTF().toCharArray();
		}
		dis.close();
	}

	public final char[] getKey(int i) {
		while(i < 0) i += pageCount;
		return keys[i % pageCount];
	}

	private int matchKey(char[] key, int nlen) {
		int found = -1;
		for (int k = 0; k < this.pageCount; ++k) {
			if ((this.values[k].length >= nlen) && (key.length >= nlen)) {
				boolean ok = true;
		        for (int j = 0; j < nlen; ++j) {
		        	if ((this.values[k][j] != key[j]) && (key[j] != '_') && (key[j] != '-')) {
		            	ok = false;
		            	break;
		          }
		        }
				if (ok) found = k;
			}
		}
		return found;
	}

	public final int findPage(char[] key) {
		int id;
		if ((id = matchKey(key, 5)) < 0) {
			if ((id = matchKey(key, 2)) < 0) {
				id = 0;
			}
		}
		return loadPage(id);
	}
	
	public final int loadPage(int i) {
		while (i < 0) i += pageCount;
		i %= pageCount;
		if (this.currentPage != i) {
			this.currentPage = i;
			try {
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
				dis.skipBytes(dis.readUnsignedShort());
				int count = dis.readUnsignedByte();
				while (count > 0) {
					pages[dis.readUnsignedByte()] = dis.readUTF().toCharArray();
					count--;
				}
				dis.skipBytes(this.currentPage * 2);
				dis.skipBytes(dis.readUnsignedShort() + 2);
				count = dis.readUnsignedByte();
				while (count > 0) {
					pages[dis.readUnsignedByte()] = dis.readUTF().toCharArray();
					count--;
				}
				dis.close();
			} catch (IOException e) {
			}
		}
		return currentPage;
	}

	public final char[] getPageText(int i) {
		return pages[i];
	}

	public final String[] splitLines(int itr) {
		int length = pages[itr].length;
		int lineCount = 1;
		int ofs = 0;
		while (ofs < length) {
			if (pages[itr][ofs] == '\n') lineCount++;
			ofs++;
		}
		String[] result = new String[lineCount];
		ofs = 0;
		int line = 0;
		while (line < lineCount) {
			int len = 0;
			while ((ofs + len < length) && (pages[itr][ofs + len] != '\n')) {
				len++;
			}
			result[line] = new String(pages[itr], ofs, len);
			ofs = ofs + len + 1;
			line++;
		}
		return result;
	}
}
