/*
 * Maps an album name to the directory where Album stores its pictures.
 */
package ar.com.lanvolor.unigis_deliveries.util.fs.pictures;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
