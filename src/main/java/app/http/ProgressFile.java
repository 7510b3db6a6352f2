/*
 * Keeps a download's byte offset and total length as two longs in a 16-byte state file beside the
 * target, named by appending ".ts" to the target's path. Reads go through save(false) and writes
 * through save(true), and the setters write only when a value changes. validate drops both the
 * target and the state when the recorded length disagrees with the target file.
 */
package app.http;

import java.io.File;
import java.io.RandomAccessFile;

public class ProgressFile {
	public static final int LONG_BYTES=8;
	public static final int HEADER_BYTES=LONG_BYTES*2;
	protected RandomAccessFile raf;
	
	public long offset=0,length=0;
	
	protected File stateFile;
	
	/**
	 * With validate, the state is loaded and checked against the target; without it, the state is
	 * only read, and only if it already exists.
	 */
	public ProgressFile(File file,boolean validate){
		this.stateFile=new File(new StringBuilder(file.getAbsolutePath()).append(".ts").toString());
		if(validate)validate(file);else save(false);
	}
	
	public void discard(){
		if(stateFile!=null&&stateFile.exists()){
			close();
        }
		stateFile.delete();
	}
	
	public static void deleteStateFile(File fi){
		File cur=new File(new StringBuilder(fi.getAbsolutePath()).append(".ts").toString());
		if(cur.exists())cur.delete();
	}
	
	public boolean validate(File from){
		if(from.exists()){
			if(this.stateFile.exists()){
				save(false);
				// A recorded length of 0 is accepted as unknown; any other mismatch deletes the
				// target and the state and returns false.
				if(length!=0&&length!=from.length()){
					from.delete();
					discard();
					offset=0;
					length=0;
					return false;
				}else{
					return true;
				}
			}
		}else{
			discard();
			offset=0;
			length=0;
		}
		return true;
	}
	
	public boolean save(boolean update){
		// The state file is opened for a write, or for reading one that already exists, so a read
		// never creates it.
		if(raf!=null||(update||stateFile.exists())&&open())
		try{
			raf.seek(0);
			if(update){
				raf.writeLong(offset);
				raf.writeLong(length);
			}else{
				offset=raf.readLong();
				length=raf.readLong();
			}
			return true;
		}catch(Exception ex){
			
			ex.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
	public void close(){
		if(raf!=null){
			try{
				raf.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			raf=null;
		}
	}
	
	protected boolean open(){
		try{
			raf=new RandomAccessFile(stateFile,"rw");
			long len=raf.length();
			// A state file of any other size is reset to 16 zero bytes, so it then reads as offset
			// 0 and length 0.
			if(len!=HEADER_BYTES){
				raf.setLength(HEADER_BYTES);
				raf.seek(0);
				raf.writeLong(0);
				raf.writeLong(0);
			}
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	
	public void update(long offset,long length){
    	if(this.offset!=offset||this.length!=length){
    		this.offset=offset;this.length=length;
    		save(true);
    	}
	}
	
	public long getLength() {
		return length;
	}
	
	public void setLength(long length) {
    	if(this.length!=length){
    		this.length=length;
    		save(true);
    	}
	}
	
	public long getOffset(){
		return offset;
	}
	
	public void setOffset(long offset){
    	if(this.offset!=offset){
    		this.offset=offset;
    		save(true);
    	}
	}
}
