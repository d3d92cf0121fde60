package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the file list. Each item is a string containing "IdArchivo". Each row fetches its
 * file to show a preview and offers a download button.
 */
public class ParadasArchivosDetalle extends BaseAdapter {
    private final List<String> mItems;
    private final LayoutInflater inflater;
    Context context;
    Activity mainActivity;
    private static SharedPreferences pref;
    /** Previews fetched so far by file URL: the bitmap (null for a PDF or a failure) and the content type. */
    private final HashMap<String, Pair<Bitmap, String>> previews = new HashMap<String, Pair<Bitmap, String>>();

    public void setItems(List<String> data) {
        // Contents are replaced in place because mItems is final. The caller must then call
        // notifyDataSetChanged. Each load fetches the previews again.
        previews.clear();
        mItems.clear();
        mItems.addAll(data);
    }

    public ParadasArchivosDetalle(Activity activity, Context context) {
        pref = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
        mItems = new ArrayList<String>();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context=context;

        mainActivity = activity;

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.activity_archivos_parada_detalle, null);
        }

        // Obtener idArchivo
        String archivo = mItems.get(position);
        // The id runs from 11 characters past the start of "IdArchivo" up to the next comma. For
        // example, "IdArchivo":57, yields 57. Without the key or a following comma, indexOf
        // returns -1 and substring throws.
        int inicio = archivo.indexOf("IdArchivo");
        String ar1 = archivo.substring(inicio);
        int fin = ar1.indexOf(",");
        String idarch = ar1.substring(11,fin);

        // Obtener Archivo
        final String url_archivo = RequestUtils.getServerUrl() + "media/image.aspx?idarchivo=" + idarch;


        // Vista previa del archivo: fetched once per file off the UI thread; the rows are bound
        // again when it arrives, and until then show none.
        ImageView preview = (ImageView) view.findViewById(R.id.imagenArchivo);
        String mimeType = "";
        if (!previews.containsKey(url_archivo)) {
            previews.put(url_archivo, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    obtenerPreview(url_archivo);
                }
            }).start();
        }
        final Pair<Bitmap, String> input = previews.get(url_archivo);
        preview.setImageDrawable(null);
        if (input != null) {
            mimeType = input.second;
            // An "image/pdf" content type shows the bundled pdfo drawable instead of a bitmap.
            if(mimeType != null && mimeType.toLowerCase().equals("image/pdf")) {
                preview.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("pdfo", "drawable", context.getPackageName())));
            }
            else {
                preview.setImageBitmap(input.first);
            }
        }

        Button descargar = (Button) view.findViewById(R.id.descargar_archivo);
        final String finalMimeType = mimeType;
        descargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The file name is the text after "=" plus the MIME subtype. For example, id 57
                 // with image/jpeg becomes "57.jpeg".
                 DownloadData(url_archivo, url_archivo.substring(url_archivo.indexOf("=")+1, url_archivo.length()) + "." + finalMimeType.substring(finalMimeType.indexOf("/")+1, finalMimeType.length()));
            }
        });


        return view;
    }

    /** Reads the file's content type and, unless it is a PDF, its bitmap, then stores both on the UI thread. */
    private void obtenerPreview(final String url_archivo) {
        String mimeType = "";
        Bitmap bmp = null;
        try {
            // getFile returns null on failure. Reading input.second then throws, the catch logs
            // it, there is no preview and mimeType stays empty.
            final Pair<InputStream, String> input = getFile(url_archivo);
            try {
                mimeType = input.second;
                if(mimeType == null || !mimeType.toLowerCase().equals("image/pdf")) {
                    bmp = GetBitmapfromUrl(input.first);
                }
            } finally {
                input.first.close();
            }
        } catch (Exception e) {

            Log.e("obtener detalle archivo", e.getMessage());
        }
        final Pair<Bitmap, String> preview = new Pair<Bitmap, String>(bmp, mimeType);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previews.put(url_archivo, preview);
                notifyDataSetChanged();
            }
        });
    }


    public Pair<InputStream, String> getFile(String scr) {
        try {
            // The permit-all policy lets the connection open on the calling thread, which for
            // the previews is a worker thread. On the UI thread the connection would otherwise
            // throw NetworkOnMainThreadException from API 11 on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(scr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // The stream is returned still open for the caller to read and close. Any failure
            // gives null.
            return new Pair<InputStream, String>(connection.getInputStream(), connection.getContentType());
        } catch (Exception e) {
            Log.e("Error",e.getMessage());
        }
        return null;
    }

    public Bitmap GetBitmapfromUrl(InputStream input) {
        try {
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    private void DownloadData(String uri, String archivo) {
        // Create request for android download manager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
        request.setTitle(archivo);

        // Both calls exist only from API 11, hence the version check. The file is saved to the
        // public Downloads folder under the built name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, archivo);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

}
