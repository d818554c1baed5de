/*
 * Loads resource packages from the classpath and keeps the game's options and saved data in record
 * stores. A package is read in one pass: readBlock takes its header table, then readObjects walks
 * the 6-byte entries in order, turning each into a sprite sheet, an image or a byte array, or
 * skipping it. The returned instance keeps the table and objects so lookups by id go through
 * findEntry. The static side holds eight options, validated by isAllowedKey, changed by
 * selectEntry and stored in "o", plus four data slots loaded lazily from "d" by syncData and
 * written back on a later call once marked dirty.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * An instance holds one opened package; all option and data-slot state is static and shared.
 */
final class ResourceLoader extends ScreenBase {
	
	/// Package layout: [header][datablock]
	/// [header]: short blocksize, then 6-byte entries
	/// { 24-bit size; byte type; short id; }
	/// [datablock]: entry data in header order, loaded as sprite sheet (type 1),
	/// image (type 14) or raw byte array
	
	private byte[] table=null;
	/**
	 * Parallel to table: objects[k] belongs to the k-th 6-byte entry and stays null where that
	 * entry was skipped.
	 */
	private Object[] objects=null;
	
	/**
	 * optionValues, optionDefaults, entries, kinds and renderers are all indexed by option number
	 * and have eight elements each.
	 */
	static int[] optionValues=null,optionDefaults=null,slots=null;
	static int sensorIndex=4;
	/**
	 * Range descriptor per option: -100 is a slider {range, minimum, step}, -101 the locale list,
	 * -102 a key binding, anything else a list of text ids indexed by the value; null has no
	 * range, and isAllowedKey rejects every value for it.
	 */
	static int[][] entries=null;
	/**
	 * isOptionOn reports false for any option whose kind is 0.
	 */
	static byte[] kinds=null;
	static TextObject[] renderers=null;
	/**
	 * Set whenever a data slot changes; syncData writes to the store only while it is set.
	 */
	private static boolean dirty;
	/**
	 * Null until the first syncData, then four slots, each null or a byte array.
	 */
	private static byte[][] dataSlots;
	
	
	static {
		slots=new int[]{
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			-1,
		};
		// Option 2 allows values 0 to 8, shown as 1+value, so its default 4 shows 5; option 7
		// allows 0 to 3, shown as 0, 90, 180 and 270.
		entries=new int[][]{
			new int[]{
				11,
				12,
			},
			new int[]{
				11,
				12,
			},
			new int[]{
				-100, // -100 = slider
				9, // Range
				1, // Minimum value
				1, // Step
			},
			new int[]{
				11,
				12,
			},
			new int[]{
				11,
				12,
			},
			new int[]{
				-101, // -101 = locale list
			},
			null,
			new int[]{
				-100, // -100 = slider
				4, // Range
				0, // Minimum value
				90, // Step
			},
		};
		kinds=new byte[]{
			3,
			3,
			3,
			3,
			3,
			0,
			1,
			0,
		};
		optionDefaults=new int[]{
			0,
			0,
			4,
			0,
			0,
			-1,
			0,
			0,
		};
		optionValues=new int[optionDefaults.length];
		renderers=new TextObject[optionDefaults.length];
		// Until loadOptions or selectEntry runs, every option holds its default.
		System.arraycopy(optionDefaults, 0, optionValues, 0, optionValues.length);
		
		dirty=false;
		dataSlots=null;
	}
	
	
	/**
	 * Big-endian 32-bit read; bytes 00 00 04 B0 give 1200.
	 */
	final static int readInt(byte[] buf,int pos){
		return ((buf[pos++]&0xFF)<<24)|((buf[pos++]&0xFF)<<16)|((buf[pos++]&0xFF)<<8)|(buf[pos]&0xFF);
	}
	/**
	 * Inverse of readInt(byte[],int); returns buf so a fresh array can be filled and used in one
	 * expression.
	 */
	final static byte[] writeInt(int value,byte[] buf,int pos){
		buf[  pos++]=(byte)(value>>24);
		buf[  pos++]=(byte)(value>>>16);
		buf[  pos++]=(byte)(value>>>8);
		buf[  pos]=(byte)(value);
		return buf;
	}
	/**
	 * Unsigned big-endian 16-bit value, 0 to 65535, used for entry ids.
	 */
	private static int readShort(byte[] byt,int pos) {
		return ((byt[  pos++]&0xff)<<8)|(byt[  pos]&0xff);
	}
	/**
	 * Unsigned big-endian 24-bit value, used for entry sizes up to 16777215.
	 */
	private static int readInt24(byte[] byt,int pos) {
		return ((byt[  pos++]&0xff)<<16)|((byt[  pos++]&0xff)<<8)|(byt[  pos]&0xff);
	}
	
	final static int readInt(InputStream is) throws IOException {
		return (is.read()<<24)|(is.read()<<16)|(is.read()<<8)|is.read();
	}
	
	/**
	 * Big-endian two-byte length, used as the header block size.
	 */
	final static int readWide(InputStream is) throws IOException {
		return (is.read()<<8)|is.read();
	}
	
	final static void writeShort(OutputStream os,int i) throws IOException {
		os.write((i>>>8)&0xff);
		os.write(i&0xff);
	}
	final static void writeInt(OutputStream os,int i) throws IOException {
		os.write(i>>>24);
		os.write((i>>>16)&0xff);
		os.write((i>>>8)&0xff);
		os.write(i&0xff);
	}
	
	final static short readShort(InputStream is) throws IOException {
		return (short)is.read();
	}
	
	/**
	 * Reads in chunks of at most 1024 bytes until len bytes arrive or the stream ends, returning
	 * the count, which can be below len. Each chunk advances progress by its share r*progress/len:
	 * len 3000 with progress 30 gives 10, 10 and 9 for chunks of 1024, 1024 and 952.
	 */
	final static int readFully(InputStream is, byte[] buf, int pos, int len,
			int progress) {
		try{
			int len2,count=0,r,remaining=progress;
			do{
				len2=len-count;
				if(len2>1024) len2=1024;
				// A read of 0 or -1 ends the loop instead of spinning.
				if((r=is.read(buf,pos,len2))<1) break;
				count+=r;
				pos+=r;
				if(remaining>0) remaining-=GameScreen.advanceProgress(r*progress/len);
			}while(count<len);
			// Finish progress to exact amount
			if(remaining>0) GameScreen.advanceProgress(remaining);
			return count;
		} catch(Throwable t){
			// sneakyThrow never returns; writing throw here only satisfies the compiler, and the
			// original exception leaves unchanged.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * InputStream.skip may skip fewer bytes than asked, so it loops until the total is reached or
	 * skip returns less than 1.
	 */
	final static void skip(InputStream is,int bytes) throws IOException {
		int skip=0,sk;
		while((sk=(int)is.skip(bytes-skip))>=1&&(skip+=sk)<bytes){
		}
	}
	
	
	/**
	 * tstr.getClass() is String.class, so a name without a leading slash resolves relative to the
	 * java.lang package.
	 */
	static byte[] loadBytes(String tstr) throws IOException {
		InputStream is;
		if((is=tstr.getClass().getResourceAsStream(tstr))==null){
			throw new IOException(tstr+" not found");
		}
		byte[] byt=readBlock(is);
		is.close();
		return byt;
	}
	
	/**
	 * A two-byte length caps the block at 65535 bytes, which limits a header to 10922 entries; a
	 * short read throws IOException.
	 */
	private static byte[] readBlock(InputStream is) throws IOException {
		byte[] byt=new byte[readWide(is)];
		if(readFully(is, byt, 0, byt.length, 0)!=byt.length) throw new IOException();
		return byt;
	}
	
	/**
	 * Progress is split by entry size: entries of 100 and 300 bytes with progress 40 get
	 * 40*100/400=10, then 30*300/300=30. With ids given, the loop stops once all of them are
	 * loaded, leaving later objects null and the rest of the stream unread.
	 */
	private static Object[] readObjects(InputStream is,byte[] entries,short[] id,
			boolean autoMalloc, int progress){
		try{
			byte[] data;
			int total,progress2,i,j,pos=0,len;
			boolean skip;
			
			if(id!=null){
				for(i=0;i<id.length;i++){
					// Ids are masked because they arrive as signed shorts while readShort yields 0
					// to 65535; an unknown id throws before any data is read.
					if(findEntry(entries,id[i]&0xffff)<0){
						throw new IOException("Invalid id "+id[i]);
					}
				}
			}
			total=sumEntryLengths(entries);
			// Number of requested entries loaded so far
			i=0;
			// One slot per 6-byte header entry.
			Object[] objects=new Object[entries.length/6];
			
			// Load objects
			for(int k=0;k<objects.length&&(id==null||i<id.length);k++){
				len=readInt24(entries,pos);
				// byte 3 = type, bytes 4-5 = id
				progress2=progress*len/total;
				progress-=progress2;
				total-=len;
				
				if(id!=null){
					skip=true;
					for(j=0;j<id.length;j++)if(readShort(entries,pos+4)==(id[j]&0xffff)){
						skip=false;
						break;
					}
				} else skip=false;
				
				// A skipped entry still spends its progress share so the total stays exact.
				if(skip){
					skip(is, len);
					
					objects[k]=null;
					GameScreen.advanceProgress(progress2);
				} else {
					i++;
					
					// SpriteSheet.readFrom reads the entry from the stream itself; the next
					// entry's data must start where it stops.
					if(entries[pos+3]==1){
						objects[k]=SpriteSheet.readFrom(is, null, progress2);
						GameScreen.collectGarbage();
					} else if(entries[pos+3]==14){
						data=new byte[len];
						readFully(is, data, 0, data.length, 0);
						objects[k]=Image.createImage(data,0,data.length);
						GameScreen.advanceProgress(progress2);
					} else {
						data=new byte[len];
						readFully(is, data, 0, data.length, progress2);
						objects[k]=data;
					}
				}
				// Advances by one entry whether it was loaded or skipped, keeping pos in step with
				// k.
				pos+=6;
			}
			return objects;
		} catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	
	/**
	 * Starts at offset 4, the id field of entry 0, and returns the entry index, so a match at x=16
	 * gives 2; with duplicate ids the first entry wins.
	 */
	private static int findEntry(byte[] entries, int search){
		int x;
		for(x=4;x<entries.length;x+=6){
			if(readShort(entries,x)==search) return (x/6);
		}
		return -1; // Not found
	}
	
	static int getEntryType(byte[] entries, int idx){
		return (entries[6*idx+3]);
	}
	
	static int getEntryId(byte[] entries,int idx){
		return readShort(entries,6*idx+4);
	}
	
	/**
	 * Total data size, the denominator for readObjects' progress split.
	 */
	private static int sumEntryLengths(byte[] entries){
		int x,total=0;
		for(x=0;x<entries.length;x+=6){
			total+=readInt24(entries,x);
		}
		return total;
	}
	
	/**
	 * ids null loads every entry; the instance keeps the header so later lookups by id work.
	 */
	static ResourceLoader open(String tstr,short[] ids,boolean autoMalloc,
			int progress){
		try{
			ResourceLoader storage;
			Object[] objects;
			byte[] entries;
			InputStream is;
			
			("ResourceLoader.open(\""+tstr+"\")").toString();
			storage=new ResourceLoader();
			if((is=tstr.getClass().getResourceAsStream(tstr))==null){
				throw new IOException(tstr+" not found");
			}
			
			// Read entries
			entries=readBlock(is);
			
			// Read actual objects
			objects=readObjects(is, entries, ids, false, progress);
			
			is.close();
			
			storage.table=entries;
			storage.objects=objects;
			return storage;
		} catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	
	
	static ResourceLoader openPak(String tstr,short[] ids,boolean autoMalloc,int progress) throws IOException {
		return open(tstr,ids,autoMalloc,progress);
	}

	/**
	 * Returns the stream positioned at the start of the entry's data, with the header read and
	 * earlier entries skipped; the caller must close it. When no entry matches, the stream is
	 * closed and null returned; resourceId is compared with the unsigned id.
	 */
	static InputStream openStream(String tstr,int resourceId,boolean autoMalloc) throws IOException {
		InputStream is;
		byte[] entries;
		int len,x;
		
		if((is=tstr.getClass().getResourceAsStream(tstr))==null){
			throw new IOException(tstr+" not found");
		}
		
		// Read entries
		entries=readBlock(is);
		
		// Find entry
		for(x=0;x<entries.length;x+=6){
			len=readInt24(entries,x);
			if(readShort(entries, x+4)==resourceId) return is;
			skip(is,len);
		}
		
		is.close();
		return null;
	}
	
	
	
	/**
	 * -1 when the package has no entry with this id.
	 */
	final int getType(int id){
		int idx;
		if((idx=findEntry(table, id))<0) return -1;
		return getEntryType(table,idx);
	}
	
	/**
	 * Null both for an unknown id and for an entry skipped at load time.
	 */
	private Object getObject(int id){
		int idx;
		if((idx=findEntry(table, id))<0) return null;
		return objects[idx];
	}
	
	/**
	 * A non-null object of another type raises ClassCastException.
	 */
	final SpriteSheet getSheet(int id){
		return (SpriteSheet)getObject(id);
	}
	
	/**
	 * Puts each loaded type-1 sheet into dest at its id plus pad, so id 3 with pad -1 lands in
	 * dest[2]; targets outside dest are ignored.
	 */
	final void loadSheets(int filter,int pad,Object[] dest){
		int pos,x,m,idx;
		pos=idx=0;
		while(pos<table.length){
			// Only accept loaded sprite table (type 1)
			if(objects[idx]!=null&&(table[pos+3]==1)){
				m=0;
				x=readShort(table,pos+4)+pad;
				if(x>=0&&x<dest.length) dest[x]=objects[idx];
			}
			pos+=6;idx++;
		}
	}
	
	
	final byte[] getData(int id){
		return (byte[])getObject(id);
	}
	
	
	/**
	 * Each store gets the remaining progress divided by the stores left; whatever remains, all of
	 * it when there are no stores or listing fails, is spent at the end. dataSlots is reset so the
	 * next access reloads from the now empty storage.
	 */
	private static void deleteAllRecordStores(int progress){
		try{
			String[] stores;
			if((stores=RecordStore.listRecordStores())!=null){
				for(int i=0;i<stores.length;i++){
					RecordStore.deleteRecordStore(stores[i]);
					progress-=GameScreen.advanceProgress(progress/(stores.length-i));
				}
			}
		} catch(Exception e){
			("deleteAllRecordStores: "+e.getMessage()).toString();
		}
		dataSlots=null;
		GameScreen.advanceProgress(progress);
	}
	
	// Check current version against stored version, if different clear all
	static void checkVersion(int progress){
		int deleteProgress,storeProgress;
		boolean same=false;
		RecordStore rs;
		RecordEnumeration re;
		byte[] data;
		String version;
		
		if((version=GameScreen.midlet.getAppProperty("MIDlet-Version"))==null||version.length()==0) return;
		try{
			rs=RecordStore.openRecordStore("v",false);
			if((re=rs.enumerateRecords(null,null,false)).hasNextElement()){
				data=re.nextRecord();
				rs.closeRecordStore();
				// new String(data) and getBytes at the write below use the same default encoding,
				// so a stored version compares equal to itself.
				same=version.compareTo(new String(data))==0;
			}
		} catch(Exception e){
		}
		progress-=GameScreen.advanceProgress(progress/3);
		
		if(!same){
			deleteProgress=progress>>1;
			storeProgress=progress-deleteProgress;
			deleteAllRecordStores(deleteProgress);
			try{
				rs=RecordStore.openRecordStore("v",true);
				re=rs.enumerateRecords(null,null,false);
				data=version.getBytes();
				if(re.hasNextElement()){
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch(Exception e){
				e.printStackTrace();
			}
			GameScreen.advanceProgress(storeProgress);
		} else loadOptions(progress);
	}
	
	
	/**
	 * Resets every option to its default without saving, restores game state, clears all stores,
	 * then checkVersion finds no version record and writes it back. The current locale is selected
	 * again and the options saved.
	 */
	static void resetData(int progress){
		int step,remaining=0;
		for(int i=0;i<optionValues.length;i++){
			step=remaining/(optionValues.length-i+1);
			remaining-=step;
			selectEntry(i, optionDefaults[i], step, false, false);
		}
		GameScreen.advanceProgress(remaining);
		Game.restoreState(false,0);
		step=progress/2;
		deleteAllRecordStores(step);
		checkVersion(step);
		selectEntry(5, TextObject.currentLocale, 0, false, false);
		saveOptions();
	}
	
	/**
	 * Slider: 0 to range-1, so range 9 allows 0 to 8. Locale list: any value while no locales are
	 * known, else 0 to localeCount-1. Key binding: allowed when the mapped flag lacks 0x400. List:
	 * 0 to length-1.
	 */
	static boolean isAllowedKey(int[] range, int value){
		if(range==null) return false;
		if(range[0]==-100){
			if(value<0||value>=range[1]) return false;
		} else if(range[0]==-101){
			if(TextObject.localeCount>0&&(value<0||value>=TextObject.localeCount)){
				return false;
			}
		} else if(range[0]==-102){
			if((GameScreen.mapKeyToFlag(value)&0x400)==0){
				return true;
			}
			return false;
		} else if(value<0||value>=range.length){
			return false;
		}
		return true;
	}
	
	/**
	 * Steps one place and wraps: list {11,12} at 1 forward gives 0, a slider of range 4 at 0
	 * backward gives 3. Key bindings do not cycle; values are kept in byte range.
	 */
	static int nextIndex(int[] range, int current, boolean backward){
		byte next=(byte)(current+(backward?-1:1));
		
		if(range[0]==-100){
			if(next<0) next=(byte)(range[1]-1);
			else if(next>=(byte)range[1]) next=0;
		} else if(range[0]==-101){
			if(next<0) next=(byte)(TextObject.localeCount-1);
			else if(next>=TextObject.localeCount) next=0;
		} else if(range[0]==-102){
			return current; // Not cycled
		} else {
			if(next<0) next=(byte)(range.length-1);
			else if(next>=range.length) next=0;
		}
		
		return next;
	}
	
	/**
	 * Indices outside the options are only notified. A new allowed value is stored, its text
	 * rebuilt, saved when redraw is set, and notified, returning true. An unchanged value with
	 * popup is notified and returns false; every other case spends progress and returns false.
	 */
	static boolean selectEntry(int which,int value,int progress,boolean popup,boolean redraw){
		int i,s=-1;
		
		if(which<0||which>=optionValues.length){
			notifyOption(which,value,progress);
			return true;
		} else {
			if(value!=optionValues[which]){
				if(isAllowedKey(entries[which], value)){
					
					// Exchange values with another option holding the same value
					if(entries[which]!=null&&entries[which][0]==-102){
						for(i=0;i<entries.length;i++){
							if(i!=which&&
									entries[i]!=null&&
									entries[i][0]==-102&&
									optionValues[i]==value){
								
								optionValues[i]=optionValues[which];
								renderers[i]=renderers[which];
								s=i;
								break;
							}
						}
					}
					
					// Option 0 also sets option 1 to the same value; its text is cleared to be
					// rebuilt and it is notified after option 0.
					if(which==0){
						optionValues[1]=value;
						renderers[1]=null;
						s=1;
					}
					optionValues[which]=value;
					renderers[which]=textAt(entries[which],value,renderers[which]);
					if(redraw) saveOptions();
					notifyOption(which,value,progress);
					if(s>=0) notifyOption(s, optionValues[s],0);
					return true;
				}
			} else if(popup){
				notifyOption(which,value,progress);
				return false;
			}
			GameScreen.advanceProgress(progress);
		}
		return false;
	}
	
	/**
	 * Option 1 fades sound effects when off, 2 applies volumes, 7 sets the screen mode from the
	 * value and 5 loads the locale. Every call ends with a scene event.
	 */
	private static void notifyOption(int which, int value, int progress){
		if(which==1){
			if(!isOptionOn(which)){
				Sound.fadeSfx();
			}
		} else if(which==2){
			Sound.applyVolumes(); 
		} else if(which==7){
			GameScreen.setScreenMode((byte)value);
		} else if(which==5){
			try {
				TextObject.loadLocale(value,progress);
				for(int i=0;i<renderers.length;i++){
					renderers[i]=null;
				}
				// The locale load has spent the progress, and the cleared renderers rebuild their
				// texts in the new language on demand.
				progress=0;
			} catch(IOException e){
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}
		GameScreen.sendSceneEvent(which,value,progress);
	}
	
	/**
	 * Builds and caches the option's text on first use.
	 */
	static TextObject textById(int which){
		if(renderers[which]==null){
			renderers[which]=textAt(entries[which],optionValues[which],
					renderers[which]);
			
		}
		return renderers[which];
	}
	
	/**
	 * Null when the option has no range or no locale is chosen; the item is reused if given. A
	 * slider shows minimum+value*step, so option 7 at 2 shows 180; the locale list shows the
	 * current locale, a key binding the value as a character, a list the text id range[value].
	 */
	static TextObject textAt(int[] range, int value, TextObject item){
		if(range==null||TextObject.currentLocale<0) return null;
		
		if(item==null){
			item=new TextObject();
		} else item.clearAll();
		
		if(range[0]==-100){
			// Slider
			item.appendInt(range[0]==-100?range[2]+value*range[3]:0,0,0,false);
		} else if(range[0]==-101){
			item.appendObject(TextObject.getCurrent(), 0, false);
		} else if(range[0]==-102){
			item.appendChar((char)value, 0, false);
		} else item.appendSlot(range[value],0,false);
		item.setFontAndLayout(0, 0, 0);
		
		return item;
	}
	
	
	/**
	 * Store "o" holds one record of four big-endian bytes per option. Any invalid value rejects
	 * the record and all options fall back to defaults, including those read before it; progress
	 * is spent once on every path.
	 */
	private static void loadOptions(int progress){
		byte[] data;
		int bytes,i;
		boolean success=true;
		RecordStore rs;
		RecordEnumeration re;
		
		try{
			rs=RecordStore.openRecordStore("o",false);
			if((re=rs.enumerateRecords(null,null,false)).hasNextElement()){
				data=re.nextRecord();
				rs.closeRecordStore();
				// Lengths 32 to 35 all pass this check; only the first 32 bytes are read.
				if(data.length>>2==optionValues.length){
					for(i=0;i<optionValues.length;i++){
						bytes=readInt(data,i<<2);
						// Options without a range, such as option 6, are taken unchecked.
						if(entries[i]!=null&&!isAllowedKey(entries[i], bytes)){
							success=false;
							("Invalid option in RMS: "+i+"="+bytes).toString();
							break;
						} else optionValues[i]=bytes;
					}
					if(success){
						GameScreen.advanceProgress(progress);
						return;
					}
				}
			}
		} catch(Exception e){
			("loadOptions: "+e.getMessage()).toString();
		}
		System.arraycopy(optionDefaults,0,optionValues,0,optionValues.length);
		GameScreen.advanceProgress(progress);
	}
	
	/**
	 * Writes eight big-endian ints, replacing the store's first record or adding one; failures are
	 * only printed.
	 */
	private static void saveOptions(){
		try{
			byte[] data=new byte[optionValues.length<<2];
			int i;
			for(i=0;i<optionValues.length;i++) writeInt(optionValues[i],data,i<<2);
			RecordStore rs=RecordStore.openRecordStore("o",true);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			if(re.hasNextElement()){
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	static int getOption(int which){
		return optionValues[which];
	}
	
	/**
	 * Kind 0 is always off; otherwise the option is off when its selected list entry is text id
	 * 12.
	 */
	static boolean isOptionOn(int which){
		return kinds[which]!=0&&entries[which][optionValues[which]]!=12;
	}
	
	
	/**
	 * Only the in-memory copy changes; it reaches the store at the next syncData.
	 */
	static void clearFirstSlot(){
		if(dataSlots==null) syncData();
		if(0<dataSlots.length){
			dataSlots[0]=null;
			dirty=true;
		}
	}
	
	/**
	 * slot must be 0 to 3; the buffer is reused when the length matches. Data stays in memory
	 * until a later syncData writes it.
	 */
	static void saveData(int slot,byte[] data,int len){
		
		("ResourceLoader.saveData("+slot+") "+len+" bytes").toString();
		if(dataSlots==null) syncData();
		if(dataSlots[slot]==null||dataSlots[slot].length!=len){
			dataSlots[slot]=new byte[len];
		}
		System.arraycopy(data, 0, dataSlots[slot], 0, len);
		dirty=true;
	}
	
	
	/**
	 * Returns the slot's own array, or null when empty.
	 */
	static byte[] loadData(int slot){
		if(dataSlots==null) syncData();
		return dataSlots[slot];
	}
	
	
	/**
	 * The first call loads the slots; later calls write them back if dirty.
	 */
	static void prepare(int progress){
		syncData();
		GameScreen.advanceProgress(progress);
	}

	/**
	 * Record layout in "d": for each of four slots a big-endian length, then that many bytes;
	 * length 0 means null. Slot 0 holding 6 bytes with the rest empty gives 4+6+4+4+4=22 bytes.
	 */
	private static void syncData(){
		if(dataSlots==null){
			// Load 
			RecordStore rs;
			RecordEnumeration re;
			byte[] rawData=null;
			
			dirty=false;
			dataSlots=new byte[4][];
			
			try{
				rs=RecordStore.openRecordStore("d",false);
				if((re=rs.enumerateRecords(null,null,false)).hasNextElement()){
					rawData=re.nextRecord();
					rs.closeRecordStore();
				}
				// A parsed record returns here; a missing store or any failure falls through and
				// leaves every slot null.
				if(rawData!=null){
					int pos=0,i,len;
					for(i=0;i<4;i++){
						len=readInt(rawData,pos);
						pos+=4;
						if(len>0){
							dataSlots[i]=new byte[len];
							System.arraycopy(rawData,pos,dataSlots[i],0,len);
							pos+=len;
						} else {
							dataSlots[i]=null;
						}
					}
					return;
				}
			} catch(Exception e){
				("SynchronizeData load failed: "+e).toString();
			}
			
			for(int i=0;i<4;i++){
				dataSlots[i]=null;
			}
			
		} else if(dirty){
			// Store
			byte[] rawData;
			RecordStore rs;
			RecordEnumeration re;
			int size=0,i,pos;
			// Cleared before writing, so a failed write is not retried by the next call.
			dirty=false;
			
			for(i=0;i<4;i++){
				size+=4;
				if(dataSlots[i]!=null){
					size+=dataSlots[i].length;
				}
			}
			rawData=new byte[size];
			
			pos=0;
			for(i=0;i<4;i++){
				writeInt(dataSlots[i]!=null?dataSlots[i].length:0,rawData,pos);
				pos+=4;
				if(dataSlots[i]!=null){
					System.arraycopy(dataSlots[i], 0, rawData, pos, dataSlots[i].length);
					pos+=dataSlots[i].length;
				}
			}
			
			try{
				rs=RecordStore.openRecordStore("d",true);
				re=rs.enumerateRecords(null,null,false);
				if(re.hasNextElement()){
					rs.setRecord(re.nextRecordId(), rawData, 0, rawData.length);
				} else {
					rs.addRecord(rawData, 0, rawData.length);
				}
				rs.closeRecordStore();
				("  "+rawData.length+" bytes written to RMS").toString();
			} catch(Exception e){
				GameScreen.showError("Error saving data!");
			}
		}
	}
	
	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so the cast is unchecked and the original throwable is thrown unchanged;
		// the RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T)thrown;
	}
	
}
