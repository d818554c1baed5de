/*
 * Stores, measures, wraps and draws strings of bitmap-font glyph indices and control bytes. A
 * locale's text is loaded as one shared byte table. Plain entries keep a cached width in
 * entryFlags, while other entries become pooled TextObject instances in activeObjects. Instances
 * hold a byte range that can be appended to, inserted into or deleted from, and wrapped into
 * packed lines. initLocales must load the font and locale list, and loadLocale the table, before
 * ids are used; layout then runs lazily on the first width, height or paint call. Painting goes
 * through paintObject or paintLines to paintRun, and a byte budget in clipLimit/clipProgress
 * carries over between calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Instances are editable runs of glyph indices and control bytes over a backing array, either
 * their own or the shared string table; static members hold fonts, the loaded locale table and the
 * object pool.
 */
final class TextObject
{
    /**
     * Per-font tables, all indexed by the same font slot as fonts; initLocales sizes them for one
     * slot.
     */
    static int lineHeights[] = null;
    static SpriteSheet fonts[] = null;
    static String charMaps[] = null;
    /**
     * Per-font metrics as used here: [0] spacing added after each glyph, [1] space width override
     * (0 means half the default frame width), [2] line height, [3] vertical offset added to y when
     * drawing.
     */
    static byte fontMetrics[][] = (byte[][])null;
    /**
     * Width of every glyph index in the font's char map; index 0 holds the space width computed in
     * loadFont.
     */
    static byte charWidths[][] = (byte[][])null;
    private static Font loadedFonts[] = null;
    private static int cacheSlots[] = null;
    private static int cacheOffsets[] = null;
    static int localeCount = 0;
    private static int localeIds[] = null;
    private static String localeNames[] = null;
    /**
     * Display name of each locale, read from the locale list stream.
     */
    static TextObject localeTexts[] = null;
    /**
     * -1 while no table is loaded, including during loadLocale, so isLocaleLoaded stays false if
     * loading throws.
     */
    static int currentLocale = -1;
    /**
     * Resource id of the only text table when there is no locale list or it has one locale;
     * loadLocale uses it when localeIds is null.
     */
    static int defaultLocale = 0;
    /**
     * All entries of the loaded locale back to back; entry i spans tableOffsets[i] up to
     * tableOffsets[i + 1].
     */
    private static Object stringTable = null;
    private static int stringTableSize = 0;
    /**
     * Holds count + 1 values so the last entry's end is read like any other.
     */
    private static short tableOffsets[] = null;
    // 0: not measured yet, > 0: cached pixel width, < 0: -(slot + 1) into activeObjects
    private static short entryFlags[] = null;
    /**
     * Font slot per entry, set by layoutEntry.
     */
    private static byte entryFontIdxs[] = null;
    /**
     * Pool of objects for entries laid out as objects; each slot is referenced from entryFlags.
     */
    private static TextObject activeObjects[] = null;
    /**
     * Index just past the bytes written by the most recent append, insert or read; shared by all
     * instances.
     */
    static int endOffset = 0;
    /**
     * Byte budget for drawing: while clipLimit is non-negative, each drawn or skipped byte adds to
     * clipProgress, and drawing stops once it reaches clipLimit.
     */
    private static int clipProgress;
    private static int clipLimit;
    /**
     * Backing byte array; start and end are absolute indices into it, and the editing methods take
     * absolute offsets as well.
     */
    private Object bytes = null;
    private short start = 0;
    private short end = 0;
    private byte fontIndex = 0;
    /**
     * 0 means not laid out yet; getWidth, getHeight and paintLines lay out on demand.
     */
    private short lineCount = 0;
    private short width = 0;
    /**
     * Packed line ends for multi-line layout, with the break position in the high 16 bits and the
     * line width in the low 16; a single-line result leaves it unused.
     */
    private int lineBreaks[] = null;
    /**
     * Objects referenced by 253 codes in the text, by index; TextObject and Widget values are
     * measured and drawn inline, other values are ignored.
     */
    Object substitutes[] = null;
    private static int instanceCount = 0;

    TextObject() {
    }

    /**
     * Binds to a string table entry, so a locale must already be loaded.
     */
    TextObject(int id) {
        bindIndex(id);
    }

    /**
     * Maps characters through charMaps[fontIndex], here font 0, so a font must be loaded first.
     */
    TextObject(String text) {
        appendString(text, 0, false);
    }

    /**
     * Reads a length-prefixed byte run, as stored in the locale list.
     */
    TextObject(InputStream in) throws IOException {
        readFrom(in);
    }

    /**
     * Shares stringTable instead of copying and uses only the low 16 bits of id, so flag bits
     * above them are ignored; layout and substitutes are reset so the next measurement lays out
     * the new range.
     */
    void bindIndex(int id) {
        bytes = stringTable;
        id &= 0xffff;
        start = tableOffsets[id];
        end = tableOffsets[id + 1];
        fontIndex = entryFontIdxs[id];
        lineCount = 0;
        lineBreaks = null;
        substitutes = null;
    }

    /**
     * Returns the pooled object for an entry, creating it in its slot on first use; later calls
     * for the same index return that instance until loadLocale clears the pool.
     */
    static TextObject getObject(int id) {
        int slot = allocateSlot(id);
        if(activeObjects[slot] == null)
            activeObjects[slot] = new TextObject(id);
        return activeObjects[slot];
    }

    /**
     * True once the entry has a pool slot, when entryFlags holds -(slot + 1).
     */
    static boolean isObjectRef(int id) {
        return entryFlags[id & 0xffff] < 0;
    }

    static int allocateSlot(int id) {
        id &= 0xffff;
        int slot = -1;
        // An entry that is not yet an object, whether unmeasured (0) or holding a cached width,
        // takes the first free slot, and its cached width is overwritten.
        if(entryFlags[id] >= 0) {
            for(int n = 0; n < activeObjects.length; n++)
                if(activeObjects[n] == null) {
                    slot = n;
                    break;
                }

        } else {
            // An entry with a slot keeps it: a flag of -4 decodes to slot 3.
            slot = -(entryFlags[id] + 1);
        }
        // With no free slot the pool grows by exactly one, copying the existing references.
        if(slot == -1) {
            Trace.log("Text Object array reallocated! This can be avoided by using the OBJECT flag in the text src file.");
            slot = activeObjects.length;
            TextObject grown[] = new TextObject[slot + 1];
            System.arraycopy(activeObjects, 0, grown, 0, slot);
            activeObjects = grown;
        }
        // The slot is stored offset by one, so slot 0 becomes -1 and stays distinct from the
        // unmeasured value 0.
        entryFlags[id] = (short)-(slot + 1);
        return slot;
    }

    static void loadLocale(int locale, int flags) throws IOException {
        // Loading the current locale again does nothing.
        if(currentLocale == locale) {
            Trace.log((new StringBuffer()).append("loadText: Locale ").append(localeNames == null ? "en-us" : localeNames[locale]).append(" already loaded").toString());
            return;
        }
        Trace.log((new StringBuffer()).append("loadText: ").append(localeNames == null ? "en-us" : localeNames[locale]).toString());
        // Marked unloaded before any reset, so a failure partway through leaves isLocaleLoaded
        // false.
        currentLocale = -1;
        // The pool and per-entry widths and fonts are cleared because they describe the previous
        // table.
        if(activeObjects == null)
            activeObjects = new TextObject[154];
        for(int n = 0; n < activeObjects.length; n++)
            activeObjects[n] = null;

        if(entryFlags != null) {
            for(int n = 0; n < entryFlags.length; n++) {
                entryFlags[n] = 0;
                entryFontIdxs[n] = 0;
            }

        }
        GameScreen.collectGarbage();
        // Without a locale list the single table id in defaultLocale is used; otherwise the id
        // read for this locale.
        InputStream in = ResourceLoader.openStream("/txt", localeIds == null ? defaultLocale : localeIds[locale], false);
        loadTextData(in, flags);
        in.close();
        in = null;
        currentLocale = locale;
        GameScreen.collectGarbage();
    }

    static int getCurrentLocale() {
        return currentLocale;
    }

    static boolean isLocaleLoaded() {
        return currentLocale >= 0;
    }

    /**
     * Reads two bytes, low byte first: 0x41 then 0x00 gives 'A'.
     */
    static char readChar(InputStream in) throws IOException {
        return (char)(in.read() | in.read() << 8);
    }

    /**
     * Locale names are stored as exactly five such characters.
     */
    static String readString(InputStream in) throws IOException {
        StringBuffer buffer = new StringBuffer(5);
        for(int n = 0; n < 5; n++)
            buffer.append(readChar(in));

        return buffer.toString();
    }

    /**
     * Expects the entry count, the table size, count start offsets, then the table bytes.
     */
    private static void loadTextData(InputStream in, int flags) throws IOException {
        int oldSize = stringTableSize;
        int count = ResourceLoader.readWide(in);
        stringTableSize = ResourceLoader.readWide(in);
        // The old table is reused when it is at least as large as the new one; a table that is too
        // small is dropped and garbage is collected before the new allocation.
        if(stringTable != null && oldSize < stringTableSize)
            stringTable = null;
        GameScreen.collectGarbage();
        // The index arrays are sized by the first load only, so later tables must have no more
        // entries than the first.
        if(tableOffsets == null) {
            tableOffsets = new short[count + 1];
            entryFlags = new short[count];
            entryFontIdxs = new byte[count];
        }
        for(int n = 0; n < count; n++) {
            entryFontIdxs[n] = 0;
            entryFlags[n] = 0;
        }

        if(stringTable == null)
            stringTable = new byte[stringTableSize];
        // Offsets are kept as shorts, so table positions read back correctly only below 32768.
        tableOffsets[count] = (short)stringTableSize;
        for(int n = 0; n < count; n++)
            tableOffsets[n] = (short)ResourceLoader.readWide(in);

        // flags is passed unchanged to readFully.
        ResourceLoader.readFully(in, (byte[])stringTable, 0, stringTableSize, flags);
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Reads the sheet's char map (property 2) and metrics (property 3), then builds the width
     * table and line height for the slot.
     */
    static void loadFont(int slot, ResourceLoader loader, int index) {
        fonts[slot] = loader.getSheet(index);
        charMaps[slot] = (String)fonts[slot].getProperty(2);
        fontMetrics[slot] = (byte[])fonts[slot].getProperty(3);
        charWidths[slot] = new byte[charMaps[slot].length()];
        // Index 0 is the space: metric [1] when non-zero, else half the default frame width, so a
        // width of 10 gives 5.
        charWidths[slot][0] = fontMetrics[slot][1] != 0 ? fontMetrics[slot][1] : (byte)(fonts[slot].defaultRect[2] >> 1);
        // Every other glyph's width is its frame's width.
        for(int n = 1; n < charWidths[slot].length; n++)
            charWidths[slot][n] = (byte)fonts[slot].getFrameRect(n)[2];

        lineHeights[slot] = getLineHeight(slot);
    }

    static void initLocales(int progress) {
        try {
            fonts = new SpriteSheet[1];
            charMaps = new String[1];
            fontMetrics = new byte[1][];
            charWidths = new byte[1][];
            lineHeights = new int[1];
            // Progress is split between the font (half, rounded down) and the locale list: 7 gives
            // 3 and 4.
            int fontProgress = progress >> 1;
            int remaining = progress - fontProgress;
            loadFont(0, ResourceLoader.open("/font", null, false, fontProgress), 0);
            // Resource 0 of /txt is the locale list; when it is absent a single locale is assumed.
            InputStream in = ResourceLoader.openStream("/txt", 0, false);
            int defaultIndex = -1;
            if(in != null) {
                String lang = "menu";
                if("default-lang" != null)
                    lang = GameScreen.midlet.getAppProperty("default-lang");
                int exactMatch = -1;
                int prefixMatch = -1;
                // A default-lang of exactly "menu" disables matching; a value starting with "menu"
                // drops its first five characters, so "menu-fr" becomes "fr", and if it is shorter
                // than seven characters matching is disabled; other values are used as they are.
                if(lang != null)
                    if(lang.equals("menu"))
                        lang = null;
                    else
                    if(lang.startsWith("menu")) {
                        System.getProperty("microedition.locale");
                        if(lang.length() >= (new String("menu")).length() + 3)
                            lang = lang.substring((new String("menu")).length() + 1);
                        else
                            lang = null;
                    }
                localeCount = ResourceLoader.readShort(in);
                localeIds = new int[localeCount];
                localeNames = new String[localeCount];
                localeTexts = new TextObject[localeCount];
                // Each record holds a resource id, a five-character name and a display name.
                for(int n = 0; n < localeCount; n++) {
                    localeIds[n] = ResourceLoader.readWide(in);
                    localeNames[n] = readString(in).toLowerCase();
                    localeTexts[n] = new TextObject(in);
                    // A name starting with lang is an exact match, and a later one replaces an
                    // earlier one; before any exact match, the first name beginning with lang's
                    // first two characters is kept as a fallback, so lang "fr-ca" picks "fr-fr".
                    if(lang != null)
                        if(localeNames[n].startsWith(lang))
                            exactMatch = n;
                        else
                        if(exactMatch < 0 && prefixMatch < 0 && lang.length() > 2) {
                            String langPrefix = localeNames[n].indexOf(lang.substring(0, 2)) != 0 ? null : lang.substring(0, 2);
                            if(langPrefix != null)
                                prefixMatch = n;
                        }
                    // Asks for an equal share of what is left, remaining divided by the locales
                    // still to read, and subtracts what advanceProgress returns, so the last
                    // locale asks for the whole rest.
                    remaining -= GameScreen.advanceProgress(remaining / (localeCount - n));
                }

                // defaultIndex stays -1 when nothing matched.
                if(exactMatch >= 0)
                    defaultIndex = exactMatch;
                else
                    defaultIndex = prefixMatch;
                in.close();
                in = null;
                // Option slot 5 holds the locale choice.
                ResourceLoader.optionDefaults[5] = defaultIndex;
                Trace.log((new StringBuffer()).append("Default Locale: ").append(defaultIndex).append(defaultIndex >= 0 ? (new StringBuffer()).append(" (").append(localeNames[defaultIndex]).append(")").toString() : "").toString());
                // A negative stored choice means none was made, so the matched default is taken.
                if(ResourceLoader.optionValues[5] < 0) {
                    Trace.log("No Locale Selected in Options");
                    ResourceLoader.optionValues[5] = defaultIndex;
                } else {
                    Trace.log((new StringBuffer()).append("Locale Selected in Options: ").append(ResourceLoader.optionValues[5]).append(" (").append(localeNames[ResourceLoader.optionValues[5]]).append(")").toString());
                }
            } else {
                localeCount = 1;
            }
            // A single locale is forced as choice 0, and its table id is looked up in the /txt
            // index, six bytes per entry, taking the first entry of type 9.
            if(localeCount == 1) {
                ResourceLoader.optionDefaults[5] = 0;
                ResourceLoader.optionValues[5] = 0;
                byte index[] = ResourceLoader.loadBytes("/txt");
                int entries = index.length / 6;
                for(int n = 0; n < entries; n++)
                    if(ResourceLoader.getEntryType(index, n) == 9) {
                        defaultLocale = ResourceLoader.getEntryId(index, n);
                        return;
                    }

            }
        } catch(Throwable thrown) {
            // Any failure, checked or not, propagates unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Display-name object of the current locale, or null when there is no locale list.
     */
    static TextObject getCurrent() {
        return localeNames != null ? localeTexts[currentLocale] : null;
    }

    static void layoutEntry(int id, int maxWidth) {
        // The font comes from bits 24 to 27 of the id: 0x02000005 lays out entry 5 in font 2.
        layoutEntry(id, (id & 0xf000000) >>> 24, maxWidth);
    }

    static void layoutEntry(int id, int font, int maxWidth) {
        // Negative ids mean no text and are ignored.
        if(id < 0)
            return;
        int index = id & 0xffff;
        entryFontIdxs[index] = (byte)font;
        // Bit 16 of the id, or an existing slot, makes the entry a pooled object wrapped to
        // maxWidth; any other entry is measured once as a single line and its width cached in
        // entryFlags, ignoring maxWidth.
        if((id & 0x10000) != 0 || isObjectRef(id))
            getObject(id).setFontAndLayout(font, maxWidth, 0);
        else
            entryFlags[index] = (short)measure(stringTable, font, tableOffsets[index], tableOffsets[index + 1], true, null);
    }

    /**
     * Flag bit 2 measures the whole range as one line; flag bit 1 keeps trailing spaces in widths.
     * Without bit 2, wrap splits lines at maxWidth, where 0 means only forced breaks.
     */
    void setFontAndLayout(int font, int maxWidth, int flags) {
        fontIndex = (byte)font;
        if((flags & 2) == 0) {
            wrap(maxWidth, flags);
        } else {
            lineCount = 1;
            width = (short)measure(bytes, font, start, end, (flags & 1) == 0, substitutes);
        }
    }

    void setSubstitutes(Object values[]) {
        substitutes = values;
    }

    /**
     * Goes depth first through nested substitutes, calling updateChildren on widgets.
     */
    void refreshSubstitutes() {
        if(substitutes != null)
            for(int n = 0; n < substitutes.length; n++)
                if(substitutes[n] != null) {
                    if(substitutes[n] instanceof Widget)
                        ((Widget)substitutes[n]).updateChildren();
                    else
                    if(substitutes[n] instanceof TextObject)
                        ((TextObject)substitutes[n]).refreshSubstitutes();
                }

    }

    void writeTo(OutputStream out) throws IOException {
        writeRange(out, 0, getLength());
    }

    /**
     * The offset is relative to start; a run past end throws before anything is written, and a
     * zero length is still written as a length.
     */
    void writeRange(OutputStream out, int offset, int length) throws IOException {
        int from = offset + start;
        if(from + length > end)
            throw new ArrayIndexOutOfBoundsException();
        ResourceLoader.writeShort(out, length);
        if(length == 0)
            return;
        else
            out.write((byte[])bytes, from, length);
    }

    void readFrom(InputStream in) throws IOException {
        clearAll();
        readInto(in, 0, false);
    }

    /**
     * offset is an absolute index into bytes, and a zero length leaves the object and endOffset
     * untouched. With insert, existing bytes from offset shift right; otherwise bytes are
     * overwritten in place and end only grows.
     */
    void readInto(InputStream in, int offset, boolean insert) throws IOException {
        int length = ResourceLoader.readWide(in);
        if(length == 0) {
            return;
        } else {
            endOffset = offset + length;
            if(insert) {
                insertGap(offset, length, false);
            } else {
                bytes = ensureBytes(bytes, endOffset);
                if(endOffset > end)
                    end = (short)endOffset;
            }
            ResourceLoader.readFully(in, (byte[])bytes, offset, length, 0);
            return;
        }
    }

    /**
     * Byte length of a table entry, or 0 for negative ids.
     */
    static int getLength(int id) {
        if(id < 0)
            return 0;
        int index = id & 0xffff;
        return tableOffsets[index + 1] - tableOffsets[index];
    }

    int getLength() {
        return end - start;
    }

    /**
     * Unmeasured entries are laid out first in the font from the id, with no wrap width; the
     * result is then the object's width or the cached width.
     */
    static int getPixelWidth(int id) {
        if(id < 0)
            return 0;
        if(entryFlags[id & 0xffff] == 0)
            layoutEntry(id, 0);
        int index = id & 0xffff;
        if(entryFlags[index] < 0) {
            int slot = -(entryFlags[index] + 1);
            return activeObjects[slot].getWidth();
        } else {
            return entryFlags[index];
        }
    }

    /**
     * Lays out lazily in the current font with no width limit.
     */
    int getWidth() {
        if(lineCount == 0)
            setFontAndLayout(fontIndex, 0, 0);
        return width;
    }

    /**
     * A plain entry is one line tall in its font; objects report their own line count times the
     * line height.
     */
    static int getPixelHeight(int id) {
        if(id < 0)
            return 0;
        if(entryFlags[id & 0xffff] == 0)
            layoutEntry(id, 0);
        int index = id & 0xffff;
        if(entryFlags[index] < 0) {
            int slot = -(entryFlags[index] + 1);
            return activeObjects[slot].getHeight();
        } else {
            return lineHeights[entryFontIdxs[index]];
        }
    }

    int getHeight() {
        if(lineCount == 0)
            setFontAndLayout(fontIndex, 0, 0);
        // Three lines of a 12-pixel font give 36.
        return lineCount * lineHeights[fontIndex];
    }

    static int getCharWidth(int code, int font) {
        return charWidths[font][code];
    }

    /**
     * Sums glyph widths plus one spacing after each non-space glyph, adds substitute widths for
     * 253 pairs, and adds nothing for 254 or 255.
     */
    static int measure(Object data, int font, int from, int to, boolean trimTrailing, Object subs[]) {
        byte text[] = (byte[])data;
        // Trailing spaces (byte 0) are dropped, so a line's width excludes them.
        if(trimTrailing)
            while(to > from && text[to - 1] == 0)
                to--;
        if(from == to)
            return 0;
        int total = 0;
        for(int pos = from; pos < to; pos++) {
            int code = text[pos] & 0xff;
            if(code < 253) {
                total += charWidths[font][code] & 0xff;
                // Spaces get no spacing after them; glyphs do.
                if(code != 0)
                    total += fontMetrics[font][0];
            } else
            if(code == 253) {
                // Skips the index byte so it is never measured as a glyph.
                pos++;
                if(subs != null) {
                    int index = text[pos] & 0xff;
                    if(index < subs.length && subs[index] != null)
                        if(subs[index] instanceof TextObject)
                            total += ((TextObject)subs[index]).getWidth() + fontMetrics[font][0];
                        else
                        if(subs[index] instanceof Widget)
                            total += ((Widget)subs[index]).getWidth();
                }
            }
        }

        // A trailing optional break adds the width of glyph 17, which appendInt also writes as a
        // minus sign. Otherwise the spacing after the last glyph is removed, so widths 5 and 6
        // with spacing 1 give 5+1+6+1-1 = 12.
        int last = text[to - 1] & 0xff;
        if(last == 254)
            total += charWidths[font][17] & 0xff;
        else
        if(text[to - 1] != 0)
            total -= fontMetrics[font][0];
        return total;
    }

    static int getLineHeight(int font) {
        return fontMetrics[font][2];
    }

    /**
     * Grows by the shortfall rounded to step, plus one step: length 4, size 5, step 3 gives
     * ((1/3)+1)*3 = 3 extra, for length 7. A null array with a positive size gets the larger of
     * step and size.
     */
    static int[] ensureCapacity(int values[], int size, int step) {
        if(size > 0 && values == null)
            return new int[step > size ? step : size];
        if(values.length < size) {
            int extra = (((size - values.length) / step) + 1) * step;
            int grown[] = new int[values.length + extra];
            System.arraycopy(values, 0, grown, 0, values.length);
            return grown;
        } else {
            return values;
        }
    }

    /**
     * Returns the same array when it already holds size bytes; otherwise returns a larger copy
     * whose new tail is zero, which the drawing code treats as spaces.
     */
    static Object ensureBytes(Object data, int size) {
        byte grown[] = null;
        int copied = 0;
        if(data == null) {
            grown = new byte[size];
        } else {
            int length = ((byte[])data).length;
            if(size > length) {
                grown = new byte[size];
                copied = length;
                System.arraycopy(data, 0, grown, 0, length);
            }
        }
        if(grown != null) {
            for(int n = copied; n < grown.length; n++)
                grown[n] = 0;

            return grown;
        } else {
            return data;
        }
    }

    /**
     * Bytes after which a word boundary may be taken: the space (0) and the listed glyph indices.
     */
    private static boolean isBreakChar(int code) {
        return code == 0 || code == 17 || code == 19 || code == 20 || code == 21 || code == 22 || code == 25 || code == 24 || code == 26;
    }

    /**
     * Scans for break opportunities and keeps lastBreak as the furthest one that still fits; when
     * a segment exceeds maxWidth, the line ends at lastBreak and scanning restarts from there.
     */
    private void wrap(int maxWidth, int flags) {
        width = 0;
        if(end == start) {
            lineCount = 1;
            return;
        }
        lineCount = 0;
        boolean trimTrailing = (flags & 1) == 0;
        int lineStart = start;
        int lastBreak = start;
        int pos = start;
        // 255: forced line break, 254: optional hyphen break, 253: substitute index follows
        while(lineStart < end) {
            int breakType;
            // Stops at the position after a break: type 1 after a forced break (255), type 2 after
            // an optional hyphen (254), type 0 where a break byte is followed by a non-break byte,
            // and -1 at the end of the text.
            for(breakType = -1; ++pos < end;) {
                byte text[] = (byte[])bytes;
                int current = text[pos] & 0xff;
                int previous = text[pos - 1] & 0xff;
                // The byte after 253 is a substitute index, not a code, so no break is taken right
                // after 253.
                if(previous == 253)
                    continue;
                else
                if(previous == 255) {
                    breakType = 1;
                    break;
                } else
                if(previous == 254) {
                    breakType = 2;
                    break;
                } else
                if(isBreakChar(previous) && !isBreakChar(current)) {
                    breakType = 0;
                    break;
                }
            }

            int lineWidth;
            // With no wrap width, only final and forced segments need a width; word and hyphen
            // boundaries are just recorded.
            if(maxWidth > 0 || breakType == -1 || breakType == 1) {
                lineWidth = measure(bytes, fontIndex, lineStart, pos, trimTrailing, substitutes);
            } else {
                lineWidth = 0;
            }
            if(maxWidth > 0 && lineWidth > maxWidth) {
                // A single word wider than maxWidth has nowhere to break, so it throws.
                if(lineStart == lastBreak)
                    throw new IllegalStateException((new StringBuffer()).append("Word too long").append("").toString());
                // A width of -1 makes addLine measure the line itself, and pos is reset so the
                // overflowing segment is scanned again on the new line. With maxWidth 50 and words
                // 30 wide, the first word fits, adding the second overflows, and line one ends
                // after the first word.
                addLine(lastBreak, -1, trimTrailing);
                pos = lastBreak;
                lineStart = lastBreak;
            } else {
                if(breakType == -1) {
                    // Text with no forced or overflow break stays one line without lineBreaks, and
                    // paintLines draws it from start to end.
                    if(lineCount == 0) {
                        lineCount = 1;
                        width = (short)lineWidth;
                        return;
                    }
                    addLine(pos, lineWidth, trimTrailing);
                    return;
                }
                // A forced break ends the line at pos with the width just measured, and the next
                // line starts there.
                if(breakType == 1) {
                    addLine(pos, lineWidth, trimTrailing);
                    lineStart = pos;
                }
                lastBreak = pos;
            }
        }

    }

    /**
     * The line starts at start for the first line, else at the previous break. Break position 12
     * and width 80 pack as (12 << 16) | 80 = 786512, so both must fit in 16 bits.
     */
    private void addLine(int breakPos, int lineWidth, boolean trimTrailing) {
        if(lineWidth < 0) {
            int lineStart = lineCount == 0 ? start : lineBreaks[lineCount - 1] >>> 16;
            lineWidth = measure(bytes, fontIndex, lineStart, breakPos, trimTrailing, substitutes);
        }
        lineCount++;
        lineBreaks = ensureCapacity(lineBreaks, lineCount, 1);
        lineBreaks[lineCount - 1] = breakPos << 16 | lineWidth & 0xffff;
        if(lineWidth > width)
            width = (short)lineWidth;
    }

    static void paint(Graphics g, int id, int x, int y, boolean center, int visibleWidth) {
        if(id < 0)
            return;
        // Unmeasured entries are laid out first, so paintObject finds a width or a slot in
        // entryFlags.
        if(entryFlags[id & 0xffff] == 0)
            layoutEntry(id, 0);
        paintObject(g, id, x, y, center, visibleWidth);
    }

    void paint(Graphics g, int x, int y, boolean center, int visibleWidth) {
        paintLines(g, x, y, center, visibleWidth);
    }

    /**
     * Object entries draw their own lines; a plain entry is one line, drawn with its cached width
     * only when it overlaps the vertical clip.
     */
    private static void paintObject(Graphics g, int id, int x, int y, boolean center, int visibleWidth) {
        int index = id & 0xffff;
        int flags = entryFlags[index];
        if(flags < 0) {
            activeObjects[-(flags + 1)].paintLines(g, x, y, center, visibleWidth);
        } else {
            int height = lineHeights[entryFontIdxs[index]];
            if(!(y >= GameScreen.clipBottom || y + height <= GameScreen.clipY)) {
                short from = tableOffsets[index];
                short to = tableOffsets[index + 1];
                paintRun(g, stringTable, entryFontIdxs[index], from, to, x, y, flags, center, visibleWidth, null);
            }
        }
    }

    /**
     * A single-line layout draws the whole range. Rows outside the vertical clip are not drawn,
     * but their bytes still count against the budget so later text is revealed in order.
     */
    private void paintLines(Graphics g, int x, int y, boolean center, int visibleWidth) {
        if(lineCount == 0)
            setFontAndLayout(fontIndex, 0, 0);
        if(lineCount == 1) {
            if(y < GameScreen.clipBottom && start < end && y + lineHeights[fontIndex] > GameScreen.clipY)
                paintRun(g, bytes, fontIndex, start, end, x, y, width, center, visibleWidth, substitutes);
            else
            if(clipLimit >= 0) {
                clipProgress += end - start;
                if(clipProgress >= clipLimit)
                    clipProgress = clipLimit;
            }
            return;
        }
        int lineStart = start;
        for(int line = 0; line < lineCount; line++) {
            // Rows below the clip end the painting.
            if(y > GameScreen.clipBottom)
                return;
            int lineEnd = lineBreaks[line] >>> 16;
            // Empty rows and rows above the clip are skipped but still use up budget; painting
            // stops once it is used up.
            if(lineStart >= lineEnd || y + lineHeights[fontIndex] <= GameScreen.clipY) {
                if(clipLimit >= 0) {
                    clipProgress += lineEnd - lineStart;
                    if(clipProgress >= clipLimit) {
                        clipProgress = clipLimit;
                        return;
                    }
                }
            } else {
                int lineWidth = lineBreaks[line] & 0xffff;
                paintRun(g, bytes, fontIndex, lineStart, lineEnd, x, y, lineWidth, center, visibleWidth, substitutes);
            }
            lineStart = lineEnd;
            y += lineHeights[fontIndex];
        }

    }

    /**
     * Draws bytes from..to at x, y. fullWidth is the run's laid-out width, and visibleWidth, when
     * positive and narrower, is the window the text scrolls within.
     */
    private static void paintRun(Graphics g, Object data, int font, int from, int to, int x, int y, int fullWidth, 
            boolean center, int visibleWidth, Object subs[]) {
        boolean complete = true;
        // The budget may cut the run short, and complete records whether it did, so the trailing
        // hyphen is drawn only for whole runs. With limit 10, progress 7 and from 20, to is cut to
        // 23.
        if(clipLimit >= 0) {
            if(clipProgress >= clipLimit)
                return;
            int limit = from + (clipLimit - clipProgress);
            if(limit < to) {
                to = limit;
                complete = false;
            }
            clipProgress += to - from;
        }
        if(visibleWidth <= 0 || visibleWidth > fullWidth)
            visibleWidth = fullWidth;
        boolean clipped = false;
        int savedClipX = GameScreen.clipX;
        int savedClipWidth = GameScreen.clipWidth;
        // Centering uses the visible width.
        if(center)
            x -= visibleWidth >> 1;
        // Runs entirely left or right of the clip are skipped, although their bytes were already
        // counted against the budget.
        if(x + visibleWidth < GameScreen.clipX || x >= GameScreen.clipRight)
            return;
        // A narrower window clips to itself and shifts the text by scrollOffset; the saved
        // horizontal clip is restored at the end.
        if(visibleWidth < fullWidth) {
            GameScreen.clipIntersect(g, x, GameScreen.clipY, visibleWidth, GameScreen.clipHeight);
            x += scrollOffset(fullWidth, visibleWidth);
            clipped = true;
        }
        // Glyphs are drawn lowered by metric [3].
        int textY = y + fontMetrics[font][3];
        byte text[] = (byte[])data;
        int pos;
        // Stops once the pen passes clipRight.
        for(pos = from; pos < to && x <= GameScreen.clipRight; pos++)
            if(text[pos] != 0) {
                int code = text[pos] & 0xff;
                if(code < 253) {
                    int charWidth = charWidths[font][code] & 0xff;
                    // Glyphs ending left of clipX are not drawn, but still advance the pen.
                    if(x + charWidth > GameScreen.clipX)
                        fonts[font].drawFrame(g, x, textY, code, (byte)0);
                    x += charWidth + fontMetrics[font][0];
                } else
                if(code == 253) {
                    pos++;
                    if(subs != null) {
                        int index = text[pos] & 0xff;
                        if(index < subs.length && subs[index] != null) {
                            if(subs[index] instanceof TextObject) {
                                TextObject inner = (TextObject)subs[index];
                                // Substitutes are centred vertically on the line: a 20-pixel
                                // object in a 12-pixel line is drawn 4 pixels higher.
                                inner.paintLines(g, x, y - (inner.getHeight() - lineHeights[font] >> 1), false, 0);
                                x += inner.getWidth() + fontMetrics[font][0];
                            } else
                            if(subs[index] instanceof Widget) {
                                Widget widget = (Widget)subs[index];
                                widget.renderAt(g, x, y - (widget.getHeight() - lineHeights[font] >> 1));
                                x += widget.getWidth();
                            }
                        }
                    }
                }
            } else {
                // A space advances by the space width with no spacing.
                x += charWidths[font][0] & 0xff;
            }

        // The hyphen for an optional break is drawn only when the whole run was drawn up to its
        // last byte.
        if(complete && pos == to && (text[to - 1] & 0xff) == 254) {
            int hyphenWidth = charWidths[font][17] & 0xff;
            if(x < GameScreen.clipRight && x + hyphenWidth > GameScreen.clipX)
                fonts[font].drawFrame(g, x, textY, 17, (byte)0);
        }
        if(clipped)
            GameScreen.setClipRect(g, savedClipX, GameScreen.clipY, savedClipWidth, GameScreen.clipHeight);
    }

    /**
     * Draws one glyph and counts it as one byte of the budget; code 0 draws nothing but still
     * counts.
     */
    static void paintImage(Graphics g, int code, int font, int x, int y) {
        if(clipLimit >= 0) {
            if(clipProgress >= clipLimit)
                return;
            clipProgress++;
        }
        if(code != 0) {
            int textY = y + fontMetrics[font][3];
            fonts[font].drawFrame(g, x, textY, code, (byte)0);
        }
    }

    /**
     * Returns a horizontal shift in the range -overflow..0, driven by GameScreen.scrollClock. With
     * overflow 30 and scrollClock 10: period 70, (10-70+20)%140+70 = 30, and 20-30 gives -10.
     */
    static int scrollOffset(int fullWidth, int visibleWidth) {
        int overflow = fullWidth - visibleWidth;
        int period = overflow + 40;
        int offset = (GameScreen.scrollClock - period + 20) % (period << 1) + period;
        // Offsets within 20 either way become 0, which holds the text still; larger ones become 20
        // - offset, and smaller ones move 20 toward zero before the clamp to -overflow.
        if(offset > 20)
            offset = 20 - offset;
        else
        if(offset < -20)
            offset += 20;
        else
            offset = 0;
        if(offset < -overflow)
            offset = -overflow;
        return offset;
    }

    static int indexOfChar(char ch, int font) {
        // A space maps to glyph 0; other characters give their char map position, or -1 when
        // absent.
        return ch != ' ' ? charMaps[font].indexOf(ch) : 0;
    }

    static int byteAt(int index, int offset) {
        // Raw signed byte at offset within entry index.
        offset = offset + tableOffsets[index];
        return ((byte[])stringTable)[offset];
    }

    void appendChar(char ch, int offset, boolean insert) {
        int index = charMaps[fontIndex].indexOf(ch);
        // Characters in the font's map take one byte; others take five.
        int length = index >= 0 ? 1 : 5;
        endOffset = offset + length;
        if(insert) {
            insertGap(offset, length, false);
        } else {
            bytes = ensureBytes(bytes, endOffset);
            if(endOffset > end)
                end = (short)endOffset;
        }
        byte text[] = (byte[])bytes;
        if(index >= 0) {
            text[offset] = (byte)index;
        } else {
            // escape code followed by the four hex nibbles of the character
            text[offset++] = 18;
            text[offset++] = (byte)(ch >>> 12 & 0xf);
            text[offset++] = (byte)(ch >>> 8 & 0xf);
            text[offset++] = (byte)(ch >>> 4 & 0xf);
            text[offset++] = (byte)(ch & 0xf);
        }
    }

    static TextObject create(int value, int minDigits) {
        // Builds a new object holding the digits of value, padded with zeros to minDigits.
        TextObject textObject = new TextObject();
        textObject.appendInt(value, minDigits, 0, false);
        return textObject;
    }

    void appendInt(int value, int minDigits, int offset, boolean insert) {
        int digits = 1;
        int divisor;
        // The first loop counts digits and leaves divisor at 10^digits, and the second pads up to
        // minDigits. Digits are stored as digit + 1, so 42 with minDigits 4 ends with divisor
        // 10000 and writes bytes 1, 1, 5, 3.
        for(divisor = 10; value / divisor != 0; divisor *= 10)
            digits++;

        for(; minDigits > digits; divisor *= 10)
            digits++;

        // A negative value takes one extra byte, written as 17 before the magnitude.
        int length = value >= 0 ? digits : digits + 1;
        endOffset = offset + length;
        if(insert) {
            insertGap(offset, length, false);
        } else {
            bytes = ensureBytes(bytes, endOffset);
            if(endOffset > end)
                end = (short)endOffset;
        }
        byte text[] = (byte[])bytes;
        if(value < 0) {
            text[offset] = 17;
            offset++;
            value = -value;
        }
        while(digits > 0) {
            divisor /= 10;
            int digit = value / divisor;
            text[offset] = (byte)(digit + 1);
            value -= digit * divisor;
            digits--;
            offset++;
        }
    }

    void appendString(String s, int offset, boolean insert) {
        appendChars(s, 0, s.length(), offset, insert);
    }

    void setText(String s) {
        // The old bytes are deleted first, so the new text starts at offset 0.
        clearAll();
        appendString(s, 0, false);
    }

    void appendChars(String s, int from, int length, int offset, boolean insert) {
        // Every character yields exactly one byte, including both characters of a '%' pair, so
        // length bytes are reserved up front.
        endOffset = offset + length;
        if(insert) {
            insertGap(offset, length, false);
        } else {
            bytes = ensureBytes(bytes, endOffset);
            if(endOffset > end)
                end = (short)endOffset;
        }
        byte text[] = (byte[])bytes;
        int n = 0;
        int pos = offset;
        for(; n < length; n++) {
            char ch = s.charAt(from + n);
            if(ch == '\n') {
                text[pos] = -1;
            } else
            if(ch == '_') {
                text[pos] = -2;
            } else
            if(ch == '%') {
                text[pos] = -3;
                if(n + 1 < length) {
                    n++;
                    pos++;
                    text[pos] = (byte)s.charAt(from + n);
                } else {
                    // A '%' as the last character has no index and throws.
                    throw new IllegalStateException();
                }
            } else {
                int index = charMaps[fontIndex].indexOf(ch);
                if(index >= 0)
                    text[pos] = (byte)index;
                else
                    text[pos] = 21;
            }
            pos++;
        }

    }

    void appendSlot(int id, int offset, boolean insert) {
        // A negative id writes nothing and only sets endOffset.
        if(id < 0) {
            endOffset = offset;
            return;
        }
        int index = id & 0xffff;
        int from = tableOffsets[index];
        int length = tableOffsets[index + 1];
        length -= from;
        endOffset = offset + length;
        if(insert) {
            insertGap(offset, length, false);
        } else {
            bytes = ensureBytes(bytes, endOffset);
            if(endOffset > end)
                end = (short)endOffset;
        }
        System.arraycopy(stringTable, from, bytes, offset, length);
    }

    void appendObject(TextObject other, int offset, boolean insert) {
        appendRange(other, other.start, other.end, offset, insert);
    }

    /**
     * from and to are absolute indices into the other object's bytes; an empty range returns
     * without changing endOffset.
     */
    void appendRange(TextObject other, int from, int to, int offset, boolean insert) {
        if(to == from)
            return;
        int length = to - from;
        endOffset = offset + length;
        if(insert) {
            insertGap(offset, length, false);
        } else {
            bytes = ensureBytes(bytes, endOffset);
            if(endOffset > end)
                end = (short)endOffset;
        }
        System.arraycopy(other.bytes, from, bytes, offset, length);
    }

    void appendByte(int value, int offset, boolean insert) {
        // Inserts a byte when asked or when writing at the end; otherwise overwrites in place
        // without changing end.
        if(insert || offset == end)
            insertGap(offset, 1, false);
        ((byte[])bytes)[offset] = (byte)value;
        endOffset = offset + 1;
    }

    /**
     * A negative length deletes, moving the tail from offset left by -length: with end 10,
     * deleteRange(2, 3) calls insertGap(5, -3), moves five bytes from 5 to 2 and leaves end at 7.
     * The array never shrinks.
     */
    void insertGap(int offset, int length, boolean clear) {
        int newEnd = end + length;
        bytes = ensureBytes(bytes, newEnd);
        if(offset < end)
            System.arraycopy(bytes, offset, bytes, offset + length, end - offset);
        end = (short)newEnd;
        if(clear && length > 0)
            zeroRange(offset, length);
    }

    void clearAll() {
        // Deletes start..end, leaving end equal to start.
        deleteRange(start, end - start);
    }

    void deleteRange(int offset, int length) {
        insertGap(offset + length, -length, false);
    }

    void zeroRange(int offset, int length) {
        if(bytes == null)
            return;
        byte text[] = (byte[])bytes;
        // A length of -1 clears to the end of the array.
        int to = length == -1 ? text.length : offset + length;
        for(int n = offset; n < to; n++)
            text[n] = 0;

    }

    static int withOffset(int id, int delta) {
        // Adds delta to the 16-bit index and keeps the high bits, so 0x01000005 with delta 2 gives
        // 0x01000007; the sum must stay below 0x10000 or it carries into bit 16.
        return id & 0xffff0000 | (id & 0xffff) + delta;
    }

    static void setClipLimit(int limit) {
        // A negative limit turns the budget off; progress is reset so counting starts again.
        clipLimit = limit;
        clipProgress = 0;
    }

    static int getClipRemaining() {
        // Bytes still allowed to be drawn under the current limit.
        return clipLimit - clipProgress;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
