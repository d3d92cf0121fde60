/*
 * Callback returning a file together with an integer status.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.io.File;

public interface FileDataCallBack {
    void onSuccess(File outputFile, int status);
}
