/*
 * Shows one delivery stop from the launching Intent on a Google map and, when the
 * "ModificarUbicacion" extra is true, lets the driver drag its marker and return the new
 * coordinates to the caller with RESULT_OK. onCreate reads the extras and asks for the map
 * asynchronously. onMapReady then decides whether the stop is geocoded, draws a marker rendered
 * from an inflated layout, and installs the click and drag listeners. The fields geoCodificada,
 * modificarGeo, point and newPoint are shared by onMapReady, the drag listener and continuar_cep.
 * continuar_cep relies on geoCodificada, which is set only once onMapReady has run.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("NewApi")
public class Map extends FragmentActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private boolean satelital = false;
    /**
     * Read from the "ModificarUbicacion" extra and false when absent. When true, dragging the
     * marker changes newPoint and the button bar is shown; when false, a dragged marker is put
     * back.
     */
    private boolean modificarGeo = false;
    /**
     * Stays null until onMapReady delivers the map.
     */
    private GoogleMap map = null;
    private Parada mParada;
    /**
     * Location handed back by continuar_cep. It is set when a drag ends with editing allowed, or
     * seeded from the stored point or the device's last known location.
     */
    private LatLng newPoint;
    /**
     * True only when both stored coordinates are non-zero; computed in onMapReady.
     */
    private boolean geoCodificada;
    /**
     * Hidden until a marker is tapped and hidden again by any tap on the map itself.
     */
    private View wazeBtn;

    private LinearLayout botonera;
    private TextView snackBarMsg;

    /**
     * The stop's stored location, taken from the Parada extra in onCreate.
     */
    private LatLng point;

    /**
     * Renders a view off screen into a bitmap so an inflated layout can serve as a marker icon.
     * The context must be an Activity, because it is cast to one to read the display metrics.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // The screen sizes are passed as raw measure specs. Their mode bits are zero, so this is
        // an UNSPECIFIED spec and the view measures to its content size, which then sizes the
        // bitmap.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // ARGB_8888 keeps the alpha channel, so the area around the marker image stays transparent
        // on the map.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_test);

        // These views are looked up before the map is requested because the map callbacks touch
        // them.
        wazeBtn = findViewById(R.id.waze_btn);
        wazeBtn.setVisibility(View.GONE);
        snackBarMsg = (TextView) findViewById(R.id.snackMsg);
        snackBarMsg.setVisibility(View.INVISIBLE);
        // The snack bar is 80% opaque and stays invisible unless onMapReady finds the stop not
        // geocoded.
        snackBarMsg.setAlpha((float) 0.8);
        botonera = (LinearLayout) findViewById(R.id.mapa_botones);
        botonera.setVisibility(View.GONE);

        modificarGeo = getIntent().getBooleanExtra("ModificarUbicacion", false);

        Button btnSig = (Button) findViewById(R.id.startActivityButton);
        btnSig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continuar_cep();
            }
        });

        Button btnAtr = (Button) findViewById(R.id.backActivityButton);
        btnAtr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0. Emulator builds, whose fingerprint starts with "generic", are accepted regardless.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000 || Build.FINGERPRINT.startsWith("generic");

        // Only a dialog is shown; the activity goes on and still requests the map.
        if (!supportsEs2) {
            new AlertDialog.Builder(this).setMessage("Su teléfono no soporta OpenGL 2.0")
                    .create()
                    .show();
        }

        // The "Parada" extra is required: point is read from it at once, and the stop's details
        // are read again in onMapReady.
        mParada = (Parada) getIntent().getSerializableExtra("Parada");
        point = mParada.getLocation();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // On a fresh instance map is still null, so the request always runs and its result arrives
        // in onMapReady.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);

        // only the satellite toggle is shown in the action bar
        MenuItem satelital_item = menu.findItem(R.id.action_satelital);
        satelital_item.setVisible(true);

        MenuItem act_conf = menu.findItem(R.id.action_bar_settings);
        act_conf.setVisible(false);

        MenuItem act_refresh = menu.findItem(R.id.action_bar_refresh);
        act_refresh.setVisible(false);

        MenuItem act_logout = menu.findItem(R.id.action_bar_logout);
        act_logout.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each tap flips the map type and sets the title to the type the next tap will switch to,
        // e.g. after switching to satellite the title reads "Mapa Normal".
        if (item.getItemId() == R.id.action_satelital) {
            if (!satelital) {
                item.setTitle("Mapa Normal");
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                satelital = true;
            } else {
                item.setTitle("Mapa Satelital");
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                satelital = false;
            }
        }
        // Every item, including the satellite toggle, is also passed to MenuHelper, and its result
        // is returned.
        return MenuHelper.handleOnItemSelected(item, this);
    }

    /**
     * Takes a View so it can serve as a click handler. It opens Waze navigation to the stop's
     * coordinates; if no app handles the waze scheme, it opens the store page for Waze instead.
     */
    public void open_waze(View v) {

        try {
            String url = "waze://?ll=" + mParada.getLatitud() + "," + mParada.getLongitud() + "&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }

    }

    /**
     * The outcome depends on the shared flags. If the stop is geocoded, an undragged marker
     * returns the stored point. If it is not geocoded but editing is allowed and nothing is chosen
     * yet, newPoint is seeded from the last known location and the method returns without
     * finishing. onMapReady relies on that first call to seed the value.
     */
    private void continuar_cep() {
        // Devolvemos la ubicación elegida a la actividad que abrió el mapa
        if (this.geoCodificada) {
            if (newPoint == null) {
                newPoint = point;
            }
        } else {
            if (this.modificarGeo) {
                if (newPoint == null) {
                    Utils mUtils = new Utils();
                    Location lugar = mUtils.getLastKnownLocation();
                    newPoint = new LatLng(lugar.getLatitude(), lugar.getLongitude());
                    return;
                }
            }
        }

        // Coordinates travel as strings, e.g. "-34.6" under "latitud", and are read by the
        // activity that started this one for a result.
        Intent rIntent = new Intent(getApplicationContext(), Map.class);
        rIntent.putExtra("latitud", String.valueOf(newPoint.latitude));
        rIntent.putExtra("longitud", String.valueOf(newPoint.longitude));
        setResult(RESULT_OK, rIntent);
        finish();

    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Tapping the stop's marker is the only way the Waze button becomes visible.
        wazeBtn.setVisibility(View.VISIBLE);

        // Return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if(map!=null){

            this.geoCodificada = false;
            // Both coordinates must be non-zero, so a stop at (0, -58.4) still counts as not
            // geocoded.
            if(point.latitude!=0 && point.longitude!=0){
                this.geoCodificada = true;
            }


            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng latLng) {
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    wazeBtn.setVisibility(View.GONE);
                }
            });

            // All marker and listener setup happens only with fine or coarse location permission.
            // Without either, the map is shown with no marker, camera move or drag handling.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                    .PERMISSION_GRANTED) {

                map.setMyLocationEnabled(true);
                map.setOnMarkerClickListener(this);
                // Zoom 13 centres on the stored point even when it is not geocoded; in that case
                // the branch below then animates the camera to the device's location.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.point, 13));
                map.getUiSettings().setZoomControlsEnabled(true);

                String info = mParada.getDescripcion();
                // A stop with no description is labelled by its id instead.
                if (info == null || info.isEmpty())
                    info = mParada.getIdParada() + "";


                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View mMarker = inflater.inflate(R.layout.custom_marker_layout, null);
                TextView numTxt = (TextView) mMarker.findViewById(R.id.num_txt);
                ImageView imgMarker = (ImageView) mMarker.findViewById(R.id.img_marker);
                imgMarker.setImageResource(R.drawable.custom_marker_entrega);


                // Type "P" gets the recoleccion marker image; every other type keeps the entrega
                // image set just above.
                if(mParada.getTipo_Orden().equals("P"))
                    imgMarker.setImageResource(R.drawable.custom_marker_recoleccion);

                // The image is tinted with the stop's colour, and the order number is drawn on
                // top, so each marker shows its position in the route.
                imgMarker.setColorFilter(Parser.parse_color(mParada.getColor()));

                numTxt.setText(mParada.getOrden() + "");

                if(this.geoCodificada) {

                    // The marker is always draggable; the drag listener decides whether a move is
                    // kept or reverted.
                    map.addMarker(new MarkerOptions()
                            .draggable(true)
                            .position(this.point)
                            .title("Parada: " + info)
                            .snippet(mParada.getHorarioPlanificado())
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, mMarker)))
                    );

                }
                else{
                    // Without stored coordinates, the device's last known location stands in for
                    // the stop.
                    Utils mUtils = new Utils();
                    Location lugar = mUtils.getLastKnownLocation();
                    LatLng myLocation = new LatLng(lugar.getLatitude(), lugar.getLongitude());
                    map.animateCamera(CameraUpdateFactory.newLatLng(myLocation));


                    // The estimated marker is drawn at half opacity to set it apart from a
                    // geocoded stop. It is added only when editing is allowed.
                    if(this.modificarGeo) {
                        //this function permits to modify the parada location,
                        // and show the marker in an estimation location
                        map.addMarker(new MarkerOptions()
                                .draggable(true)
                                .position(myLocation)
                                .title("Parada: " + info)
                                .snippet(mParada.getHorarioPlanificado())
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, mMarker)))
                                .alpha(0.5f)
                        );
                    }

                    final Animation animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down);
                    final Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up);


                    snackBarMsg.setText("La parada no está Geocodificada");
                    snackBarMsg.setVisibility(View.VISIBLE);
                    snackBarMsg.setAnimation(animSlideDown);

                    // Tapping the message slides it away, and it is not shown again for this map.
                    snackBarMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackBarMsg.setAnimation(animSlideUp);
                            snackBarMsg.setVisibility(View.GONE);
                        }
                    });

                }

                try{

                    map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                        @Override
                        public void onMarkerDragStart(Marker marker) {
                        }

                        @Override
                        public void onMarkerDragEnd(Marker marker) {

                            // While editing is allowed, the snippet is replaced by the new
                            // latitude, the camera follows the marker, and the drop position
                            // becomes the value continuar_cep returns.
                            if(modificarGeo) {
                                marker.setSnippet(String.valueOf(marker.getPosition().latitude));
                                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                newPoint = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                            }
                            else{
                                // moving the stop is not allowed: put the marker back
                                LatLng aux = point;
                                // The marker returns to the stored point, or for a stop that is
                                // not geocoded to the last known location read again at drop time.
                                // That location may differ from where the marker was first drawn.
                                if(!geoCodificada){
                                    Utils mUtils = new Utils();
                                    Location lugar = mUtils.getLastKnownLocation();
                                    LatLng myLocation = new LatLng(lugar.getLatitude(), lugar.getLongitude());
                                    aux = myLocation;
                                }

                                marker.setPosition(aux);
                                Toast toast = Toast.makeText(Map.this, "No está permitido modificar la ubicaci?n de la parada", Toast.LENGTH_LONG);
                                toast.show();
                            }

                        }

                        @Override
                        public void onMarkerDrag(Marker marker) {
                        }

                    });

                    // With editing allowed, the button bar is shown; for a stop without position
                    // continuar_cep runs once here to seed the device location.
                    if(this.modificarGeo){
                        botonera.setVisibility(View.VISIBLE);
                        if (!geoCodificada) continuar_cep();

                    }

                }catch(Exception ex){
                    // The message falls back to a fixed text because Log.e needs a message and
                    // getMessage can be null.
                    Log.e("Exception", ex.getMessage() == null ? "Error al intentar cambiar mapa" : ex.getMessage());
                }
            }
        }
    }

}
