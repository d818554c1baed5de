/*
 * Loads a tagged binary sprite sheet from a stream and draws its frames through MIDP Graphics.
 * load reads a small header, then a run of sheet-level chunks (frame rectangles, atlas offsets,
 * anchor, payloads, palette checks, properties), then image data. The image data is either one
 * atlas PNG for the whole sheet or one PNG per frame, each rebuilt by decodePng and optionally
 * re-created once per palette. For an atlas, bakeSourceImages then cuts each frame into its own
 * RGB image. Drawing and pixel reads take 1-based frame numbers whose sign remaps the transform,
 * resolved through getFrameRect.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
	/**
	 * Indexed as flipTable[row][transform]; drawFrame uses a row of it to remap the caller's
	 * transform when the frame number is negative, so each row needs eight entries, one per
	 * transform code.
	 */
	static final byte[][] flipTable =
	{
		{1, 0, 3, 2, 6, 7, 4, 5},
		{2, 3, 0, 1, 5, 4, 7, 6},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 5, 6, 7, 0, 1, 2, 3},
		{5, 4, 7, 6, 2, 3, 0, 1},
		{6, 7, 4, 5, 1, 0, 3, 2},
		{7, 6, 5, 4, 3, 2, 1, 0}
	};

	private static final byte[] pngHeader = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
	/**
	 * Appended after the stored chunk bytes when decodePng rebuilds an image.
	 */
	private static final byte[] pngTrailer = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82};
	// Offset just past the PNG signature and the 25-byte IHDR chunk
	private static final int pngHeaderLength = pngHeader.length + 25;

	/**
	 * One image per frame, except while sourceOffsets is set: then frames[0] holds the whole atlas
	 * and frames are cut from it by offset.
	 */
	private Image[] frames = null;
	private Image[] overlays = null;
	/**
	 * Cell size as {0, 0, width, height}, or GameScreen.hitboxOffsets when the header gives a zero
	 * width or height; tiling, centering and getPixels bounds all use it.
	 */
	short[] defaultRect = null;
	/**
	 * Per-frame {x, y, w, h} of the stored image inside the cell; a null table or row means the
	 * frame uses defaultRect.
	 */
	private short[][] frameRects = null;
	private short[][] hitBoxes = null;
	private short[] anchor = null;
	byte[][] payloads = null;
	byte[] payloadTypes = null;
	int frameCount = 0;
	/**
	 * Each entry packs the frame's atlas position as (x << 16) | y, unpacked with >>> 16 and &
	 * 0xffff; e.g. x 32, y 16 gives 0x00200010.
	 */
	private int[] sourceOffsets = null;
	/**
	 * Sheet-level property slots filled by readProperty: 0 int array, 1 rect list, 2 string, 3
	 * four colour bytes.
	 */
	private Object[] properties = null;
	private Object[][] frameProperties = null;
	private static int[] scratchRect = new int[4];
	static boolean loaded = false;

	private void load(InputStream in, byte[][] palettes, int progress)
	{
		try
		{
			GameScreen.animStart = 0L;

			// No palettes counts as one image per decode, so alternatePalettes below gets zero
			// slots.
			int paletteCount = (palettes == null ? 1 : palettes.length);

			// Header: frame count, cell width, cell height, then one value read and discarded.
			frameCount = ResourceLoader.readShort(in);
			short frameWidth = (short) ResourceLoader.readWide(in);
			short frameHeight = (short) ResourceLoader.readWide(in);
			ResourceLoader.readWide(in);

			defaultRect = (frameWidth == 0 || frameHeight == 0 ? GameScreen.hitboxOffsets : new short[]
					{0, 0, frameWidth, frameHeight});

			short numChunks = ResourceLoader.readShort(in);
			short offsetXDiff = 0;
			short offsetYDiff = 0;
			byte[] imageData = null;
			Object image = null;
			boolean indexedFormat = false;
			boolean autoRgba = true;

			for (int i = 0; i < numChunks; i++)
			{
				// Negative ids carry a length read with readWide, others with readShort; per-frame
				// sub-chunks use the same rule.
				byte chunkId = (byte) in.read();
				int chunkLength;
				if (chunkId < 0)
				{
					chunkLength = ResourceLoader.readWide(in);
				}
				else
				{
					chunkLength = ResourceLoader.readShort(in);
				}
				// Most layouts come in two ids, one reading values with readShort and one with
				// readWide; here -18/-19 give frame x, y and -16/-17 give w, h. Because
				// setFrameRect writes only non-zero values, both kinds can combine into one rect.
				if (chunkId == -18)
				{
					for (int f = 0; f < this.frameCount; f++)
					{
						frameRects = setFrameRect(frameRects, f, ResourceLoader.readShort(in), ResourceLoader.readShort(in), 0, 0);
					}
				}
				else if (chunkId == -19)
				{
					for (int f = 0; f < this.frameCount; f++)
					{
						frameRects = setFrameRect(frameRects, f, (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in), 0, 0);
					}
				}
				else if (chunkId == -16)
				{
					for (int f = 0; f < this.frameCount; f++)
					{
						frameRects = setFrameRect(frameRects, f, 0, 0, ResourceLoader.readShort(in), ResourceLoader.readShort(in));
					}
					indexedFormat = true;
				}
				else if (chunkId == -17)
				{
					for (int f = 0; f < this.frameCount; f++)
					{
						frameRects = setFrameRect(frameRects, f, 0, 0, (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in));
					}
					indexedFormat = true;
				}
				else if (chunkId == -14)
				{
					// Explicit atlas positions, one packed int per frame; any of these chunks
					// switches the sheet to a single shared atlas image.
					sourceOffsets = new int[this.frameCount];
					for (int f = 0; f < sourceOffsets.length; f++)
					{
						sourceOffsets[f] = (ResourceLoader.readShort(in) << 16) | ResourceLoader.readShort(in);
					}
					indexedFormat = true;
				}
				else if (chunkId == -15)
				{
					sourceOffsets = new int[this.frameCount];
					for (int f = 0; f < sourceOffsets.length; f++)
					{
						sourceOffsets[f] = (ResourceLoader.readWide(in) << 16) | ResourceLoader.readWide(in);
					}
					indexedFormat = true;
				}
				else if (chunkId == 3)
				{
					// Grid steps used after decoding to compute atlas positions when no explicit
					// offsets were given.
					offsetXDiff = ResourceLoader.readShort(in);
					offsetYDiff = ResourceLoader.readShort(in);
					indexedFormat = true;
				}
				else if (chunkId == 10)
				{
					offsetXDiff = (short) ResourceLoader.readWide(in);
					offsetYDiff = (short) ResourceLoader.readWide(in);
					indexedFormat = true;
				}
				else if (chunkId == 1)
				{
					anchor = new short[]
					{
							ResourceLoader.readShort(in), ResourceLoader.readShort(in), ResourceLoader.readShort(in), ResourceLoader.readShort(in)
					};
				}
				else if (chunkId == 8)
				{
					anchor = new short[]
					{
							(short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in)
					};
				}
				else if (chunkId == -1)
				{
					// Each payload is a type then a byte count; a count of zero or less stores
					// null instead of an empty array.
					short numPayloads = ResourceLoader.readShort(in);
					payloadTypes = new byte[numPayloads];
					payloads = new byte[numPayloads][];
					for (int p = 0; p < numPayloads; p++)
					{
						payloadTypes[p] = (byte) ResourceLoader.readShort(in);
						short payloadSize = ResourceLoader.readShort(in);
						if (payloadSize > 0)
						{
							payloads[p] = new byte[payloadSize];
							ResourceLoader.readFully(in, payloads[p], 0, payloads[p].length, 0);
						}
						else
						{
							payloads[p] = null;
						}
					}
				}
				else if (chunkId == -2)
				{
					// Raw bytes that decodePng splices into every PNG it rebuilds, right after the
					// stored header bytes.
					imageData = new byte[chunkLength];
					ResourceLoader.readFully(in, imageData, 0, imageData.length, 0);
				}
				else if (chunkId == 6)
				{
					ResourceLoader.readShort(in);
					int expectedEntries = ResourceLoader.readWide(in);
					if (palettes == null)
					{
						throw new IllegalArgumentException("Palette error");
					}
					// When chunk 6 is present, every palette must match the declared length, so
					// each fits the slot decodePng sizes from palettes[0].
					for (int p = 0; p < palettes.length; p++)
					{
						if (palettes[p].length != expectedEntries)
						{
							throw new IllegalArgumentException("Palette size error");
						}
					}
				}
				else
				{
					// Any other id goes to readProperty, which keeps known tags and skips the rest
					// by chunkLength.
					properties = readProperty(properties, chunkId, chunkLength, in);
				}
			}

			// With autoRgba set this keeps one slot per frame, even for an atlas, so
			// bakeSourceImages can replace the atlas with cut frames.
			frames = new Image[indexedFormat && !autoRgba ? 1 : this.frameCount];
			Image[] alternatePalettes = new Image[paletteCount - 1];
			Object hitboxRects = null;
			int totalProgress = progress;

			if (indexedFormat)
			{
				int pngSize = ResourceLoader.readInt(in);
				if (pngSize > 0)
				{
					// The atlas takes the whole progress budget, so the per-frame loop below hands
					// out zero.
					frames[0] = decodePng(in, pngSize, imageData, palettes, alternatePalettes, totalProgress);
					totalProgress = 0;
				}
			}

			short[][] rawOverlayData = null;

			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
			{
				// Splits what is left evenly over the remaining frames, with the last frame taking
				// any remainder; e.g. 10 over 3 frames gives 3, then 7/2 = 3, then 4/1 = 4.
				// frameIndex < frameCount keeps the divisor at least 1.
				int progressChunk = totalProgress / (this.frameCount - frameIndex);
				totalProgress -= progressChunk;

				Object hitbox = null;
				short numSubChunks = ResourceLoader.readShort(in);
				for (int sc = 0; sc < numSubChunks; sc++)
				{
					byte subTag = (byte) in.read();
					int subLength = (subTag < 0 ? ResourceLoader.readWide(in) : ResourceLoader.readShort(in));
					if (subTag == 1)
					{
						hitBoxes = setFrameRect(hitBoxes, frameIndex, ResourceLoader.readShort(in), ResourceLoader.readShort(in), ResourceLoader.readShort(in), ResourceLoader.readShort(in));
					}
					else if (subTag == 8)
					{
						hitBoxes = setFrameRect(hitBoxes, frameIndex, (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in), (short) ResourceLoader.readWide(in));
					}
					else if (subTag == -4)
					{
						if (overlays == null)
						{
							overlays = new Image[frames.length];
						}
						// An overlay takes half of this frame's share, and the frame PNG gets the
						// rest.
						int overlayProgress = progressChunk / 2;
						progressChunk -= overlayProgress;
						overlays[frameIndex] = decodePng(in, subLength, imageData, palettes, alternatePalettes, overlayProgress);
					}
					else
					{
						// Called only so the per-frame table exists before the slot is written.
						getFrameProperties(frameIndex);
						frameProperties[frameIndex] = readProperty(frameProperties[frameIndex], subTag, subLength, in);
					}
				}
				if (!indexedFormat)
				{
					int pngSize = ResourceLoader.readInt(in);
					if (pngSize > 0)
					{
						frames[frameIndex] = decodePng(in, pngSize, imageData, palettes, alternatePalettes, progressChunk);
						int imgW = frames[frameIndex].getWidth();
						int imgH = frames[frameIndex].getHeight();
						// Records the decoded size when the frame already has a rect or its image
						// differs from the cell size; otherwise the frame keeps falling back to
						// defaultRect.
						if ((frameRects != null && frameRects[frameIndex] != null) || (imgW != defaultRect[2] || imgH != defaultRect[3]))
						{
							frameRects = setFrameRect(frameRects, frameIndex, 0, 0, imgW, imgH);
						}
					}
					else
					{
						frames[frameIndex] = null;
						if (frameRects == null)
						{
							frameRects = new short[this.frameCount][];
							for (int r = 0; r < frameRects.length; r++)
							{
								frameRects[r] = null;
							}
						}
						// An empty frame is marked with GameScreen.hitboxOffsets, which drawFrame
						// compares by reference to skip drawing.
						frameRects[frameIndex] = GameScreen.hitboxOffsets;
					}
				}
			}

			int[] atlasRgb = null;

			if (indexedFormat)
			{
				// Lays frames out left to right, wrapping at the atlas width; e.g. step 16 across,
				// 16 down, width 48 gives (0,0), (16,0), (32,0), (0,16).
				if (offsetXDiff != 0)
				{
					sourceOffsets = new int[this.frameCount];
					int atlasWidth = frames[0].getWidth();
					int offsetX = 0;
					int offsetY = 0;
					for (int i = 0; i < sourceOffsets.length; i++)
					{
						sourceOffsets[i] = (offsetX << 16) | offsetY;
						offsetX += offsetXDiff;
						if (offsetX >= atlasWidth)
						{
							offsetX = 0;
							offsetY += offsetYDiff;
						}
					}
				}

				if (autoRgba)
				{
					bakeSourceImages(allocScratch(atlasRgb));
				}
			}

			// Reports whatever part of the budget was not spent on decoding.
			GameScreen.advanceProgress(totalProgress);

		}
		catch (Throwable e)
		{
			// Lets checked exceptions such as IOException escape load without a throws clause, so
			// readFrom can throw them undeclared.
			throw sneakyThrow(e);
		}
	}

	static SpriteSheet readFrom(InputStream in, byte[][] palettes, int progress)
	{
		SpriteSheet result = new SpriteSheet();
		result.load(in, palettes, progress);
		return result;
	}

	static SpriteSheet readResource(String path, byte[][] palettes, int progress) throws IOException
	{
		SpriteSheet result = new SpriteSheet();
		// A missing resource yields null here and becomes an IOException naming the path.
		InputStream in = path.getClass().getResourceAsStream(path);
		if (in == null)
		{
			throw new IOException(path + " not found");
		}
		result.load(in, palettes, progress);
		in.close();
		in = null;
		return result;
	}

	// Rebuilds a PNG: signature, stored IHDR, palette bytes, remaining stored chunks, then an empty IEND chunk
	private static Image decodePng(InputStream in, int chunkLength, byte[] imageData, byte[][] palettes, Image[] alternatePalettes,
	                               int progress)
	{
		Image result = null;
		// Size of the slot between the stored header bytes and the rest: the imageData length,
		// else the first palette's length, else zero.
		int numIndexedColors = (imageData != null ? imageData.length : palettes != null ? palettes[0].length : 0);
		int remaining = progress;
		// Half the budget goes to reading the stream; the rest is spread over the images created
		// below.
		progress /= 2;
		// Layout: pngHeader, 25 stored bytes, the slot, the remaining chunkLength - 25 stored
		// bytes, then pngTrailer.
		byte[] pngDataExt = new byte[chunkLength + pngHeader.length + pngTrailer.length + numIndexedColors];

		System.arraycopy(pngHeader, 0, pngDataExt, 0, pngHeader.length);
		int copiedLength = pngHeader.length;
		ResourceLoader.readFully(in, pngDataExt, copiedLength, 25, 0);
		copiedLength += 25;
		if (imageData != null)
		{
			System.arraycopy(imageData, 0, pngDataExt, copiedLength, imageData.length);
		}
		// The slot is skipped even when imageData is null, leaving zeros there for the palette
		// copies below to overwrite.
		copiedLength += numIndexedColors;
		ResourceLoader.readFully(in, pngDataExt, copiedLength, chunkLength - 25, progress);
		copiedLength += chunkLength - 25;
		remaining -= progress;
		System.arraycopy(pngTrailer, 0, pngDataExt, copiedLength, pngTrailer.length);
		copiedLength += pngTrailer.length;
		if (palettes != null)
		{
			// E.g. 5 left with 2 palettes gives 2 per image; remaining shrinks by what
			// advanceProgress returns, and the leftover is reported at the end.
			int payloadSize = remaining / palettes.length;
			for (int i = 0; i < palettes.length; i++)
			{
				// Each palette overwrites the same slot at pngHeaderLength, so one buffer yields
				// one image per palette: the first is returned and the rest fill alternatePalettes
				// in order.
				System.arraycopy(palettes[i], 0, pngDataExt, pngHeaderLength, palettes[i].length);
				Image image = Image.createImage(pngDataExt, 0, pngDataExt.length);
				if (i == 0)
				{
					result = image;
				}
				else
				{
					alternatePalettes[i - 1] = image;
				}
				remaining -= GameScreen.advanceProgress(payloadSize);
			}
		}
		else
		{
			result = Image.createImage(pngDataExt, 0, pngDataExt.length);
		}
		GameScreen.advanceProgress(remaining);
		return result;
	}

	private int[] allocScratch(int[] atlasRgb)
	{
		// Sizes the scratch buffer to the largest frame area so one buffer serves every getRGB in
		// bakeSourceImages; e.g. rects 16x16 and 20x8 give 256 cells.
		if (atlasRgb == null)
		{
			int maxCells = 0;
			for (int f = 1; f <= frameCount; f++)
			{
				short[] rect = getFrameRect(f);
				int size = rect[2] * rect[3];
				if (size > maxCells)
				{
					maxCells = size;
				}
			}
			atlasRgb = new int[maxCells];
		}
		return atlasRgb;
	}

	private void bakeSourceImages(int[] scratchRgb)
	{
		if (sourceOffsets == null)
		{
			return;
		}
		// The atlas is kept in a local because frames[0] is replaced on the first iteration.
		Image atlas = frames[0];
		int srcXOffset = 0;
		int srcYOffset = 0;
		for (int f = 0; f < frameCount; f++)
		{
			short[] rect = getFrameRect(f + 1);
			// Frames of zero width get no image.
			if (rect[2] != 0)
			{
				if (sourceOffsets != null)
				{
					srcXOffset = sourceOffsets[f] >>> 16;
					srcYOffset = sourceOffsets[f] & 0xffff;
				}
				else
				{
					atlas = frames[f];
					srcXOffset = 0;
					srcYOffset = 0;
				}
				// Reads the frame's region from the atlas with scanlength equal to its width, then
				// wraps those pixels as an image with alpha.
				atlas.getRGB(scratchRgb, 0, rect[2], srcXOffset, srcYOffset, rect[2], rect[3]);
				frames[f] = Image.createRGBImage(scratchRgb, rect[2], rect[3], true);
			}
			else
			{
				frames[f] = null;
			}
		}
		// Clearing this switches drawFrame and getPixels to per-frame images.
		sourceOffsets = null;
	}

	private short[][] setFrameRect(short[][] rects, int frameIndex, int x, int y, int w, int h)
	{
		// Only non-zero values are written, so a zero leaves the existing value and an all-zero
		// call changes nothing, not even allocating the table. Callers must keep the returned
		// table, since it may be newly created.
		if ((x | y | w | h) != 0)
		{
			if (rects == null)
			{
				rects = new short[frameCount][];
				for (int r = 0; r < rects.length; r++)
				{
					rects[r] = null;
				}
			}
			if (rects[frameIndex] == null)
			{
				rects[frameIndex] = new short[4];
				for (int d = 0; d < rects[frameIndex].length; d++)
				{
					rects[frameIndex][d] = 0;
				}
			}
			if (x != 0)
			{
				rects[frameIndex][0] = (short) x;
			}
			if (y != 0)
			{
				rects[frameIndex][1] = (short) y;
			}
			if (w != 0)
			{
				rects[frameIndex][2] = (short) w;
			}
			if (h != 0)
			{
				rects[frameIndex][3] = (short) h;
			}
		}
		return rects;
	}

	private static Object[] readProperty(Object[] properties, int tag, int length, InputStream in) throws IOException
	{
		if (tag == -11)
		{
			// A count of rects, each a length followed by that many values.
			short numRects = ResourceLoader.readShort(in);
			short[][] rectData = new short[numRects][];
			for (int r = 0; r < numRects; r++)
			{
				rectData[r] = new short[ResourceLoader.readShort(in)];
				for (int d = 0; d < rectData[r].length; d++)
				{
					rectData[r][d] = (short) ResourceLoader.readWide(in);
				}
			}
			properties = setElement(properties, 1, rectData);
		}
		else if (tag == -9)
		{
			// Byte length divided by four gives the number of ints; e.g. length 12 reads three.
			int[] intArrayData = new int[length / 4];
			for (int i = 0; i < intArrayData.length; i++)
			{
				intArrayData[i] = ResourceLoader.readInt(in);
			}
			properties = setElement(properties, 0, intArrayData);
		}
		else if (tag == -20)
		{
			// The first four bytes are always colour bytes; e.g. length 10 adds (10 - 4) >> 1 = 3
			// characters.
			boolean isString = (length > 4);
			byte[] colorBytes = new byte[4];
			colorBytes[0] = (byte) in.read();
			colorBytes[1] = (byte) in.read();
			colorBytes[2] = (byte) in.read();
			colorBytes[3] = (byte) in.read();
			properties = setElement(properties, 3, colorBytes);

			if (isString)
			{
				// Remaining bytes are little-endian UTF-16 characters
				int stringLength = (length - 4) >> 1;
				StringBuffer stringBuffer = new StringBuffer(stringLength);
				for (int c = 0; c < stringLength; c++)
				{
					stringBuffer.append((char) (in.read() + (in.read() << 8)));
				}
				properties = setElement(properties, 2, stringBuffer.toString());
			}
		}
		else
		{
			ResourceLoader.skip(in, length);
		}
		return properties;
	}

	private static Object[] setElement(Object[] array, int position, Object data)
	{
		// Grows the array to position + 1 with null padding and copies old entries; e.g. null with
		// position 3 gives {null, null, null, data}. Callers must keep the returned array.
		if (array == null || position >= array.length)
		{
			Object[] newArray = new Object[position + 1];
			int startIndex = 0;
			if (array != null)
			{
				System.arraycopy(array, 0, newArray, 0, array.length);
				startIndex = array.length;
			}
			for (int idx = startIndex; idx < newArray.length; idx++)
			{
				newArray[idx] = null;
			}
			array = newArray;
		}
		array[position] = data;
		return array;
	}

	private Object[] getFrameProperties(int frameIndex)
	{
		if (frameProperties == null)
		{
			frameProperties = new Object[frameCount][];
			for (int idx = 0; idx < frameProperties.length; idx++)
			{
				frameProperties[frameIndex] = null;
			}
		}
		return frameProperties[frameIndex];
	}

	Object getProperty(int index)
	{
		// Null when no properties were read or the slot was never filled.
		return properties != null && index < properties.length ? properties[index] : null;
	}

	Object getFrameProperty(int frame, int propertyId)
	{
		// Frame numbers are 1-based, 0 means none, and a negative number names the same frame as
		// its absolute value.
		if (frame != 0)
		{
			if (frame < 0)
			{
				frame = -frame;
			}
			frame--;
			return frameProperties != null && frame < frameProperties.length && frameProperties[frame] != null &&
					propertyId < frameProperties[frame].length ? frameProperties[frame][propertyId] : null;
		}
		else
		{
			return null;
		}
	}

	short[] getFrameRect(int frame)
	{
		if (frame != 0)
		{
			if (frame < 0)
			{
				frame = -frame;
			}
			frame--;
			short[] rect = null;
			if (frameRects != null)
			{
				rect = frameRects[frame];
			}
			// The returned array is shared with the sheet, and several frames may return the same
			// defaultRect.
			return rect != null ? rect : defaultRect;
		}
		else
		{
			return GameScreen.hitboxOffsets;
		}
	}

	void drawTiled(Graphics g, int x, int y, int frame, byte transform, int repeatX, int repeatY)
	{
		int left = GameScreen.clipX - x;
		int right = left + GameScreen.clipWidth;
		int top = GameScreen.clipY - y;
		int bottom = top + GameScreen.clipHeight;
		// Column range covering the clip, in cells relative to x; e.g. cell width 16 with left -5
		// gives (-5 - 15) / 16 = -1, and right 40 gives 39 / 16 = 2.
		int startCol = (left - (defaultRect[2] - 1)) / defaultRect[2];
		int endCol = (right - 1) / defaultRect[2];
		// A positive repeat limits columns to 0..repeatX-1, a negative one to repeatX..-1 (tiles
		// before x), and zero leaves the range unbounded.
		if (repeatX > 0)
		{
			if (startCol < 0)
			{
				startCol = 0;
			}
			if (endCol > repeatX - 1)
			{
				endCol = repeatX - 1;
			}
		}
		else if (repeatX < 0)
		{
			if (startCol < repeatX)
			{
				startCol = repeatX;
			}
			if (endCol > -1)
			{
				endCol = -1;
			}
		}
		int startRow = (top - (defaultRect[3] - 1)) / defaultRect[3];
		int endRow = (bottom - 1) / defaultRect[3];
		if (repeatY > 0)
		{
			if (startRow < 0)
			{
				startRow = 0;
			}
			if (endRow > repeatY - 1)
			{
				endRow = repeatY - 1;
			}
		}
		else if (repeatY < 0)
		{
			if (startRow < repeatY)
			{
				startRow = repeatY;
			}
			if (endRow > -1)
			{
				endRow = -1;
			}
		}
		for (int row = startRow; row <= endRow; row++)
		{
			for (int col = startCol; col <= endCol; col++)
			{
				drawFrame(g, x + col * defaultRect[2], y + row * defaultRect[3], frame, transform);
			}
		}
	}

	void drawCentered(Graphics g, int x, int y, int frame, byte transform)
	{
		// Centres the cell, not the trimmed frame rect, on x, y.
		drawFrame(g, x - defaultRect[2] / 2, y - defaultRect[3] / 2, frame, transform);
	}

	void drawFrame(Graphics g, int x, int y, int frame, byte transform)
	{
		int drawX = x;
		int drawY = y;
		if (frame != 0)
		{
			short[] rect = getFrameRect(frame);
			// Empty frames and frame 0 resolve to this shared array and draw nothing.
			if (rect == GameScreen.hitboxOffsets)
			{
				return;
			}
			int frameIndex;
			boolean mirrored = false;
			if (frame < 0)
			{
				transform = flipTable[frame < 0 ? 1 : 0][transform];
				frameIndex = -frame - 1;
			}
			else
			{
				frameIndex = frame - 1;
			}
			if (transform != 0)
			{
				// Copies into the static scratchRect so transformRect can move the rect inside the
				// transformed cell without allocating per draw.
				scratchRect[0] = rect[0];
				scratchRect[1] = rect[1];
				scratchRect[2] = rect[2];
				scratchRect[3] = rect[3];
				transformRect(scratchRect, defaultRect[2], defaultRect[3], transform);
				drawX += scratchRect[0];
				drawY += scratchRect[1];
			}
			else if (mirrored)
			{
				drawX += defaultRect[2] - (rect[0] + rect[2]);
				drawY += rect[1];
			}
			else
			{
				drawX += rect[0];
				drawY += rect[1];
			}
			if (mirrored)
			{
				g.drawImage(overlays[frameIndex], drawX, drawY, 0);
			}
			else if (sourceOffsets == null)
			{
				if (transform != 0)
				{
					// Anchor 0 draws at the top-left of the region.
					g.drawRegion(frames[frameIndex], 0, 0, rect[2], rect[3], transform, drawX, drawY, 0);
				}
				else
				{
					g.drawImage(frames[frameIndex], drawX, drawY, 0);
				}
			}
			else
			{
				// Atlas drawing: the frame's packed offset selects its region of frames[0].
				int sourceX = sourceOffsets[frameIndex] >>> 16;
				int sourceY = sourceOffsets[frameIndex] & 0xffff;
				g.drawRegion(frames[0], sourceX, sourceY, rect[2], rect[3], transform, drawX, drawY, 0);
			}
		}
	}

	int[] getPixels(int frame, int x, int y, int width, int height, int[] rgbData, int offset, int scanlength)
	{
		int left = x;
		int top = y;
		int right = x + width;
		int bottom = y + height;
		// Requests must lie inside the cell, and scanlength must be at least the width, or
		// IllegalArgumentException is thrown.
		if (left < 0 || top < 0 || width < 0 || height < 0 || right > defaultRect[2] || bottom > defaultRect[3] ||
				scanlength < width)
		{
			throw new IllegalArgumentException();
		}
		if (width > 0 && height > 0)
		{
			// With no buffer, a tight width * height array is made, starting at 0 with scanlength
			// equal to width.
			if (rgbData == null)
			{
				offset = 0;
				rgbData = new int[width * height];
				scanlength = width;
			}
			short offsetX = 0;
			short offsetY = 0;
			int rectRight = 0;
			int rectBottom = 0;
			short[] rect = (frame != 0 ? getFrameRect(frame) : GameScreen.hitboxOffsets);
			offsetX = rect[0];
			offsetY = rect[1];
			rectRight = rect[0] + rect[2];
			rectBottom = rect[1] + rect[3];
			// If the request reaches outside the frame's stored rect, the whole output region is
			// zeroed first and the request is then clipped to that rect.
			if (left < offsetX || top < offsetY || right > rectRight || bottom > rectBottom)
			{
				int rowOffset = offset;
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						rgbData[rowOffset + col] = 0;
					}
					rowOffset += scanlength;
				}
				if (left < offsetX)
				{
					left = offsetX;
				}
				if (top < offsetY)
				{
					top = offsetY;
				}
				if (right > rectRight)
				{
					right = rectRight;
				}
				if (bottom > rectBottom)
				{
					bottom = rectBottom;
				}
			}
			if (left >= right || top >= bottom)
			{
				return rgbData;
			}
			// Converts cell coordinates to image coordinates; e.g. rect (4, 6, 20, 20) with
			// clipped left 4, top 6 reads from 0, 0.
			int clipLeft = left - offsetX;
			int clipRight = right - offsetX;
			int clipTop = top - offsetY;
			int clipBottom = bottom - offsetY;
			int imageIndex = frame - 1;
			// For an atlas, the frame's packed offset is added and frames[0] is read instead.
			if (sourceOffsets != null)
			{
				clipLeft += sourceOffsets[imageIndex] >>> 16;
				clipTop += sourceOffsets[imageIndex] & 0xffff;
				imageIndex = 0;
			}
			frames[imageIndex].getRGB(rgbData, offset, scanlength, clipLeft, clipTop, clipRight - clipLeft, clipBottom -
					clipTop);
			return rgbData;
		}
		else
		{
			return rgbData;
		}
	}

	static void transformRect(int[] rect, int containerWidth, int containerHeight, byte transform)
	{
		int oldTop;
		int oldLeft;
		// Transform codes are those of Graphics.drawRegion: 1 reflects the rect vertically, 2
		// horizontally, 3 both; e.g. 2 with container width 32, x 4, w 20 gives x 32 - 24 = 8.
		if (transform == 1)
		{
			rect[1] = containerHeight - (rect[1] + rect[3]);
		}
		else if (transform == 2)
		{
			rect[0] = containerWidth - (rect[0] + rect[2]);
		}
		else if (transform == 3)
		{
			rect[0] = containerWidth - (rect[0] + rect[2]);
			rect[1] = containerHeight - (rect[1] + rect[3]);
		}
		else
		{
			// Codes 4 to 7 swap the axes, so width and height are swapped at the end; e.g. 5 with
			// container height 32 and rect (4, 6, 20, 10) gives x 32 - 16 = 16, y 4, size 10 x 20.
			if (transform == 4)
			{
				oldLeft = rect[0];
				rect[0] = rect[1];
				rect[1] = oldLeft;
			}
			else if (transform == 5)
			{
				oldLeft = rect[0];
				rect[0] = containerHeight - (rect[1] + rect[3]);
				rect[1] = oldLeft;
			}
			else if (transform == 6)
			{
				oldTop = rect[1];
				rect[1] = containerWidth - (rect[0] + rect[2]);
				rect[0] = oldTop;
			}
			else
			{
				oldTop = containerHeight - (rect[1] + rect[3]);
				rect[1] = containerWidth - (rect[0] + rect[2]);
				rect[0] = oldTop;
			}
			int temp = rect[2];
			rect[2] = rect[3];
			rect[3] = temp;
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
