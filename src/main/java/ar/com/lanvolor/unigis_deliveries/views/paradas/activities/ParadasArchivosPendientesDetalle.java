/*
 * Backs the list of pending files. Each row shows one image and an "Enviar" button, and tapping it
 * passes that row's id to BackupRequestService.enviar. The adapter does not load its own items:
 * mItems is filled from outside, and it holds the (id, Bitmap) pairs. Item ids are row positions.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.network.BackupRequestService;

import java.util.ArrayList;
import java.util.List;

/**
 * Archivos pendientes: cada item es (id de la fila en files_backup, imagen). "Enviar" sube los archivos de esa fila.
 */
public class ParadasArchivosPendientesDetalle extends BaseAdapter {
    /** Lo vacía y llena ParadasArchivosPendientes. */
    List<Pair<Integer, Bitmap>> mItems = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;
    private final BackupRequestService mDataSource;

    public ParadasArchivosPendientesDetalle(Activity activity, Context context, BackupRequestService dataSource) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Used only for the toast shown after a send is started.
        this.context = context;
        this.mDataSource = dataSource;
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
            view = inflater.inflate(R.layout.item_archivo_pendiente, parent, false);
        }
        // Final so the click listener captures this row's pair. The listener is replaced on every
        // bind, so a recycled row sends the id of the item it shows now, not an earlier one.
        final Pair<Integer, Bitmap> item = mItems.get(position);

        ImageView imagen = (ImageView) view.findViewById(R.id.archivo_pendiente_imagen);
        imagen.setImageBitmap(item.second);

        Button enviar = (Button) view.findViewById(R.id.archivo_pendiente_enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDataSource.enviar(item.first);
                // The toast is shown as soon as enviar returns and reports no result of the send.
                Toast.makeText(context, "Enviando archivo", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
}
