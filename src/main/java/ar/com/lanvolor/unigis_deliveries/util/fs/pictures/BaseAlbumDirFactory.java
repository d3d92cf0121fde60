package ar.com.lanvolor.unigis_deliveries.util.fs.pictures;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + "/dcim/" + albumName);
	}
}
