/*
 * Shows a trip's stops on a Google map as numbered markers, and lets the driver open a stop's
 * detail or start Waze navigation to it. onCreate loads the stop list and asks for the map
 * asynchronously. onMapReady then centers the camera and draws the markers, but only when a
 * location permission is already granted. A marker tap records its position for the Waze button
 * and arms a two-second double-tap flag. Menu actions switch between hybrid and normal map types,
 * or fetch the trip's planned events and draw them as a red polyline. An OK result from the detail
 * screen closes this activity.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MapaMostrarParadas extends FragmentActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback
{
    /**
     * Set in onCreate. On a JSON parse failure it becomes an empty list, which onMapReady checks
     * before centering the camera.
     */
    private List<Parada> paradas;
    /**
     * Current map type for the menu toggle: false means normal, true means hybrid.
     */
    private boolean satelital = false;
    /**
     * True for two seconds after a first marker tap. A second tap inside that window opens the
     * stop detail.
     */
    private boolean dobleTab = false;
    /**
     * Position of the last tapped marker, read by open_waze. It stays 0,0 until a marker is
     * tapped.
     */
    private double longitude, latitude;
    private View wazeBtn;
    /**
     * Stays null until onMapReady assigns the map, so the drawing methods depend on that callback
     * having run.
     */
    private GoogleMap map = null;
    /**
     * Trip id from the intent, falling back to 270 when the extra is absent. It is used for the
     * offline lookup and the planned-events request.
     */
    private int idViaje;
    SharedPreferences pref;

    /**
     * Renders an inflated view that is not attached to any window into a bitmap, for use as a
     * marker icon. The context must be an Activity because of the cast. The raw pixel counts
     * passed to measure carry no mode bits, so they act as UNSPECIFIED specs and the view is
     * measured at its content size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured content size, not the screen-sized layout bounds.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean supportsEs2 = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_paradas);
        wazeBtn = findViewById(R.id.waze_btn);
        wazeBtn.setVisibility(View.INVISIBLE);
        idViaje = getIntent().getIntExtra("IdViaje",270);
        latitude = 0;
        longitude = 0;
        ActivityManager activityManager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        assert activityManager != null;
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0. Emulator builds, whose fingerprint starts with "generic", are also accepted. A
        // failed check only shows a dialog; loading continues.
        supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000 || Build.FINGERPRINT.startsWith("generic");

        if (supportsEs2) {
        } else {new android.app.AlertDialog.Builder(this)
                .setMessage("Su teléfono no soporta OpenGL 2.0").create().show(); }

        try{
            pref = getSharedPreferences("user_session", MODE_PRIVATE);
            boolean modo_offline= pref.getBoolean("modo_offline",false);
            // In offline mode the stops come from local storage by trip id. Otherwise they are
            // parsed from the "jsonobj" intent extra. If parsing fails, the map shows no stops.
            if (modo_offline){
                paradas = ViajePadaraItem.getParadasByIdViaje(idViaje);}
            else{
                paradas = Parada.hydrateArray(new JSONObject(getIntent().getStringExtra("jsonobj")));}

        }catch (JSONException e) {e.printStackTrace(); paradas = new ArrayList<Parada>(); }


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapListaParadas);
        // Drawing is deferred to onMapReady, which the fragment calls once the map is available.
        if (map == null) { mapFragment.getMapAsync(this); }

    }

    /**
     * Clears the map first, which also removes any polyline and distribution-center marker added
     * earlier. Stops at exactly 0,0 are skipped as unplaced. The marker title uses the
     * description, or the stop id when the description is null or empty. Each marker's tag holds
     * its Parada for onMarkerClick.
     */
    private void marcarEnMapa(List<Parada>paradas){



        map.clear();
        for(Parada p : paradas){
            String ref = p.getDescripcion();
            if (ref==null || ref.isEmpty()) ref = ""+p.getIdParada();
        if (p.getLocation().latitude==0 && p.getLocation().longitude==0){continue;}
        View marker = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_layout, null);
        TextView numTxt = (TextView) marker.findViewById(R.id.num_txt);
        ImageView imgMarker = (ImageView)marker.findViewById(R.id.img_marker);
        imgMarker.setImageResource(R.drawable.custom_marker_entrega);
        // Later setImageResource calls win. A stop whose otrasOrdenesCliente is 0 gets the client
        // icon even when its order type is "P".
        if (p.getTipo_Orden().equals("P")){ imgMarker.setImageResource(R.drawable.custom_marker_recoleccion); }
        if (p.getOtrasOrdenesCliente()==0){
            imgMarker.setImageResource(R.drawable.custom_marker_cliente);
        }
        imgMarker.setColorFilter(Parser.parse_color(p.getColor()));

        // The stop's sequence number is drawn on the icon, for example "3" for the third stop.
        numTxt.setText(String.valueOf(p.getOrden()));

            Marker markerI = map.addMarker(new MarkerOptions().position(p.getLocation())
                    .title("Parada: "+ref)
                    .snippet(p.getHorarioPlanificado())
                    .icon(BitmapDescriptorFactory.fromBitmap( createDrawableFromView(this, marker))) );
           markerI.setTag(p);
        }
    }

    /**
     * Places a "D" marker titled CEDIS at the first coordinate, so the list must not be empty; the
     * caller checks this. It then draws a 5-pixel red geodesic line through all the points in
     * order. Nothing is cleared here, so each repeated request adds another line and marker.
     */
    private void macarPolilineas(ArrayList<LatLng>latLong){

        View marker = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_layout_2, null);
        TextView numTxt = (TextView) marker.findViewById(R.id.num_txt);
        numTxt.setText("D");
        map.addMarker(new MarkerOptions().position(new LatLng(latLong.get(0).latitude, latLong.get(0).longitude))
                .title("CEDIS")
                .snippet("Centro de Distribucion")
                .icon(BitmapDescriptorFactory.fromBitmap( createDrawableFromView(MapaMostrarParadas.this , marker))) );

        PolylineOptions pop = new PolylineOptions();
        pop.width(5);
        pop.color(Color.RED);
        pop.geodesic(true);
        pop.addAll(latLong);
        map.addPolyline(pop);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);
        // The satellite item is null-checked, but the other items are assumed to exist in the menu
        // resource.
        MenuItem satelital_item = menu.findItem(R.id.action_satelital);
        if (satelital_item!=null){satelital_item.setVisible(true);}
        menu.findItem(R.id.action_eventos_planificados).setVisible(true);

        MenuItem act_conf = menu.findItem(R.id.action_bar_settings);
        act_conf.setVisible(false);
        MenuItem act_refresh = menu.findItem(R.id.action_bar_refresh);
        act_refresh.setVisible(false);
        MenuItem act_logout = menu.findItem(R.id.action_bar_logout);
        act_logout.setVisible(false);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // The item title names the type that the next tap will switch to.
        if (item.getItemId()==R.id.action_satelital){
            if (!satelital){
                item.setTitle("Mapa Normal");
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                satelital = true;
            }else{
                item.setTitle("Mapa Satelital");
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                satelital = false;
            }
        }

        // Posts the trip id to the server. Caching is off, so each tap fetches again, and the
        // result is drawn by EventosPlanReq.
        if (item.getItemId()==R.id.action_eventos_planificados){
            JSONObject json_params = new JSONObject();
            try { json_params.put("IdViaje", idViaje);
            } catch (JSONException e) { e.printStackTrace(); }
            EventosPlanReq eventosReq = new EventosPlanReq(json_params);
            eventosReq.setShouldCache(false);
            RequestManager.getInstance().queue().add(eventosReq);
        }

        // Both handled items are still passed to MenuHelper, and its result becomes this method's
        // return value.
        return MenuHelper.handleOnItemSelected(item, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void open_waze(View v) {
        try {
            String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch ( ActivityNotFoundException ex  ) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the detail launch in onMarkerClick. Any other result leaves the
        // map open.
        if (requestCode==1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Returning false keeps the map's default marker behavior of centering the camera and showing
     * the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        latitude = marker.getPosition().latitude;
        longitude = marker.getPosition().longitude;
        wazeBtn .setVisibility(View.VISIBLE);
        // A second tap within two seconds opens the stop detail
        if (dobleTab)
        {
            Parada p = (Parada) marker.getTag();
            Intent i = new Intent(MapaMostrarParadas.this, DetalleParada.class);
            i.putExtra("Parada",  p);
            // The flag is not cleared here; the pending Runnable resets it when its two seconds
            // end.
            startActivityForResult(i, 1);
        } else
        {
            dobleTab = true;
            Toast.makeText(MapaMostrarParadas.this,"Pulse de nuevo para ir a cambiar estado",Toast.LENGTH_SHORT).show();
            // The Handler binds to the UI thread's looper, so the reset runs on the same thread
            // that reads the flag.
            new Handler().postDelayed(new Runnable() { @Override public void run() { dobleTab = false; } }, 2000);
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Tapping empty map hides the Waze button again. Without fine or coarse location
        // permission, no markers, marker listener or camera move are set, and the map stays empty.
        map = googleMap;
        if (map != null) {
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
                @Override
                public void onMapClick(LatLng point) {
                    wazeBtn.setVisibility(View.INVISIBLE);
                }
            });
            if (ActivityCompat.checkSelfPermission(MapaMostrarParadas.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MapaMostrarParadas.this, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                map.setMyLocationEnabled(true);
                map.setOnMarkerClickListener(this);
                // Opens at zoom 13, centered on the first stop in the list, if any.
                if (!paradas.isEmpty()) map.moveCamera(CameraUpdateFactory.newLatLngZoom(paradas.get(0).getLocation(), 13));
                map.getUiSettings().setZoomControlsEnabled(true);
                marcarEnMapa(paradas);
            }
        }
    }

    /**
     * POSTs to the URL built from "obtenerEventosPlanPorViaje". The response is read as
     * d.entity.data, an array whose elements may hold a "second" array of points. The points from
     * every element are joined in order into one polyline. Missing Latitud or Longitud values
     * become 0.0 and are not filtered out, unlike the stops.
     */
    private class EventosPlanReq extends JSONReq{
        private EventosPlanReq(JSONObject jsonRequest){
            super(Request.Method.POST, RequestUtils.makeUrl("obtenerEventosPlanPorViaje"),jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONObject data;
                            JSONObject dResult;
                            JSONObject dData;
                            try {
                                ArrayList<LatLng> coordenadas = new ArrayList<>();
                                dResult = response.getJSONObject("d");
                                dData = dResult.getJSONObject("entity");
                                JSONArray puntos = dData.getJSONArray("data");
                                for(int i=0; i<puntos.length(); i++){
                                    JSONObject eventos = puntos.getJSONObject(i);
                                    final JSONArray puntoparada;
                                    if (!eventos.isNull("second")) {
                                        puntoparada = eventos.getJSONArray("second");
                                        for (int j = 0; j < puntoparada.length(); j++) {
                                            data = puntoparada.getJSONObject(j);
                                            double latitud = data.optDouble("Latitud",0.0);
                                            double longitud = data.optDouble("Longitud",0.0);
                                            coordenadas.add(new LatLng(latitud,longitud));
                                        }
                                    }
                                }
                                if (!coordenadas.isEmpty()) macarPolilineas(coordenadas);
                                // This toast is shown even when no coordinates came back and
                                // nothing was drawn.
                                Toast.makeText(getApplicationContext(), "Polilineas aplicadas", Toast.LENGTH_LONG).show();
                            } catch (JSONException e) { Toast.makeText(getApplicationContext(), "Error en el Servidor", Toast.LENGTH_SHORT).show(); }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // With no HTTP response, only a timeout shows a message; other
                            // failures of that kind are silent. When the server did answer, its
                            // error message is appended if it has one.
                            if (err.networkResponse == null) {
                                if (err.getClass().equals(TimeoutError.class)) {
                                    Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String err_msg = "Error en el Servidor ";
                                if (err.getMessage() != null) {
                                    err_msg += err.getMessage();
                                }
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

}
