import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class Storage extends ScreenBase {
	
	/// Package layout: [header][datablock]
	/// [header]: short blocksize, then 6-byte entries
	/// { 24-bit size; byte type; short id; }
	/// [datablock]: entry data in header order, loaded as sprite sheet (type 1),
	/// image (type 14) or raw byte array
	
	private byte[] entries=null;
	private Object[] objects=null;
	
	static int[] options=null,defaultOptions=null,optionIds=null;
	static int[][] optionRanges=null;
	static byte[] optionTypes=null;
	private static LocalizedText[] optionCache=null;
	private static boolean dirty;
	private static byte[][] dataSlots;
	
	
	static {
		optionIds=new int[]{
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			-1,
		};
		optionRanges=new int[][]{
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
		optionTypes=new byte[]{
			3,
			3,
			3,
			3,
			3,
			0,
			1,
			0,
		};
		defaultOptions=new int[]{
			0,
			0,
			4,
			0,
			0,
			-1,
			0,
			0,
		};
		options=new int[defaultOptions.length];
		optionCache=new LocalizedText[defaultOptions.length];
		System.arraycopy(defaultOptions, 0, options, 0, options.length);
		
		dirty=false;
		dataSlots=null;
	}
	
	
	final static int readInt(byte[] buf,int pos){
		return ((buf[pos++]&0xFF)<<24)|((buf[pos++]&0xFF)<<16)|((buf[pos++]&0xFF)<<8)|(buf[pos]&0xFF);
	}
	final static byte[] writeInt(int value,byte[] buf,int pos){
		buf[  pos++]=(byte)(value>>24);
		buf[  pos++]=(byte)(value>>>16);
		buf[  pos++]=(byte)(value>>>8);
		buf[  pos]=(byte)(value);
		return buf;
	}
	private static int readShort(byte[] byt,int pos) {
		return ((byt[  pos++]&0xff)<<8)|(byt[  pos]&0xff);
	}
	private static int readInt24(byte[] byt,int pos) {
		return ((byt[  pos++]&0xff)<<16)|((byt[  pos++]&0xff)<<8)|(byt[  pos]&0xff);
	}
	
	final static int readInt(InputStream is) throws IOException {
		return (is.read()<<24)|(is.read()<<16)|(is.read()<<8)|is.read();
	}
	
	final static int readShort(InputStream is) throws IOException {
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
	
	final static short readByte(InputStream is) throws IOException {
		return (short)is.read();
	}
	
	final static int readWithProgress(InputStream is, byte[] buf, int pos, int len,
			int progress) {
		try{
			int len2,count=0,r,remaining=progress;
			do{
				len2=len-count;
				if(len2>1024) len2=1024;
				if((r=is.read(buf,pos,len2))<1) break;
				count+=r;
				pos+=r;
				if(remaining>0) remaining-=Screen.tickProgress(r*progress/len);
			}while(count<len);
			// Finish progress to exact amount
			if(remaining>0) Screen.tickProgress(remaining);
			return count;
		} catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	final static void skipBytes(InputStream is,int bytes) throws IOException {
		int skip=0,sk;
		while((sk=(int)is.skip(bytes-skip))>=1&&(skip+=sk)<bytes){
		}
	}
	
	
	static byte[] readResource(String tstr) throws IOException {
		InputStream is;
		if((is=tstr.getClass().getResourceAsStream(tstr))==null){
			throw new IOException(tstr+" not found");
		}
		byte[] byt=readBlock(is);
		is.close();
		return byt;
	}
	
	private static byte[] readBlock(InputStream is) throws IOException {
		byte[] byt=new byte[readShort(is)];
		if(readWithProgress(is, byt, 0, byt.length, 0)!=byt.length) throw new IOException();
		return byt;
	}
	
	private static Object[] readObjects(InputStream is,byte[] entries,short[] id,
			boolean autoMalloc, int progress){
		try{
			byte[] data;
			int total,progress2,i,j,pos=0,len;
			boolean skip;
			
			if(id!=null){
				for(i=0;i<id.length;i++){
					if(findEntry(entries,id[i]&0xffff)<0){
						throw new IOException("Invalid id "+id[i]);
					}
				}
			}
			total=sumEntryLengths(entries);
			// Number of requested entries loaded so far
			i=0;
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
				
				if(skip){
					skipBytes(is, len);
					
					objects[k]=null;
					Screen.tickProgress(progress2);
				} else {
					i++;
					
					if(entries[pos+3]==1){
						objects[k]=SpriteSheet.fromStream(is, null, progress2);
						Screen.flushCache();
					} else if(entries[pos+3]==14){
						data=new byte[len];
						readWithProgress(is, data, 0, data.length, progress2);
						objects[k]=Image.createImage(data,0,data.length);
						Screen.tickProgress(progress2);
					} else {
						data=new byte[len];
						readWithProgress(is, data, 0, data.length, progress2);
						objects[k]=data;
					}
				}
				pos+=6;
			}
			return objects;
		} catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	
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
	
	private static int sumEntryLengths(byte[] entries){
		int x,total=0;
		for(x=0;x<entries.length;x+=6){
			total+=readInt24(entries,x);
		}
		return total;
	}
	
	static Storage loadPackage(String tstr,short[] ids,boolean autoMalloc,
			int progress){
		try{
			Storage storage;
			Object[] objects;
			byte[] entries;
			InputStream is;
			
			("Storage.loadPackage(\""+tstr+"\")").toString();
			storage=new Storage();
			if((is=tstr.getClass().getResourceAsStream(tstr))==null){
				throw new IOException(tstr+" not found");
			}
			
			// Read entries
			entries=readBlock(is);
			
			// Read actual objects
			objects=readObjects(is, entries, ids, false, progress);
			
			is.close();
			
			storage.entries=entries;
			storage.objects=objects;
			return storage;
		} catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	
	
	static InputStream openEntry(String tstr,int resourceId,boolean autoMalloc) throws IOException {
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
			skipBytes(is,len);
		}
		
		is.close();
		return null;
	}
	
	
	
	final int getIntEntry(int id){
		int idx;
		if((idx=findEntry(entries, 50))<0) return -1;
		return getEntryType(entries,idx);
	}
	
	private Object getObject(int id){
		int idx;
		if((idx=findEntry(entries, id))<0) return null;
		return objects[idx];
	}
	
	final SpriteSheet getSprite(int id){
		return (SpriteSheet)getObject(id);
	}
	
	final void fillFromEntries(int filter,int pad,Object[] dest){
		int pos,x,m,idx;
		pos=idx=0;
		while(pos<entries.length){
			// Only accept loaded sprite entries (type 1)
			if(objects[idx]!=null&&(entries[pos+3]==1)){
				m=0;
				x=readShort(entries,pos+4)+pad;
				if(x>=0&&x<dest.length) dest[x]=objects[idx];
			}
			pos+=6;idx++;
		}
	}
	
	
	final byte[] getRawData(){
		return (byte[])getObject(50);
	}
	
	
	private static void deleteAllRecordStores(int progress){
		try{
			String[] stores;
			if((stores=RecordStore.listRecordStores())!=null){
				for(int i=0;i<stores.length;i++){
					RecordStore.deleteRecordStore(stores[i]);
					progress-=Screen.tickProgress(progress/(stores.length-i));
				}
			}
		} catch(Exception e){
			("deleteAllRecordStores: "+e.getMessage()).toString();
		}
		dataSlots=null;
		Screen.tickProgress(progress);
	}
	
	// Check current version against stored version, if different clear all
	static void checkVersion(int progress){
		int r1,r2;
		boolean same=false;
		RecordStore rs;
		RecordEnumeration re;
		byte[] data;
		String version;
		
		if((version=Screen.midlet.getAppProperty("MIDlet-Version"))==null||version.length()==0) return;
		try{
			rs=RecordStore.openRecordStore("v",false);
			if((re=rs.enumerateRecords(null,null,false)).hasNextElement()){
				data=re.nextRecord();
				rs.closeRecordStore();
				same=version.compareTo(new String(data))==0;
			}
		} catch(Exception e){
		}
		progress-=Screen.tickProgress(progress/3);
		
		if(!same){
			r1=progress>>1;
			r2=progress-r1;
			deleteAllRecordStores(r1);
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
			Screen.tickProgress(r2);
		} else loadOptions(progress);
	}
	
	
	static void initialize(int progress){
		int r1,r2=0;
		for(int i=0;i<options.length;i++){
			r1=r2/(options.length-i+1);
			r2-=r1;
			setOption(i, defaultOptions[i], r1, false, false);
		}
		Screen.tickProgress(r2);
		RankingGame.restoreState(false,0);
		r1=progress/2;
		deleteAllRecordStores(r1);
		checkVersion(r1);
		setOption(5, LocalizedText.currentLocale, 0, false, false);
		saveOptions();
	}
	
	static boolean isValidOption(int[] range, int value){
		if(range==null) return false;
		if(range[0]==-100){
			if(value<0||value>=range[1]) return false;
		} else if(range[0]==-101){
			if(LocalizedText.localeCount>0&&(value<0||value>=LocalizedText.localeCount)){
				return false;
			}
		} else if(range[0]==-102){
			if((Screen.getFlags(value)&0x400)==0){
				return true;
			}
			return false;
		} else if(value<0||value>=range.length){
			return false;
		}
		return true;
	}
	
	static int nextOption(int[] range, int current, boolean backward){
		byte n=(byte)(current+(backward?-1:1));
		
		if(range[0]==-100){
			if(n<0) n=(byte)(range[1]-1);
			else if(n>=(byte)range[1]) n=0;
		} else if(range[0]==-101){
			if(n<0) n=(byte)(LocalizedText.localeCount-1);
			else if(n>=LocalizedText.localeCount) n=0;
		} else if(range[0]==-102){
			return current; // Not cycled
		} else {
			if(n<0) n=(byte)(range.length-1);
			else if(n>=range.length) n=0;
		}
		
		return n;
	}
	
	static boolean setOption(int which,int value,int progress,boolean popup,boolean redraw){
		int i,s=-1;
		
		if(which<0||which>=options.length){
			notifyOption(which,value,progress);
			return true;
		} else {
			if(value!=options[which]){
				if(isValidOption(optionRanges[which], value)){
					
					// Exchange values with another option holding the same value
					if(optionRanges[which]!=null&&optionRanges[which][0]==-102){
						for(i=0;i<optionRanges.length;i++){
							if(i!=which&&
									optionRanges[i]!=null&&
									optionRanges[i][0]==-102&&
									options[i]==value){
								
								options[i]=options[which];
								optionCache[i]=optionCache[which];
								s=i;
								break;
							}
						}
					}
					
					if(which==0){
						options[1]=value;
						optionCache[1]=null;
						s=1;
					}
					options[which]=value;
					optionCache[which]=createOptionItem(optionRanges[which],value,optionCache[which]);
					if(redraw) saveOptions();
					notifyOption(which,value,progress);
					if(s>=0) notifyOption(s, options[s],0);
					return true;
				}
			} else if(popup){
				notifyOption(which,value,progress);
				return false;
			}
			Screen.tickProgress(progress);
		}
		return false;
	}
	
	private static void notifyOption(int which, int value, int progress){
		if(which==1){
			if(!isSelectable(which)){
				Sound.fadeOut();
			}
		} else if(which==2){
			Sound.refreshVolume(); 
		} else if(which==7){
			Screen.applyFlag((byte)value);
		} else if(which==5){
			try {
				LocalizedText.loadLocale(value,progress);
				for(int i=0;i<optionCache.length;i++){
					optionCache[i]=null;
				}
				progress=0;
			} catch(IOException e){
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}
		Screen.onOptionChanged(which,value,progress);
	}
	
	static LocalizedText getOptionItem(int which){
		if(optionCache[which]==null){
			optionCache[which]=createOptionItem(optionRanges[which],options[which],
					optionCache[which]);
			
		}
		return optionCache[which];
	}
	
	static LocalizedText createOptionItem(int[] range, int value, LocalizedText item){
		if(range==null||LocalizedText.currentLocale<0) return null;
		
		if(item==null){
			item=new LocalizedText();
		} else item.clear();
		
		if(range[0]==-100){
			// Slider
			item.setNumber(range[0]==-100?range[2]+value*range[3]:0,0,0,false);
		} else if(range[0]==-101){
			item.setText(LocalizedText.getCurrent(), 0, false);
		} else if(range[0]==-102){
			item.setChar((char)value, 0, false);
		} else item.loadEntry(range[value],0);
		item.wrap(0, 0, 0);
		
		return item;
	}
	
	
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
				if(data.length>>2==options.length){
					for(i=0;i<options.length;i++){
						bytes=readInt(data,i<<2);
						if(optionRanges[i]!=null&&!isValidOption(optionRanges[i], bytes)){
							success=false;
							("Invalid option in RMS: "+i+"="+bytes).toString();
							break;
						} else options[i]=bytes;
					}
					if(success){
						Screen.tickProgress(progress);
						return;
					}
				}
			}
		} catch(Exception e){
			("loadOptions: "+e.getMessage()).toString();
		}
		System.arraycopy(defaultOptions,0,options,0,options.length);
		Screen.tickProgress(progress);
	}
	
	private static void saveOptions(){
		try{
			byte[] data=new byte[options.length<<2];
			int i;
			for(i=0;i<options.length;i++) writeInt(options[i],data,i<<2);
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
		return options[which];
	}
	
	static boolean isSelectable(int which){
		return optionTypes[which]!=0&&optionRanges[which][options[which]]!=12;
	}
	
	
	static void clearFirstSlot(){
		if(dataSlots==null) syncData();
		if(0<dataSlots.length){
			dataSlots[0]=null;
			dirty=true;
		}
	}
	
	static void saveData(int slot,byte[] data,int len){
		
		("Storage.saveData("+slot+") "+len+" bytes").toString();
		if(dataSlots==null) syncData();
		if(dataSlots[slot]==null||dataSlots[slot].length!=len){
			dataSlots[slot]=new byte[len];
		}
		System.arraycopy(data, 0, dataSlots[slot], 0, len);
		dirty=true;
	}
	
	
	static byte[] loadData(int slot){
		if(dataSlots==null) syncData();
		return dataSlots[slot];
	}
	
	
	static void syncData(){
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
			dirty=false;
			
			for(i=0;i<4;i++){
				size+=4;
				if(dataSlots[i]!=null){
					size+=dataSlots[i].length;
				}
			}
			rawData=new byte[size];
			
			pos=0;
			for(int i2=0;i2<4;i2++){
				writeInt(dataSlots[i2]!=null?dataSlots[i2].length:0,rawData,pos);
				pos+=4;
				if(dataSlots[i2]!=null){
					System.arraycopy(dataSlots[i2], 0, rawData, pos, dataSlots[i2].length);
					pos+=dataSlots[i2].length;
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
				Screen.showMessage("Error saving data!");
			}
		}
	}
	
	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
	
}
