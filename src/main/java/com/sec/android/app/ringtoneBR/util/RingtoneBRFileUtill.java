/*
 * File helpers for the ringtone backup: a free-space check, a recursive size total, deletion of
 * the files in a folder, directory creation and a channel-based file copy. The methods keep no
 * state and can be called in any order.
 */
package com.sec.android.app.ringtoneBR.util;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class RingtoneBRFileUtill {

	
	public int CheckSpaceAvilable(String BasePath, long SoundSize)
	{
	    long memory;
	    int RetVal = 0;

	    try
	    {
	        StatFs stat = new StatFs(BasePath);

	        long bcount = stat.getAvailableBlocks();
	        long bsize = stat.getBlockSize();
	        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
	        // give 4,096,000. The result stays 0 when the sound fits.
	        memory = bcount * bsize;

	        if (memory < SoundSize)
	            RetVal = 2; // not enough free space
	    } catch (Exception e)
	    {
	        e.printStackTrace();
	        RetVal = 3; // storage not accessible
	    }
	    return RetVal;
	}	
	
	public long folderMemoryCheck(String a_path){
        long dirSize = 0;

        File rootFile = new File(a_path);
        File[] childFileList = rootFile.listFiles();
        
        // A path that is not a directory or cannot be listed counts as 0 bytes, also inside the
        // recursion.
        if(childFileList == null){
			Log.e("RingtoneBRFileUtill", "childFileList == null");
			return 0;
        }
        
        for(File childFile : childFileList) {
                if(childFile.isDirectory()){
                        dirSize += folderMemoryCheck(childFile.getAbsolutePath());
                }else {
                        dirSize += childFile.length();
                }
        }

        return dirSize;
	}

    public void deleteAllFiles(String path){
    	
        try{
    	File folder = new File(path);
    	File[] childFile = folder.listFiles();
        if(childFile == null){
			Log.e("RingtoneBRFileUtill", "childFile == null");
			return;
        }
    	
    	int Count = childFile.length;
    	if(Count > 0) {
    		for(int i = 0;i < Count;i++) {
    			// Only regular files directly in the folder are deleted; subfolders and their
    			// contents are left.
    			if(childFile[i].isFile())
    				childFile[i].delete();
    		}
    	}
        }catch (Exception e){
            e.printStackTrace();
          }  
    }

    public File makeDir(String dir_path)
    {
        File dir = new File(dir_path);
        if(!dir.exists())
        {
            // The File is returned whether or not mkdirs succeeded.
            dir.mkdirs();
        }
        return dir;
    }

	
	public boolean copyBackupFile(String srcPath, String desPath) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		FileChannel inc = null;
		FileChannel outc = null;
		
        Log.d("RingtoneBRFileUtill","copyBackupFile srcPath=" + srcPath + " desPath="+ desPath);
		try {
			fin = new FileInputStream(srcPath);
			fout = new FileOutputStream(desPath);
			inc = fin.getChannel();
			outc = fout.getChannel();
			long fsize = inc.size();
			// Copies the whole source in a single transferTo from position 0; a result of 0 is
			// only logged and the method still returns true.
			long n = inc.transferTo(0, fsize, outc);
			if(n == 0){
				Log.e("RingtoneBRFileUtill", "copyBackupFile inc.transferTo returns 0 byte.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			try { 
				if (inc != null)
					inc.close();
				if (outc != null)
					outc.close();
				if (fin != null)
					fin.close();
				if (fout != null)
					fout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}


}
