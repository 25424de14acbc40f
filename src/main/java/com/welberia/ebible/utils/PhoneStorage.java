/*
 * Picks and finds storage for downloaded translations, preferring the app's external files
 * directory and falling back to its internal data directory. Both live under a translations
 * subfolder that getTranslationsDirPath creates on demand. Free-space checks use StatFs block
 * counts, and a translation counts as present only if its folder holds at least two entries.
 */
package com.welberia.ebible.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.welberia.ebible.CustomApplication;

import java.io.File;

public class PhoneStorage 
{
    public static int EXTERNAL_STORAGE = 0;
    public static int INTERNAL_STORAGE = 1;

    public static boolean isExternaleStorageAvailable()
    {
         return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getExternalFilesDir()
    {
        File externalDir = CustomApplication.getAppContext().getExternalFilesDir(null);
        if (externalDir != null)
        {
            return externalDir.getAbsolutePath();
        }
        return null;
    }

    public static String getInternalFileDir()
    {
        PackageManager packageManager = CustomApplication.getAppContext().getPackageManager();
        String packageName = CustomApplication.getAppContext().getPackageName();
        
        PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
        
        // Returns the app's private data directory from its package info.
        return packageInfo.applicationInfo.dataDir;
    }

    public static boolean isSpaceAvailable(long ls)
    {
        // True if either storage has strictly more free bytes than ls.
        return isSpaceAvailableOnExternalStorage(ls) || isSpaceAvailableOnInternalStorage(ls);
    }

    public static String getDirectoryToStoreTranslation(String sTranslationCode, long lFileLenght)
    {
        String sFilePathDir = null;

        // External wins when both have room; returns null if neither does.
        if (isSpaceAvailableOnExternalStorage(lFileLenght))
        {
            sFilePathDir = getTranslationsDirPath(sTranslationCode, EXTERNAL_STORAGE);
        }
        else if (isSpaceAvailableOnInternalStorage(lFileLenght))
        {
            sFilePathDir = getTranslationsDirPath(sTranslationCode, INTERNAL_STORAGE);
        }

        return sFilePathDir;
    }

    public static boolean isTranslationExist(String sTranslationCode)
    {
        return (getTranslationPath(sTranslationCode) == null) ? false : true;
    }
    
    public static String getTranslationPath(String sTranslationCode)
    {
        sTranslationCode = sTranslationCode.toLowerCase();

        String sFilePath = getTranslationsDirPath(sTranslationCode, EXTERNAL_STORAGE);
        sFilePath += "/" + sTranslationCode;
        
        // External is checked first, so a copy there shadows one in internal storage.
        if (!isDirEmpty(sFilePath))
        {
            return sFilePath;
        }

        sFilePath = getTranslationsDirPath(sTranslationCode, INTERNAL_STORAGE);
        sFilePath += "/" + sTranslationCode;

        if (!isDirEmpty(sFilePath))
        {
            return sFilePath;
        }

        return null;
    }

    private static String getTranslationsDirPath(String sTranslationCode, int iStorage)
    {
        String sFilePathDir = null;
        sTranslationCode = sTranslationCode.toLowerCase();

        if (iStorage == EXTERNAL_STORAGE)
        {
            sFilePathDir = getExternalFilesDir();
        }
        else if (iStorage == INTERNAL_STORAGE)
        {
            sFilePathDir = getInternalFileDir();
        }

        if (sFilePathDir == null)
        {
            return null;
        }

        // Produces <base>/translations, creating missing folders as a side effect of the lookup.
        sFilePathDir += "/" + "translations";

        File fileDir = new File(sFilePathDir);

        if (!fileDir.exists()) 
        {
           fileDir.mkdirs();   
        }

        return fileDir.getAbsolutePath();
    }

    public static boolean isSpaceAvailableOnInternalStorage(long ls)
	{
		File intPath = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(intPath.getPath());
		
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		
		// Example: 4096-byte blocks with 1000 available give 4,096,000 bytes, and a request of
		// exactly that many returns false because the test is strict.
		long availableSpace = availableBlocks * blockSize;
				
		return (ls < availableSpace);
	}
	
	public static boolean isSpaceAvailableOnExternalStorage(long ls)
	{
		long availableSpace = -1L;
		
		try 
		{ 
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
			int blockSize = stat.getBlockSize();
			int availableBlocks = stat.getAvailableBlocks(); 
			
			// Widening one factor to long before multiplying keeps large counts from overflowing
			// int, e.g. 4096 times 1,000,000 blocks.
			availableSpace = (long) availableBlocks * blockSize; 
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		// If StatFs fails, availableSpace stays -1, so any non-negative request reports no room.
		return (ls < availableSpace);
	}
	
	private static boolean isDirEmpty(String sDirPath) 
	{
		File directory = new File(sDirPath);
		
		// A missing folder or one with zero or one entries counts as empty, so a translation needs
		// at least two entries to be found.
		if (!directory.exists() || 
				directory.list().length == 0 ||
				directory.list().length == 1)
		{
			return true;
		}
		
		return false;
	}

}
