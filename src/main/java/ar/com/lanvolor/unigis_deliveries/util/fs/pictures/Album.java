/*
 * Creates empty, uniquely named JPEG files for photos and signatures in an album directory on
 * external storage. getAlbumDir picks a directory factory by SDK level, looks up the album
 * directory only while external storage is mounted, and creates the directory if it is missing.
 * Both create methods build a name from a prefix, a random int and the current HHmmss time.
 * File.createTempFile then adds its own unique part and the .jpg suffix.
 */
package ar.com.lanvolor.unigis_deliveries.util.fs.pictures;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Album {

	private final static String  JPEG_FILE_PREFIX = "P_";
	private final static String SIGNATURE_FILE_PREFIX = "F_";
	private final static String  JPEG_FILE_SUFFIX = ".jpg";
	private static String ALBUM_NAME = "UNIGIS";

	private static File getAlbumDir() {
		File storageDir = null;
		AlbumStorageDirFactory mAlbumStorageDirFactory;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
		{
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else 
		{
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(ALBUM_NAME);
			if ( storageDir != null ) 
			{
				// mkdirs also returns false when the directory already exists, so failure is
				// reported only if the directory still does not exist afterwards.
				if (! storageDir.mkdirs()) 
					if (! storageDir.exists())
					{
						Log.d("CambioEstadoParada", "failed to create directory");
						return null;
					}
			}
		}
		else
		{
			Log.e("UNIGIS Mobile", "External storage is not mounted READ/WRITE.");
		}
		// This is null when storage is not mounted, when the factory gave null, or when creation
		// failed. In that case createTempFile uses the default temporary directory instead.
		return storageDir;
	}

	private static Integer getRandomInt() {
		SecureRandom suffleId = new SecureRandom();
		return suffleId.nextInt();
	}

	public static File createSignatureFile() throws IOException 
	{
		// Create an image file name
		String timeStamp = getRandomInt().toString() + new SimpleDateFormat("HHmmss").format(new Date());
		// The name is the prefix, a random int that may be negative, the HHmmss time, then "_".
		// For example, "F_" + "-42" + "143005" + "_" gives "F_-42143005_".
		String imageFileName = SIGNATURE_FILE_PREFIX + timeStamp + "_";
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
	}
	
	public static File createImageFile() throws IOException 
	{
		// Create an image file name
		String timeStamp = getRandomInt().toString() + new SimpleDateFormat("HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
	}
}
