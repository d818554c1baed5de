/*
 * Loads each locale's text as one shared byte blob with an offset table, where each text id owns a
 * slice of bytes that are glyph codes into a bitmap font's alphabet, and measures, wraps and
 * paints those slices. init reads the font, the locale list and the default locale choice, and
 * loadLocale must then run before any static id-based call, because readTextData fills offsets,
 * indexTable and fontIndexes. Static ids are laid out lazily: a plain single-line id caches its
 * width in indexTable, while wrapped or linked ids get a node from the entries pool, stored as a
 * negative index. Instances also act as editable byte buffers filled from strings, numbers,
 * characters or streams. Painting shares one static draw limit set by setDrawLimit.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

final class LocalizedText {

	/**
	 * Fonts by font index; init fills only index 0.
	 */
	private static FontData[] fonts;

	/**
	 * Characters in glyph order per font; a character's position in this string is its byte code.
	 */
	private static String[] alphabets;

	/**
	 * Per-font metric bytes as the code uses them: [0] spacing after each nonzero glyph, [1] width
	 * of code 0, [2] line height, [3] y offset added when drawing.
	 */
	private static byte[][] fontMetrics;

	/**
	 * Pixel width of every glyph code per font, built in init from the font frames.
	 */
	private static byte[][] charWidths;

	static int[] lineHeights;

	/**
	 * Number of locales in the /txt index, or 1 when there is no index stream.
	 */
	static int localeCount;

	/**
	 * Resource id per locale, passed to Resources.openStream when the locale is loaded.
	 */
	private static int[] localeIds;

	/**
	 * Lowercased five-character locale names; null when there is no locale index.
	 */
	private static String[] localeNames;

	static LocalizedText[] tables;

	/**
	 * Stays -1 until a locale finishes loading, and is reset to -1 while one loads.
	 */
	static int currentLocale = -1;

	/**
	 * Resource id of the text used when there is no locale list, found in init.
	 */
	private static int defaultTextId;

	/**
	 * Current locale's text blob; kept across loads unless the next locale needs more bytes.
	 */
	private static Object textData;

	private static int dataSize;

	/**
	 * Has one entry more than the id count: an id's text is offsets[id] to offsets[id + 1], and
	 * the last entry holds dataSize.
	 */
	private static short[] offsets;

	// per text id: 0 = not measured yet, > 0 = measured width, < 0 = -(index into entries + 1)
	private static short[] indexTable;

	/**
	 * Font index per id, written by layoutEntry.
	 */
	private static byte[] fontIndexes;

	/**
	 * Node pool for linked ids; starts with 154 slots and grows by one slot when full.
	 */
	private static LocalizedText[] entries;

	/**
	 * Byte buffer of this text: the shared blob for id nodes, or an own array for built text.
	 */
	private Object data;

	private short start;

	private short end;

	private byte fontIndex;

	/**
	 * Zero means not wrapped yet; getMeasuredWidth, getTotalHeight and paintSegments wrap on
	 * demand.
	 */
	private short segmentCount;

	/**
	 * Widest line in pixels after wrapping.
	 */
	private short width;

	// each line: end offset in the upper 16 bits, measured width in the lower 16 bits
	private int[] segments;

	/**
	 * Objects painted in place of each 253 byte, picked by the byte that follows it.
	 */
	private Object[] embeds;

	/**
	 * Length written by the last setter; shared scratch value, not per instance.
	 */
	private static int tempLength;

	/**
	 * Bytes consumed under the draw limit since setDrawLimit; counts bytes, not pixels.
	 */
	private static int drawnWidth;

	/**
	 * Draw limit in bytes; a negative value turns limiting off.
	 */
	private static int maxWidth;

	LocalizedText() {

		data = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		segmentCount = 0;
		width = 0;
		segments = null;
		embeds = null;
	}

	/**
	 * Views id i's slice of the shared blob without copying, using only the low 16 bits as the
	 * index; width is computed on the first wrap.
	 */
	LocalizedText(int i) {
		data = textData;
		start = offsets[i & '\uffff'];
		end = offsets[(i & '\uffff') + 1];
		fontIndex = fontIndexes[i & '\uffff'];
		segmentCount = 0;
		segments = null;
		embeds = null;
	}

	/**
	 * Encodes s through font 0's alphabet, since fontIndex is still 0.
	 */
	LocalizedText(String s) {
		data = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		segmentCount = 0;
		width = 0;
		segments = null;
		embeds = null;
		setString(s, 0, false);
	}

	/**
	 * Reads one length-prefixed byte block, the format write produces.
	 */
	private LocalizedText(InputStream inputstream) throws IOException {
		data = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		segmentCount = 0;
		width = 0;
		segments = null;
		embeds = null;
		read(inputstream);
	}

	/**
	 * If the id is not linked yet, it takes the first free slot; with none free, entries grows by
	 * one and the new last slot (the old length) is used. The slot is stored as -(slot + 1), so
	 * slot 0 is -1 and slot 5 is -6, which keeps every linked value negative and apart from
	 * widths.
	 */
	static LocalizedText getNode(int i) {
		int j = -1;
		if(indexTable[i & '\uffff'] >= 0)
		{
			for(int k = 0; k < entries.length; k++)
				if(entries[k] == null)
				{
					j = k;
					break;
				}

		} else
		{
			j = -(indexTable[i & '\uffff'] + 1);
		}
		if(j == -1)
		{
			LocalizedText alocalizedtext[] = new LocalizedText[(j = entries.length) + 1];
			System.arraycopy(entries, 0, alocalizedtext, 0, j);
			entries = alocalizedtext;
		}
		indexTable[i & '\uffff'] = (short)-(j + 1);
		if(entries[j] == null)
			entries[j] = new LocalizedText(i);
		return entries[j];
	}

	static boolean isLinked(int i) {
		return indexTable[i & '\uffff'] < 0;
	}

	/**
	 * Skips the read when locale i is current. Otherwise it empties the node pool and the per-id
	 * caches first, so no id keeps a node or width from the earlier locale; j is handed on to
	 * Resources.readFully.
	 */
	static void loadLocale(int i, int j)
		throws IOException
	{
		if(currentLocale == i)
			Trace.log(new StringBuffer().append("loadText: Locale ").append(localeNames == null ? "en-us" : localeNames[i]).append(" already loaded").toString());
		else
		{
			Trace.log(new StringBuffer().append("loadText: ").append(localeNames == null ? "en-us" : localeNames[i]).toString());
			// Holding -1 during the read makes isLocaleLoaded false if reading throws.
			currentLocale = -1;
			if(entries == null)
				entries = new LocalizedText[154];
			for(int k = 0; k < entries.length; k++)
				entries[k] = null;

			if(indexTable != null)
			{
				for(int l = 0; l < indexTable.length; l++)
				{
					indexTable[l] = 0;
					fontIndexes[l] = 0;
				}

			}
			DisplayHelper.collectGarbage();
			InputStream inputstream;
			readTextData(inputstream = Resources.openStream("/txt", localeIds == null ? defaultTextId : localeIds[i], false), j);
			inputstream.close();
			currentLocale = i;
		}
	}

	static int getCurrentLocale() {
		return currentLocale;
	}

	static boolean isLocaleLoaded() {
		return currentLocale >= 0;
	}

	/**
	 * Stream layout: id count, data size, one offset per id, then the data bytes. The per-id
	 * arrays are sized only on the first call, so later locales must not have more ids than the
	 * first one.
	 */
	private static void readTextData(InputStream inputstream, int i)
		throws IOException
	{
		int j = dataSize;
		int k = Resources.readInt(inputstream);
		dataSize = Resources.readInt(inputstream);
		// j is the previous size (0 at first), so the old blob is dropped only when too small,
		// letting collectGarbage reclaim it before the new allocation.
		if(textData != null && j < dataSize)
			textData = null;
		DisplayHelper.collectGarbage();
		if(offsets == null)
		{
			offsets = new short[k + 1];
			indexTable = new short[k];
			fontIndexes = new byte[k];
		}
		for(int l = 0; l < k; l++)
		{
			fontIndexes[l] = 0;
			indexTable[l] = 0;
		}

		if(textData == null)
			textData = new byte[dataSize];
		// Sentinel end offset for the last id.
		offsets[k] = (short)dataSize;
		for(int i1 = 0; i1 < k; i1++)
			offsets[i1] = (short)Resources.readInt(inputstream);

		byte abyte0[] = (byte[])textData;
		Resources.readFully(inputstream, abyte0, 0, dataSize, i);
	}

	public final String toString() {
		return super.toString();
	}

	/**
	 * i is a progress budget: half goes to loading the font, and the rest is spread over the
	 * locale entries. Any Throwable, checked ones included, is rethrown unchanged.
	 */
	static void init(int i) {
		try
		{
			fonts = new FontData[1];
			alphabets = new String[1];
			fontMetrics = new byte[1][];
			charWidths = new byte[1][];
			lineHeights = new int[1];
			int j = i >> 1;
			int l;
			i -= j;
			fonts[0] = (Resources.openArchive("/font", null, false, j)).readFont(0);
			alphabets[0] = (String)fonts[0].getProperty(2);
			fontMetrics[0] = (byte[])fonts[0].getProperty(3);
			charWidths[0] = new byte[alphabets[0].length()];
			// If metric [1] is zero, code 0 takes half of the font's dimensions[2].
			charWidths[0][0] = fontMetrics[0][1] == 0 ? (byte)(fonts[0].dimensions[2] >> 1) : fontMetrics[0][1];
			for(l = 1; l < charWidths[0].length; l++)
				charWidths[0][l] = (byte)fonts[0].getFrame(l)[2];

			lineHeights[0] = fontMetrics[0][2];
			InputStream inputstream;
			if((inputstream = Resources.openStream("/txt", 0, false)) != null)
			{
				String s;
				// A value of exactly "menu" means no preference; "menu" followed by at least three
				// more characters drops "menu" and one separator, so "menu-de" gives "de"; shorter
				// "menu" values give none; any other value is used as is.
				if((s = DisplayHelper.midlet.getAppProperty("default-lang")) != null)
					if(!s.equals("menu"))
					{
						if(s.startsWith("menu"))
						{
							System.getProperty("microedition.locale");
							if(s.length() >= "menu".length() + 3)
								s = s.substring("menu".length() + 1);
							else
								s = null;
						}
					} else
					{
						s = null;
					}
				// Per locale the index holds a resource id, five UTF-16 characters of name, and a
				// length-prefixed table.
				localeIds = new int[localeCount = Resources.readCount(inputstream)];
				localeNames = new String[localeCount];
				tables = new LocalizedText[localeCount];
				int k = -1;
				int j1 = -1;
				for(int k1 = 0; k1 < localeCount; k1++)
				{
					localeIds[k1] = Resources.readInt(inputstream);
					String astring[] = localeNames;
					int l1 = k1;
					InputStream inputstream1 = inputstream;
					StringBuffer stringbuffer;
					// locale name: five little-endian UTF-16 chars
					for(stringbuffer = new StringBuffer(5); stringbuffer.length() < 5;)
					{
						int j2 = inputstream1.read();
						int k2 = inputstream1.read();
						stringbuffer.append((char)(j2 | k2 << 8));
					}

					astring[l1] = stringbuffer.toString().toLowerCase();
					tables[k1] = new LocalizedText(inputstream);
					// A name starting with s wins. Otherwise the first name starting with the
					// first two characters of s is kept as a fallback, only while no exact match
					// was found. With s "de-at" and names "de-de", "de-at", the fallback becomes 0
					// and the match makes k 1.
					if(s != null)
					{
						if(localeNames[k1].startsWith(s))
							k = k1;
						else
						if(k < 0 && j1 < 0 && s.length() > 2 && localeNames[k1].indexOf(s.substring(0, 2)) == 0)
							j1 = k1;
					}
					// Asks advanceProgress for the remaining budget divided by the locales left,
					// and subtracts what it returns.
					i -= DisplayHelper.advanceProgress(i / (localeCount - k1));
				}

				// k stays -1 when neither rule matched.
				if(k < 0)
					k = j1;
				inputstream.close();
				Resources.optionDefaults[5] = k;
				Trace.log(new StringBuffer().append("Default Locale: ").append(k).append(k >= 0 ? (new StringBuffer()).append(" (").append(localeNames[k]).append(")").toString() : "").toString());
				// A saved choice of 0 or more overrides the default.
				if(Resources.optionValues[5] < 0)
					Resources.optionValues[5] = k;
				else
					Trace.log(new StringBuffer().append("Locale Selected in Options: ").append(Resources.optionValues[5]).append(" (").append(localeNames[Resources.optionValues[5]]).append(")").toString());
				// The locale option is enabled only when there is more than one locale.
				Resources.optionFlags[5] = (byte)(localeCount <= 1 ? 0 : 1);
			} else
			{
				localeCount = 1;
			}
			if(localeCount == 1)
			{
				Resources.optionDefaults[5] = 0;
				Resources.optionValues[5] = 0;
				byte abyte0[];
				// The /txt directory is read as 6-byte records, and the first record of type 9
				// supplies defaultTextId.
				int l2 = (abyte0 = Resources.readBytes("/txt")).length / 6;
				for(int i2 = 0; i2 < l2; i2++)
					if(Resources.entryType(abyte0, i2) == 9)
					{
						defaultTextId = Resources.entryId(abyte0, i2);
						break;
					}

			}
		} catch(Throwable throwable)
		{
			// Rethrows unchecked, so init needs no throws clause.
			throw sneakyThrow(throwable);
		}
	}

	static LocalizedText currentTable() {
		return localeNames == null ? null : tables[currentLocale];
	}

	static void layout(int i, int j) {
		// Bits 24 to 27 of the id select the font: 0x02000005 lays out slot 5 with font 2.
		layoutEntry(i, (i & 0xf000000) >>> 24, j);
	}

	/**
	 * Negative ids are ignored. Ids with bit 16 set, or already linked, are wrapped through a node
	 * at width k; others cache their trimmed single-line width. A cached width of 0 reads as not
	 * measured, so such entries are measured again on each query.
	 */
	static void layoutEntry(int i, int j, int k) {
		if(i < 0)
			return;
		fontIndexes[i & '\uffff'] = (byte)j;
		if((i & 0x10000) != 0 || isLinked(i))
		{
			LocalizedText localizedtext;
			(localizedtext = getNode(i)).wrapText(j, k, 0);
		} else
		{
			indexTable[i & '\uffff'] = (short)measureSegment(textData, j, offsets[i & '\uffff'], offsets[(i & '\uffff') + 1], true, null);
		}
	}

	/**
	 * i is the font, j the maximum line width (0 or less means no limit), and k holds flags: bit 2
	 * forces one line, bit 1 keeps trailing code-0 bytes in widths. k1 is the current line start
	 * and l the last break that still fit; each candidate break is measured from k1.
	 */
	final void wrapText(int i, int j, int k) {
		fontIndex = (byte)i;
		if((k & 2) != 0)
		{
			segmentCount = 1;
			width = (short)measureSegment(data, i, start, end, (k & 1) == 0, embeds);
			return;
		}
		width = 0;
		if(end == start)
		{
			segmentCount = 1;
			return;
		}
		segmentCount = 0;
		boolean flag = (k & 1) == 0;
		int l = start;
		int i1 = start;
		int k1 = start;
		while(k1 < end)
		{
			// next break: 1 = newline, 2 = hyphen, 0 = word boundary, -1 = end of text
			int k2 = -1;
			for(i1++; i1 < end; i1++)
			{
				byte abyte0[];
				int l2 = (abyte0 = (byte[])data)[i1] & 0xff;
				int i3;
				// A byte right after 253 is an embed index, so it is never tested as a break.
				if((i3 = abyte0[i1 - 1] & 0xff) == 253)
					continue;
				if(i3 == 255)
				{
					k2 = 1;
					break;
				}
				if(i3 == 254)
				{
					k2 = 2;
					break;
				}
				// A word boundary is where a break code meets a non-break code, so trailing break
				// codes stay on the earlier line.
				if(isBreakChar(i3) && !isBreakChar(l2))
				{
					k2 = 0;
					break;
				}
			}

			// Without a width limit, only the end of text and newlines are measured; other breaks
			// get 0.
			int i2 = (j <= 0) && (k2 != -1) && (k2 != 1) ? 0 : measureSegment(data, fontIndex, k1, i1, flag, embeds);
			if(j > 0 && i2 > j)
			{
				// Nothing fits before the first break, so the line cannot be split.
				if(k1 == l)
					throw new IllegalStateException((new StringBuffer("Word too long").append("").toString()));
				// Ends the line at the last fitting break, lets addSegment measure it, and rescans
				// from there.
				addSegment(l, -1, flag);
				k1 = i1 = l;
			} else
			{
				if(k2 == -1)
				{
					// Text that fits on one line keeps segments null; painting then draws start to
					// end with width.
					if(segmentCount == 0)
					{
						segmentCount = 1;
						width = (short)i2;
						return;
					}
					addSegment(i1, i2, flag);
					return;
				}
				if(k2 == 1)
				{
					// The newline byte stays at the end of its line; it adds no width of its own.
					addSegment(i1, i2, flag);
					k1 = i1;
				}
				l = i1;
			}
		}

	}

	/**
	 * Stores the array reference; indexes come from the byte after each 253 code.
	 */
	final void setEmbeds(Object aobj[]) {
		embeds = aobj;
	}

	/**
	 * Releases Element embeds and recurses into nested texts; the array stays attached.
	 */
	final void releaseEmbeds() {
		if(embeds != null)
		{
			for(int i = 0; i < embeds.length; i++)
				if(embeds[i] != null)
				{
					if(embeds[i] instanceof Element)
						((Element)embeds[i]).release();
					else
					if(embeds[i] instanceof LocalizedText)
						((LocalizedText)embeds[i]).releaseEmbeds();
				}

		}
	}

	/**
	 * Writes a length prefix and then the bytes from start to end; read takes the same layout.
	 */
	final void write(OutputStream outputstream)
		throws IOException
	{
		int i = getSize();
		OutputStream outputstream1 = outputstream;
		LocalizedText localizedtext = this;
		short word0 = 0;
		int j;
		if((j = word0 + localizedtext.start) + i > localizedtext.end)
			throw new ArrayIndexOutOfBoundsException();
		Resources.writeInt(outputstream1, i);
		if(i != 0)
			outputstream1.write((byte[])localizedtext.data, j, i);
	}

	/**
	 * Clearing moves end back to start, and the bytes then land at offset 0, so this assumes start
	 * is 0.
	 */
	final void read(InputStream inputstream)
		throws IOException
	{
		clearContent();
		InputStream inputstream1 = inputstream;
		LocalizedText localizedtext = this;
		short word0 = 0;
		int j;
		if((j = Resources.readInt(inputstream1)) != 0)
		{
			tempLength = word0 + j;
			localizedtext.data = ensureCapacity(localizedtext.data, tempLength);
			if(tempLength > localizedtext.end)
				localizedtext.end = (short)tempLength;
			Resources.readFully(inputstream1, (byte[])localizedtext.data, 0, j, 0);
		}
	}

	/**
	 * Byte length of an id's stored text; negative ids give 0.
	 */
	static int getStoredLength(int i) {
		if(i < 0)
			return 0;
		else
			return offsets[(i & '\uffff') + 1] - offsets[i & '\uffff'];
	}

	final int getSize() {
		return end - start;
	}

	/**
	 * Lays out lazily with no width limit, then reads a node's width or the cached width.
	 */
	static int getWidth(int i) {
		if(i >= 0)
		{
			if(indexTable[i & '\uffff'] == 0)
				layout(i, 0);
			if(indexTable[i & '\uffff'] < 0)
				return entries[-(indexTable[i & '\uffff'] + 1)].getMeasuredWidth();
			return indexTable[i & '\uffff'];
		} else
		{
			return 0;
		}
	}

	final int getMeasuredWidth() {
		if(segmentCount == 0)
			wrapText(fontIndex, 0, 0);
		return width;
	}

	/**
	 * Unlinked ids are single lines, so their height is the line height of their font.
	 */
	static int getHeight(int i) {
		if(i >= 0)
		{
			if(indexTable[i & '\uffff'] == 0)
				layout(i, 0);
			if(indexTable[i & '\uffff'] < 0)
				return entries[-(indexTable[i & '\uffff'] + 1)].getTotalHeight();
			return lineHeights[fontIndexes[i & '\uffff']];
		} else
		{
			return 0;
		}
	}

	/**
	 * Line count times the line height of this node's font.
	 */
	final int getTotalHeight() {
		if(segmentCount == 0)
			wrapText(fontIndex, 0, 0);
		return segmentCount * lineHeights[fontIndex];
	}

	static int getCharWidth(int i, int j) {
		return charWidths[j][i];
	}

	// codes below 253 are glyphs, 253 is followed by an embed index, 254 is a hyphen, 255 a newline
	private static int measureSegment(Object obj, int i, int j, int k, boolean flag, Object aobj[]) {
		// Adds each glyph width plus spacing, with no spacing after code 0; a text embed adds its
		// width plus spacing, an Element only its width. Trailing code 0 bytes are trimmed when
		// flag is set. Example with spacing 1 and codes of width 4 and 3: 4+1+3+1 = 9, minus the
		// final spacing gives 8.
		byte abyte0[] = (byte[])obj;
		int l;
		if(flag)
		{
			while(k > j && abyte0[k - 1] == 0)
				k--;
		}
		if(j == k)
			return 0;
		int i1 = 0;
		for(int j1 = j; j1 < k; j1++)
		{
			if((l = abyte0[j1] & 0xff) < 253)
			{
				i1 += charWidths[i][l] & 0xff;
				if(l != 0)
					i1 += fontMetrics[i][0];
				continue;
			}
			if(l == 253)
			{
				// Consumes the index byte after 253.
				l = abyte0[++j1] & 0xff;
				if(aobj != null && l < aobj.length && aobj[l] != null)
					if(aobj[l] instanceof LocalizedText)
						i1 += ((LocalizedText)aobj[l]).getMeasuredWidth() + fontMetrics[i][0];
					else
					if(aobj[l] instanceof Element)
						i1 += ((Element)aobj[l]).getWidth();
			}
		}

		// A trailing hyphen code adds the width of glyph 17, which is drawn in its place;
		// otherwise a nonzero last byte drops the spacing after it.
		if((abyte0[k - 1] & 0xff) == 254)
			i1 += charWidths[i][17] & 0xff;
		else
		if(abyte0[k - 1] != 0)
			i1 -= fontMetrics[i][0];
		return i1;
	}

	static int getLineHeight(int i) {
		return fontMetrics[i][2];
	}

	/**
	 * Returns obj when it is already large enough; otherwise it makes a zeroed array and copies
	 * the old bytes in. It never shrinks.
	 */
	private static Object ensureCapacity(Object obj, int i) {
		byte abyte0[] = null;
		int j = 0;
		if(obj == null)
			abyte0 = new byte[i];
		else
		if(i > (j = ((byte[])obj).length))
		{
			abyte0 = new byte[i];
			System.arraycopy(obj, 0, abyte0, 0, j);
		}
		if(abyte0 != null)
		{
			for(int k = j; k < abyte0.length; k++)
				abyte0[k] = 0;

			return abyte0;
		} else
		{
			return obj;
		}
	}

	private static boolean isBreakChar(int i) {
		return (i == 0) || (i == 17) || (i == 19) || (i == 20) || (i == 21) || (i == 22) || (i == 25) || (i == 24) || (i == 26);
	}

	/**
	 * i is the line's end offset, j its width, or negative to measure from the previous line end
	 * (or start). Each entry packs end << 16 with the width, so both must fit in 16 bits.
	 */
	private void addSegment(int i, int j, boolean flag) {
		if(j < 0)
		{
			int k = segmentCount != 0 ? segments[segmentCount - 1] >>> 16 : start;
			j = measureSegment(data, fontIndex, k, i, flag, embeds);
		}
		segmentCount++;
		int ai[] = segments;
		int l = segmentCount;
		short word0;
		int ai1[];
		if((word0 = (short)l) > 0 && ai == null)
		{
			int j1 = word0 <= 1 ? 1 : word0;
			ai1 = new int[j1];
		} else
		if(ai.length < word0)
		{
			// Grows to count + 1: with length 2 and count 3 the new array has 4 slots.
			int k1 = word0 - ai.length + 1;
			int ai2[] = new int[ai.length + k1];
			System.arraycopy(ai, 0, ai2, 0, ai.length);
			ai1 = ai2;
		} else
		{
			ai1 = ai;
		}
		segments = ai1;
		segments[segmentCount - 1] = (i << 16) | (j & 0xffff);
		if(j > width)
			width = (short)j;
	}

	/**
	 * j and k are x and y, flag centres on x, and l is a box width passed on to paintSegment.
	 * Unlinked lines outside the vertical clip are skipped and do not add to drawnWidth.
	 */
	static void paintEntry(Graphics g, int i, int j, int k, boolean flag, int l) {
		if(i >= 0)
		{
			if(indexTable[i & '\uffff'] == 0)
				layout(i, 0);
			short word0;
			if((word0 = indexTable[i & '\uffff']) < 0)
			{
				entries[-(word0 + 1)].paintSegments(g, j, k, flag, l);
				return;
			}
			int i1 = lineHeights[fontIndexes[i & '\uffff']];
			if(k < DisplayHelper.clipBottom && k + i1 > DisplayHelper.clipTop)
			{
				int j1;
				short word1 = offsets[(j1 = i & '\uffff')];
				short word2 = offsets[j1 + 1];
				paintSegment(g, textData, fontIndexes[i & '\uffff'], word1, word2, j, k, word0, flag, l, null);
			}
		}
	}

	final void paintAt(Graphics g, int i, int j, boolean flag, int k) {
		paintSegments(g, i, j, flag, k);
	}

	/**
	 * Lines go downward one line height apart. A line that is not drawn still adds its bytes to
	 * drawnWidth, so later lines take the draw limit in text order, and painting stops once the
	 * limit is reached.
	 */
	private void paintSegments(Graphics g, int i, int j, boolean flag, int k) {
		if(segmentCount == 0)
			wrapText(fontIndex, 0, 0);
		if(segmentCount == 1)
		{
			if(j < DisplayHelper.clipBottom && start < end && j + lineHeights[fontIndex] > DisplayHelper.clipTop)
			{
				paintSegment(g, data, fontIndex, start, end, i, j, width, flag, k, embeds);
				return;
			}
			if(maxWidth >= 0 && (drawnWidth += end - start) >= maxWidth)
				drawnWidth = maxWidth;
		} else
		{
			int l = start;
			for(int i1 = 0; i1 < segmentCount; i1++)
			{
				if(j > DisplayHelper.clipBottom)
					break;
				int j1 = segments[i1] >>> 16;
				if(l < j1 && j + lineHeights[fontIndex] > DisplayHelper.clipTop)
				{
					int k1 = segments[i1] & '\uffff';
					paintSegment(g, data, fontIndex, l, j1, i, j, k1, flag, k, embeds);
				} else
				if(maxWidth >= 0 && (drawnWidth += j1 - l) >= maxWidth)
				{
					drawnWidth = maxWidth;
					return;
				}
				l = j1;
				j += lineHeights[fontIndex];
			}

		}
	}

	/**
	 * i is the font, j to k the byte range, l and i1 are x and y, j1 the full width, and k1 the
	 * box width (0 or less, or wider than j1, means j1). With a draw limit the range is cut to the
	 * bytes left, and flag1 then drops the trailing hyphen.
	 */
	private static void paintSegment(Graphics g, Object obj, int i, int j, int k, int l, int i1, int j1, boolean flag, int k1, Object aobj[]) {
		boolean flag1 = true;
		if(maxWidth >= 0)
		{
			if(drawnWidth >= maxWidth)
				return;
			int i2;
			if((i2 = j + (maxWidth - drawnWidth)) < k)
			{
				k = i2;
				flag1 = false;
			}
			drawnWidth += k - j;
		}
		if(k1 <= 0 || k1 > j1)
			k1 = j1;
		int l2 = 0;
		int j3 = DisplayHelper.clipLeft;
		int k3 = DisplayHelper.clipWidth;
		// Centring uses the box width, so clipped text stays centred on its box.
		if(flag)
			l -= k1 >> 1;
		if(l + k1 >= DisplayHelper.clipLeft && l < DisplayHelper.clipRight)
		{
			if(k1 < j1)
			{
				// text wider than the clip: clip it and pan it back and forth over time
				DisplayHelper.clipTo(g, l, DisplayHelper.clipTop, k1, DisplayHelper.clipHeight);
				int l1 = l;
				int l3 = j1 - k1;
				int i4 = l3 + 40;
				int j2;
				// The pan offset comes from DisplayHelper.tick and is limited to at most l3
				// pixels, the overflow, so the text end never passes the box edge.
				if((j2 = (DisplayHelper.tick - i4 + 20) % (i4 << 1) + i4) > 20)
					j2 = 20 - j2;
				else
				if(j2 < -20)
					j2 += 20;
				else
					j2 = 0;
				if(j2 < -l3)
					j2 = -l3;
				l = l1 + j2;
				l2 = 1;
			}
			// The metric [3] offset moves glyphs down from the line's top.
			int i3 = i1 + fontMetrics[i][3];
			byte abyte0[] = (byte[])obj;
			int j4;
			// Stops once x passes the right clip edge.
			for(j4 = j; j4 < k && l <= DisplayHelper.clipRight; j4++)
			{
				if(abyte0[j4] == 0)
				{
					l += charWidths[i][0] & 0xff;
					continue;
				}
				int i5;
				if((i5 = abyte0[j4] & 0xff) < 253)
				{
					int l4 = charWidths[i][i5] & 0xff;
					// Glyphs wholly left of the clip are not drawn but still advance x.
					if(l + l4 > DisplayHelper.clipLeft)
					{
						fonts[i].drawFrame(g, l, i3, i5, (byte)0);
					}
					l += l4 + fontMetrics[i][0];
					continue;
				}
				if(i5 == 253)
				{
					j4++;
					int k4;
					if(aobj != null && (k4 = abyte0[j4] & 0xff) < aobj.length && aobj[k4] != null)
					{
						if(aobj[k4] instanceof LocalizedText)
						{
							LocalizedText localizedtext;
							(localizedtext = (LocalizedText)aobj[k4]).paintSegments(g, l, i1 - (localizedtext.getTotalHeight() - lineHeights[i] >> 1), false, 0);
							l += localizedtext.getMeasuredWidth() + fontMetrics[i][0];
						} else
						if(aobj[k4] instanceof Element)
						{
							Element element;
							(element = (Element)aobj[k4]).paint(g, l, i1 - (element.getHeight() - lineHeights[i] >> 1));
							l += element.getWidth();
						}
					}
				}
			}

			// The trailing hyphen is drawn only when the whole range was walked and not cut by the
			// limit.
			if(flag1 && j4 == k && (abyte0[k - 1] & 0xff) == 254)
			{
				int j5 = charWidths[i][17] & 0xff;
				if(l < DisplayHelper.clipRight && l + j5 > DisplayHelper.clipLeft)
				{
					fonts[i].drawFrame(g, l, i3, 17, (byte)0);
				}
			}
			// Restores the clip saved before panning.
			if(l2 != 0)
				DisplayHelper.setClip(g, j3, DisplayHelper.clipTop, k3, DisplayHelper.clipHeight);
			return;
		} else
		{
			return;
		}
	}

	/**
	 * i is a glyph code, j the font, k and l are x and y; each call uses one unit of the draw
	 * limit, and code 0 draws nothing.
	 */
	static void paintEmbed(Graphics g, int i, int j, int k, int l) {
		if(maxWidth >= 0)
		{
			if(drawnWidth >= maxWidth)
				return;
			drawnWidth++;
		}
		if(i != 0)
		{
			int i1 = l + fontMetrics[j][3];
			fonts[j].drawFrame(g, k, i1, i, (byte)0);
		}
	}

	/**
	 * Position of '"' (34) in font i's alphabet, or -1.
	 */
	static int indexOfQuote(char c, int i) {
		return alphabets[i].indexOf(34);
	}

	/**
	 * Returns the byte j positions past the start of slot 71's text in the blob.
	 */
	static int readByte(int i, int j) {
		int k;
		int l = (k = j) + offsets[71];
		return ((byte[])textData)[l];
	}

	/**
	 * Writes at offset 0 and only ever raises end, so older longer content remains past the new
	 * bytes unless the caller clears first. For 0x1234 the bytes are 18, 1, 2, 3, 4.
	 */
	final void setChar(char c, int i, boolean flag) {
		int j;
		tempLength = ((j = alphabets[fontIndex].indexOf(c)) < 0 ? 5 : 1) + 0;
		data = ensureCapacity(data, tempLength);
		if(tempLength > end)
			end = (short)tempLength;
		byte abyte0[];
		if(j >= 0)
		{
			abyte0 = (byte[])data;
			abyte0[0] = (byte)j;
		} else
		{
			// unknown character: marker glyph followed by the four hex digits of the char code
			abyte0 = (byte[])data;
			abyte0[0] = 18;
			abyte0[1] = (byte)(c >>> 12 & 0xf);
			abyte0[2] = (byte)(c >>> 8 & 0xf);
			abyte0[3] = (byte)(c >>> 4 & 0xf);
			abyte0[4] = (byte)(c & 0xf);
		}
	}

	/**
	 * Writes i as at least one digit from offset 0.
	 */
	static LocalizedText createLiteral(int i, int j) {
		LocalizedText localizedtext;
		(localizedtext = new LocalizedText()).setNumber(i, 1, 0, false);
		return localizedtext;
	}

	/**
	 * j is the minimum digit count and k the write offset. i1 ends as 10 to the power of the digit
	 * count. For -42 with j = 3: two digits are padded to three and i1 becomes 1000, giving 17,
	 * then 0, 4 and 2 stored as 1, 5 and 3.
	 */
	final void setNumber(int i, int j, int k, boolean flag) {
		int l = 1;
		int i1;
		for(i1 = 10; i / i1 != 0; i1 *= 10)
			l++;

		for(; j > l; l++)
			i1 *= 10;

		tempLength = k + (i < 0 ? l + 1 : l);
		data = ensureCapacity(data, tempLength);
		if(tempLength > end)
			end = (short)tempLength;
		byte abyte0[];
		if(i < 0)
		{
			abyte0 = (byte[])data;
			// Code 17 stands for the minus sign.
			abyte0[k++] = 17;
			i = -i;
		}
		// digit glyphs are stored as value + 1
		for(; l > 0; l--)
		{
			i1 /= 10;
			int j1 = i / i1;
			abyte0 = (byte[])data;
			abyte0[k++] = (byte)(j1 + 1);
			i -= j1 * i1;
		}

	}

	/**
	 * Writes from offset 0: newline becomes 255, '_' becomes 254, and '%' becomes 253 with the
	 * next char's value, cut to a byte, as the embed index. Characters missing from the alphabet
	 * become 21. Each char gives one byte, so tempLength equals the string length.
	 */
	private void setString(String s, int i, boolean flag) {
		int j = s.length();
		int k = 0;
		int l = 0;
		int i1 = j;
		String s1 = s;
		LocalizedText localizedtext = this;
		short word0 = 0;
		tempLength = k + i1;
		if(l != 0)
			localizedtext.insertGap(k, i1, false);
		else
		{
			localizedtext.data = ensureCapacity(localizedtext.data, tempLength);
			if(tempLength > localizedtext.end)
				localizedtext.end = (short)tempLength;
		}
		byte abyte0[] = (byte[])localizedtext.data;
		for(int l1 = 0; l1 < i1; l1++)
		{
			char c;
			if((c = s1.charAt(word0 + l1)) == '\n')
				abyte0[k] = -1;
			else
			if(c == '_')
			{
				abyte0[k] = -2;
			} else
			{
				if(c == '%')
				{
					abyte0[k] = -3;
					if(l1 >= i1)
						throw new IllegalStateException();
					++l1;
					abyte0[++k] = (byte)s1.charAt(word0 + l1);
					++k;
					continue;
				}
				int j1;
				if((j1 = alphabets[localizedtext.fontIndex].indexOf(c)) >= 0)
					abyte0[k] = (byte)j1;
				else
					abyte0[k] = 21;
			}
			k++;
		}

	}

	final void setString(String s) {
		clearContent();
		setString(s, 0, false);
	}

	/**
	 * Copies id i's stored bytes to offset 0; a negative id writes nothing and sets tempLength to
	 * 0.
	 */
	final void setFromIndex(int i, int j, boolean flag) {
		if(i < 0)
		{
			tempLength = 0;
			return;
		}
		short word0;
		int k = (i & '\uffff');
		k = (i & '\uffff') + 1;
		int l = offsets[k] - (word0 = offsets[i & '\uffff']);
		tempLength = 0 + l;
		data = ensureCapacity(data, tempLength);
		if(tempLength > end)
			end = (short)tempLength;
		System.arraycopy(textData, word0, data, 0, l);
	}

	/**
	 * Copies the source's start to end bytes to offset 0 of this buffer.
	 */
	final void copyFrom(LocalizedText localizedtext, int i, boolean flag) {
		short word0 = localizedtext.start;
		short word1 = localizedtext.end;
		int j = 0;
		int k = j;
		short word2 = word1;
		short word3 = word0;
		LocalizedText localizedtext1 = localizedtext;
		LocalizedText localizedtext2 = this;
		if(word2 != word3)
		{
			int l = word2 - word3;
			tempLength = k + l;
			if(j != 0)
				localizedtext2.insertGap(k, l, false);
			else
			{
				localizedtext2.data = ensureCapacity(localizedtext2.data, tempLength);
				if(tempLength > localizedtext2.end)
					localizedtext2.end = (short)tempLength;
			}
			System.arraycopy(localizedtext1.data, word3, localizedtext2.data, k, l);
		}
	}

	/**
	 * At end the buffer grows by one byte; at any other position j is overwritten. tempLength
	 * becomes j + 1.
	 */
	final void setByte(int i, int j, boolean flag) {
		if(j == end)
			insertGap(j, 1, false);
		byte abyte0[];
		(abyte0 = (byte[])data)[j] = (byte)i;
		tempLength = j + 1;
	}

	/**
	 * A negative j deletes: with end 10, deleteRange(2, 3) moves bytes 5 to 9 down to 2 and sets
	 * end to 7. Capacity never shrinks.
	 */
	private void insertGap(int i, int j, boolean flag) {
		int k;
		data = ensureCapacity(data, (k = end + j));
		if(i < end)
			System.arraycopy(data, i, data, i + j, end - i);
		end = (short)k;
	}

	/**
	 * Leaves end equal to start.
	 */
	final void clearContent() {
		deleteRange(start, end - start);
	}

	final void deleteRange(int i, int j) {
		insertGap(i + j, -j, false);
	}

	static int offsetIndex(int i, int j) {
		// Adds j to the low 16 bits and keeps the font and flag bits: 0x02000005 plus 3 gives
		// 0x02000008.
		return i & 0xffff0000 | (i & '\uffff') + j;
	}

	/**
	 * Also resets the consumed count, so each paint pass starts with the full budget.
	 */
	static void setDrawLimit(int i) {
		maxWidth = i;
		drawnWidth = 0;
	}

	static int getRemainingWidth() {
		return maxWidth - drawnWidth;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}

}
