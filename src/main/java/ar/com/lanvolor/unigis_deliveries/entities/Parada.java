/*
 * Turns the stop records of a JSON response into mutable Parada objects that hold the stop's
 * address, position, time windows, loads, phones and control data, plus what the driver gathers
 * while visiting it (photos, signature, survey answers, validated item quantities, chosen reason).
 * The static hydrate methods run each JSON object through convert, which normalises text, strips
 * phones to digits and decodes parenthesised millisecond timestamps through parseDate. State,
 * colour, transitions and stop-type labels are not stored here; they are looked up on each call
 * from the application-wide Maquina using IdEstadoParada and IdTipoParada, so changing either
 * field changes every one of those answers.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import android.util.Log;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parada implements Serializable {
    /**
     * Read once when the class loads and used both to build the decoded DateTimes and to format
     * them, so the visit windows are converted and shown in that same zone.
     */
    private static TimeZone tz = TimeZone.getDefault();
    public ArrayList<String> Bines;
    public ArrayList<Bin> BinesOject;
    public List<Imagen> Fotos = new ArrayList<>();
    public String Email;
    public String Partido;
    public String Provincia;
    public Imagen Firma;
    public String ClienteRefExt;
    /**
     * Stays -1 until motivoSeleccionado finds a reason whose description matches.
     */
    public int IdMotivo = -1;
    public int IdEstadoParadaNuevo = -1;
    public List<String> recursosEntrega;
    public List<String> recursosRecoleccion;
    public List<String> etiquetas;
    private String Varchar1;
    public int getConteo() {
        return conteo;
    }

    public void setConteo(int conteo) {
        this.conteo = conteo;
    }

    private int conteo;

    public String getVarchar1() {
        return Varchar1;
    }

    public void setVarchar1(String varchar1) {
        Varchar1 = varchar1;
    }

    private int InicioHorario1;
    private int finHorario1;
    private int InicioHorario2;
    private int finHorario2;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPartido() {
        return Partido;
    }

    public void setPartido(String partido) {
        Partido = partido;
    }

    public String getProvincia() {
        return Provincia;
    }

    public void setProvincia(String provincia) {
        Provincia = provincia;
    }

    public String getClienteRefExt() {
        return ClienteRefExt;
    }

    public void setClienteRefExt(String clienteRefExt) {
        ClienteRefExt = clienteRefExt;
    }

    private boolean ParametroTelefono;
    private String Telefono;
    private String Telefono2;
    private String Telefono3;
    private int IdParada;
    private int IdViaje;
    private int IdEstadoParada;
    private String Referencia;
    private DateTime InicioVisitaPlanificado;
    private DateTime FinVisitaPlanificado;
    private DateTime InicioVisitaReal;
    private DateTime FinVisitaReal;
    private int Orden;
    private String Direccion;
    private String Localidad;
    private double Latitud;
    private double Longitud;
    private double Peso;
    private double Bultos;
    private double Pallets;
    private double Volumen;
    private String Observaciones;
    private String Tipo_Orden;
    private int IdTipoParada;
    private int IdDomicilioOrden;
    private String DomicilioOrden;
    private double domicilioLatitud;
    private double domicilioLongitud;
    private int CantidadItems;
    private int CantidadItemsCantidad;
    private boolean enviarCambioEstado;
    private int otrasOrdenesCliente;
    private boolean Actualizar;

    private String EstadoParadaDesc = "";

    /**
     * Builds a placeholder stop with fixed coordinates and a planned window from 10 to 12 hours
     * after the call; every other field keeps its constructor default.
     */
    public static Parada getDummy() {
        Parada p = new Parada();
        p.Referencia = "#REF";
        p.Descripcion = "DESC";
        p.Latitud = -34.0;
        p.Longitud = -58.0;

        p.InicioVisitaPlanificado = (new DateTime()).plusHours(10);
        p.FinVisitaPlanificado = (new DateTime()).plusHours(12);

        return p;
    }

    public String getDomicilioOrden() {
        return DomicilioOrden;
    }

    public void setDomicilioOrden(String domicilioOrden) {
        DomicilioOrden = domicilioOrden;
    }

    public boolean getEnviarCambioEstado() {
        return enviarCambioEstado;
    }

    public void setEnviarCambioEstado(boolean enviarCambioEstado) {
        this.enviarCambioEstado = enviarCambioEstado;
    }

    private boolean requiere_control;
    private String valor_control;

    public int getIdDomicilioOrden() {
        return IdDomicilioOrden;
    }

    public void setIdDomicilioOrden(int idDomicilioOrden) {
        IdDomicilioOrden = idDomicilioOrden;
    }

    public void agregar_solucion_encuesta(ParadaEncuestaSolucion sol) {
        solucion_enc = sol;
    }

    public ParadaEncuestaSolucion solucion_encuesta() {
        return solucion_enc;
    }

    private ParadaEncuestaSolucion solucion_enc = null;

    private double Importe;

    /**
     * Starts the control value and state description as empty strings, so their getters return ""
     * rather than null on a stop that never went through convert.
     */
    public Parada() {
        valor_control = "";
        EstadoParadaDesc = "";
    }

    /**
     * Expects the stops under the "d" array of the response. A null response or an empty array
     * gives an empty list, and a missing or non-array "d" makes getJSONArray throw, which is
     * caught and also gives an empty list, so callers always get a list, never null.
     */
    public static List<Parada> hydrateArray(JSONObject res) {
        List<Parada> list = new ArrayList<Parada>();
        try {
            if (res != null && res.getJSONArray("d") != null
                    && res.getJSONArray("d").length() != 0) {
                JSONArray array = res.getJSONArray("d");
                for (int i = 0; i < array.length(); i++) {
                    Parada v = Parada.convert(array.optJSONObject(i));
                    if (v != null)
                        list.add(v);
                }
            } else {
                list = new ArrayList<Parada>(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = new ArrayList<Parada>();
        }
        return list;
    }

    /**
     * Never returns null: a null input, or any exception thrown while converting, yields a blank
     * Parada built by the constructor.
     */
    public static Parada hydrateObject(JSONObject res) {
        Parada p;
        try {
            if (res != null) {
                p = Parada.convert(res);
                if (p == null) {
                    p = new Parada();
                }
            } else {
                p = new Parada();
            }

        } catch (Exception e) {
            e.printStackTrace();
            p = new Parada();
        }
        return p;
    }

    /**
     * Reads every field with an opt* call and a default, so missing keys become 0, "", -1 or false
     * instead of failing; only the two bin arrays can raise JSONException, and that is caught
     * locally.
     */
    private static Parada convert(JSONObject json) {
        Parada p = new Parada();
        // Falls back to "IdEstado" when "IdEstadoParada" is absent or 0, so either key can carry
        // the state id.
        p.IdEstadoParada = json.optInt("IdEstadoParada", 0);
        if (p.getIdEstadoParada() == 0) {
            p.IdEstadoParada = json.optInt("IdEstado", 0);
        }
        p.Latitud = json.optDouble("Latitud", 0);
        p.Orden = json.optInt("Orden", 0);
        p.Longitud = json.optDouble("Longitud", 0);
        p.Referencia = json.optString("Referencia", "");
        p.IdParada = json.optInt("IdParada", 0);
        p.IdViaje = json.optInt("IdViaje", 0);
        String desc = json.optString("Descripcion");
        String loc = json.optString("Localidad");
        String dir = json.optString("Direccion");
        String dirOr = json.optString("DomicilioOrden");

        if (desc == null) {
            desc = "";
        }
        if (loc == null) {
            loc = "";
        }
        if (dir == null) {
            dir = "";
        }

        // Collapses each run of whitespace, newlines included, to a single space and trims the
        // ends, e.g. "  Av.\n  Libertad   " becomes "Av. Libertad".
        p.Descripcion = desc.replaceAll("\\s+", " ").trim();
        p.Localidad = loc.replaceAll("\\s+", " ").trim();
        p.Direccion = dir.replaceAll("\\s+", " ").trim();
        p.Bultos = json.optDouble("Bultos", 0);
        p.Pallets = json.optDouble("Pallets", 0);
        p.Volumen = json.optDouble("Volumen", 0);
        p.Peso = json.optDouble("Peso", 0);
        p.CantidadItems = json.optInt("CantidadItems");
        p.CantidadItemsCantidad = json.optInt("CantidadItemsCantidad");
        p.Observaciones = json.optString("Observaciones", "");
        // The -1 defaults here and on the next few lines mark a missing value, since 0 could be a
        // real id or count.
        p.IdTipoParada = json.optInt("IdTipoParada", -1);
        p.IdDomicilioOrden = json.optInt("IdDomicilioOrden", -1);
        p.DomicilioOrden = dirOr.replaceAll("\\s+", " ").trim();
        p.Tipo_Orden = json.optString("Tipo_Orden", "");
        p.otrasOrdenesCliente = json.optInt("OtrasOrdenesCliente", -1);
        p.domicilioLatitud = json.optDouble("DomicilioLatitud", 0);
        p.domicilioLongitud = json.optDouble("DomicilioLongitud", 0);
        p.enviarCambioEstado = false;

        // Drops every non-digit character, e.g. "(011) 4555-1234" becomes "01145551234", so a
        // number made only of symbols becomes "".
        String tel = json.optString("Telefono", "").replaceAll("[^\\d]", "");
        String tel2 = json.optString("Telefono2", "").replaceAll("[^\\d]", "");
        String tel3 = json.optString("Telefono3", "").replaceAll("[^\\d]", "");
        p.Telefono = tel;
        p.Telefono2 = tel2;
        p.Telefono3 = tel3;
        p.ParametroTelefono = json.optBoolean("ParametroTelefono", false);

        long inicioP = parseDate(json.optString("InicioVisitaPlanificado"));
        long finP = parseDate(json.optString("FinVisitaPlanificado"));

        // Both ends must decode to a positive value or neither is set; the planned window then
        // stays null and getHorarioPlanificado shows "Sin planificar".
        if (inicioP > 0 && finP > 0) {
            p.InicioVisitaPlanificado = new DateTime(inicioP,
                    DateTimeZone.forTimeZone(tz));
            p.FinVisitaPlanificado = new DateTime(finP,
                    DateTimeZone.forTimeZone(tz));
        }

        long inicioR = parseDate(json.optString("InicioVisitaReal"));
        long finR = parseDate(json.optString("FinVisitaReal"));

        // Same rule for the real visit window: with either end missing both stay null and
        // getHorarioReal shows "-".
        if (inicioR > 0 && finR > 0) {
            p.InicioVisitaReal = new DateTime(inicioR,
                    DateTimeZone.forTimeZone(tz));
            p.FinVisitaReal = new DateTime(finR, DateTimeZone.forTimeZone(tz));
        }

        p.requiere_control = json.optBoolean("RequiereControl", false);

        p.valor_control = json.optString("ValorControl", "");

        p.EstadoParadaDesc = json.optString("EstadoParada__Descripcion", "");

        p.InicioHorario1 = json.optInt("InicioHorario1", 0);
        p.finHorario1 = json.optInt("FinHorario1", 0);
        p.InicioHorario2 = json.optInt("InicioHorario2", 0);
        p.finHorario2 = json.optInt("FinHorario2", 0);
        p.Importe = json.optDouble("Importe", 0);
        p.Varchar1 = json.optString("Varchar1", "");
        p.Actualizar = false;

        // Any non-empty "Bines" array is copied element by element as strings; an absent, empty or
        // failing array leaves an empty list, so Bines is never null after convert.
        try {
            if (json.has("Bines") && json.optJSONArray("Bines") != null
                    && json.optJSONArray("Bines").length() != 0) {
                JSONArray array = json.optJSONArray("Bines");
                p.Bines = new ArrayList<String>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    String str = array.getString(i);
                    p.Bines.add(str);
                }
            } else {
                p.Bines = new ArrayList<String>(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            p.Bines = new ArrayList<String>(0);
        }

        // Unlike Bines, BinesOject stays null when "BinesM" is absent. If one element is not an
        // object, the partly built list is replaced by an empty one.
        try {
            JSONArray arrayBines = json.optJSONArray("BinesM");
            if (arrayBines != null) {
                p.BinesOject = new ArrayList<Bin>(arrayBines.length());
                for (int i = 0; i < arrayBines.length(); i++) {
                    Bin b = new Bin(arrayBines.getJSONObject(i));
                    p.BinesOject.add(b);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            p.BinesOject = new ArrayList<Bin>(0);
        }
        return p;
    }

    /**
     * Takes the text between the first "(" and the first ")" and parses it as a long, e.g.
     * "/Date(123)/" gives 123. A blank string, missing parentheses or content that is not a plain
     * long (such as "123-0300") gives -1, which convert treats as no date.
     */
    private static long parseDate(String date) {
        if (!date.trim().isEmpty()) {
            int i = date.indexOf("(");
            int f = date.indexOf(")");
            if (f >= 0 && i >= 0) {
                String sLong = date.substring(i + 1, f);
                try {
                    return Long.parseLong(sLong);
                } catch (NumberFormatException e) {

                }
            }
        }
        return -1;
    }

    public String getEstado() {
        return UNIApp.getMaquina().getEstado(getIdEstadoParada());
    }

    /**
     * Formats both real times in the shared zone as "HH:mm - HH:mm", e.g. "09:05 - 09:40", or
     * returns "-" when either end is null.
     */
    public String getHorarioReal() {
        String s = "-";
        if (InicioVisitaReal != null && FinVisitaReal != null) {
            DateTimeZone dtz = DateTimeZone.forTimeZone(tz);
            s = InicioVisitaReal.withZone(dtz).toString("HH:mm") + " - "
                    + FinVisitaReal.withZone(dtz).toString("HH:mm");
        }
        return s;
    }

    /**
     * Same format for the planned window, with "Sin planificar" when either end is null.
     */
    public String getHorarioPlanificado() {
        String s = "Sin planificar";
        if (InicioVisitaPlanificado != null && FinVisitaPlanificado != null) {
            DateTimeZone dtz = DateTimeZone.forTimeZone(tz);
            s = InicioVisitaPlanificado.withZone(dtz).toString("HH:mm")
                    + " - "
                    + FinVisitaPlanificado.withZone(dtz).toString("HH:mm");
        }
        return s;
    }

    public int getIdTipoParada() {
        return IdTipoParada;
    }

    public void setIdTipoParada(int idTipoParada) {
        IdTipoParada = idTipoParada;
    }

    public String getObservaciones() {
        return Observaciones;
    }

    public void setObservaciones(String observaciones) {
        Observaciones = observaciones;
    }

    public int getIdParada() {
        return IdParada;
    }

    public void setIdParada(int idParada) {
        IdParada = idParada;
    }

    public int getIdViaje() {
        return IdViaje;
    }

    public void setIdViaje(int idViaje) {
        IdViaje = idViaje;
    }

    public int getIdEstadoParada() {
        return IdEstadoParada;
    }

    public void setIdEstadoParada(int idEstadoParada) {
        IdEstadoParada = idEstadoParada;
    }

    public String getReferencia() {
        return Referencia;
    }

    public void setReferencia(String referencia) {
        Referencia = referencia;
    }

    String Descripcion;

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public int getOrden() {
        return Orden;
    }

    public String getDireccion() {
        return Direccion;
    }

    public void setDireccion(String direccion) {
        Direccion = direccion;
    }

    public String getLocalidad() {
        return Localidad;
    }

    public void setLocalidad(String localidad) {
        Localidad = localidad;
    }

    public double getLatitud() {
        return Latitud;
    }

    public void setLatitud(double latitud) {
        Latitud = latitud;
    }

    public double getLongitud() {
        return Longitud;
    }

    public void setLongitud(double longitud) {
        Longitud = longitud;
    }

    public double getPeso() {
        return Peso;
    }

    public void setPeso(double peso) {
        Peso = peso;
    }

    public double getBultos() {
        return Bultos;
    }

    public void setBultos(double bultos) {
        Bultos = bultos;
    }

    public double getPallets() {
        return Pallets;
    }

    public void setPallets(double pallets) {
        Pallets = pallets;
    }

    public double getVolumen() {
        return Volumen;
    }

    public void setVolumen(double volumen) {
        Volumen = volumen;
    }

    public String getTelefono() {
        return Telefono;
    }

    public void setTelefono(String telefono) {
        Telefono = telefono;
    }

    /**
     * Colour, transitions and the transitions check are all resolved by the shared Maquina from
     * the current state id; the last two also use the stop type, so the answer moves with
     * IdEstadoParada.
     */
    public int getColor() {
        return UNIApp.getMaquina().getColorEstado(getIdEstadoParada());
    }

    public List<Maquina.Transicion> getTransiciones() {
        return UNIApp.getMaquina().transiciones(getIdEstadoParada(), IdTipoParada);
    }

    public boolean tieneTransiciones() {
        return UNIApp.getMaquina().tiene_transiciones(getIdEstadoParada(),
                IdTipoParada);
    }

    public int getCantidadItems() {
        return CantidadItems;
    }

    public void setCantidadItems(int cantidadItems) {
        CantidadItems = cantidadItems;
    }

    public int getCantidadItemsCantidad() {
        return CantidadItemsCantidad;
    }

    public void setCantidadItemsCantidad(int cantidadItemsCantidad) {
        CantidadItemsCantidad = cantidadItemsCantidad;
    }

    public String getTipo_Orden() {
        return Tipo_Orden;
    }

    public void setTipo_Orden(String tipo_Orden) {
        this.Tipo_Orden = tipo_Orden;
    }

    public int getOtrasOrdenesCliente() {
        return otrasOrdenesCliente;
    }

    public void setOtrasOrdenesCliente(int otrasOrdenesCliente) {
        this.otrasOrdenesCliente = otrasOrdenesCliente;
    }

    public ArrayList<String> getBines() {
        return Bines;
    }

    public void setBines(ArrayList<String> _bines) {
        this.Bines = _bines;
    }

    /**
     * Converts every element of an already extracted array, without the "d" wrapper or the
     * exception handling of the JSONObject overload.
     */
    public static List<Parada> hydrateArray(JSONArray array) {
        List<Parada> ret = new ArrayList<Parada>();
        for (int i = 0; i < array.length(); i++) {
            Parada v = Parada.convert(array.optJSONObject(i));
            if (v != null)
                ret.add(v);
        }
        return ret;
    }

    public double getDomicilioLatitud() {
        return domicilioLatitud;
    }

    public void setDomicilioLatitud(double domicilioLatitud) {
        this.domicilioLatitud = domicilioLatitud;
    }

    public double getDomicilioLongitud() {
        return domicilioLongitud;
    }

    public void setDomicilioLongitud(double domicilioLongitud) {
        this.domicilioLongitud = domicilioLongitud;
    }

    public boolean getActualizar() {
        return Actualizar;
    }

    public void setActualizar(boolean actualizar) {
        Actualizar = actualizar;
    }

    /**
     * Gathers the reasons of every transition allowed from the current state and stop type,
     * removing duplicates through the set, then stores the id of the first reason whose
     * description equals the given text. Without a match IdMotivo keeps its previous value, and
     * when two reasons share a description the one picked depends on HashSet iteration order.
     */
    public void motivoSeleccionado(String string) {

        Set<Maquina.Motivo> motivos = new HashSet<Maquina.Motivo>();
        for (Maquina.Transicion t : UNIApp.getMaquina().transiciones(getIdEstadoParada(),
                IdTipoParada)) {
            motivos.addAll(t.getMotivos());
        }

        for (Maquina.Motivo m : motivos) {
            if (m.getDescripcion().equals(string)) {
                IdMotivo = m.getId();
                break;
            }
        }

    }

    /**
     * Each entry is "IdParadaItem_Cantidad_IdMotivo", as decoded by obtener_cantidades_validadas.
     */
    ArrayList<String> cantidades_validadas;
    String observaciones_cambio_estado = "";

    /**
     * Splits each stored entry on "_", e.g. "12_3.5_7" gives item 12, quantity 3.5 and reason 7,
     * while "12_3.5_0" gives reason null because 0 means none. An entry with a non-numeric part is
     * logged and skipped, and a null list yields an empty result.
     */
    public List<ParadaItemCantidad> obtener_cantidades_validadas() {
        List<ParadaItemCantidad> res = new ArrayList<Parada.ParadaItemCantidad>();
        if (cantidades_validadas != null) {
            for (String s : cantidades_validadas) {
                String[] _pic = s.split("_");
                try {
                    ParadaItemCantidad pic = new ParadaItemCantidad();
                    pic.IdParadaItem = Integer.parseInt(_pic[0]);
                    pic.Cantidad = Double.parseDouble(_pic[1]);
                    if (Long.parseLong(_pic[2]) != 0) {
                        pic.IdMotivo = Long.parseLong(_pic[2]);
                    } else {
                        pic.IdMotivo = null;
                    }
                    res.add(pic);
                } catch (NumberFormatException nfe) {
                    Log.e(nfe.getMessage(), "", nfe);
                }

            }
        }
        return res;
    }

    public void agregar_observaciones_cambio_estado(String s) {
        observaciones_cambio_estado = s;
    }

    public String obtener_observaciones_cambio_estado() {
        return observaciones_cambio_estado;
    }

    public static class ParadaItemCantidad {
        public int IdParadaItem;
        public double Cantidad;
        public Long IdMotivo;
    }

    /**
     * Keeps the caller's list itself, so later changes to it also show up in
     * obtener_cantidades_validadas.
     */
    public void agregarCantidadesItemValidadas(ArrayList<String> pics) {
        cantidades_validadas = pics;
    }

    /**
     * Appends to Fotos, so repeated calls collect photos, whereas agregarFirma replaces the single
     * signature.
     */
    public void agregarFoto(int idParada, String photoPath) {
        Imagen imagen = new Imagen();
        imagen.setIdParada(idParada);
        imagen.setPath(photoPath);
        imagen.setClasificacion("Foto");

        Fotos.add(imagen);
    }

    public void agregarFirma(int idParada, String firmaPath, String nombreFirma) {
        Imagen imagen = new Imagen();
        imagen.setIdParada(idParada);
        imagen.setDescripcion(nombreFirma);

        imagen.setPath(firmaPath);
        imagen.setClasificacion("Firma");

        Firma = imagen;
    }

    public static class ParadaEncuestaRespuesta implements Serializable {
        public int IdPregunta;
        public String Respuesta;
        public List<String> FotosEncuesta; // nombre de un archivo que hay que buscar
        public List<String> FotosEncuestaPath; // nombre de archivos
    }

    public static class ParadaEncuestaSolucion implements Serializable {
        public int IdEncuesta;
        public List<ParadaEncuestaRespuesta> Respuestas;
    }

    public LatLng getLocation() {
        return new LatLng(Latitud, Longitud);
    }

    public boolean tieneNumeroTelefono() {
        // True only for a non-empty all-digit string. After convert, this means the phone had at
        // least one digit; a blank stop has no phone.
        return Telefono != null && Telefono.matches("\\d+");
    }

    public String getTelefonoLlamada() {
        return Telefono;
    }

    public String getTelefonoLlamada2() {
        return Telefono2;
    }

    public void setTelefonoLlamada2(String telefono) {
        Telefono2 = telefono;
    }

    public String getTelefonoLlamada3() {
        return Telefono3;
    }

    public void setTelefonoLlamada3(String telefono) {
        Telefono3 = telefono;
    }

    public boolean getParametroTelefono() {
        return ParametroTelefono;
    }

    public void setParametroTelefono(boolean telefono) {
        ParametroTelefono = telefono;
    }

    /**
     * The parameter shadows the public IdEstadoParadaNuevo field, so only IdEstadoParada changes
     * here; this moves the stop to the new state for every Maquina lookup.
     */
    public void nuevoEstado(int IdEstadoParadaNuevo) {
        IdEstadoParada = IdEstadoParadaNuevo;
    }

    /**
     * Picks the first non-empty of the description and the reference, otherwise builds "ID " plus
     * the numeric id, e.g. "ID 42".
     */
    public String getIdentificacion() {
        if (Descripcion != null && !Descripcion.isEmpty()) {
            return Descripcion;
        } else if (Referencia != null && !Referencia.isEmpty()) {
            return Referencia;
        } else {
            return "ID " + IdParada;
        }
    }

    public boolean requiereControl() {
        return requiere_control;
    }

    public String obtener_valor_control() {
        return valor_control;
    }

    public void setValorControl(String control) {
        valor_control = control;
    }

    public void setOrden(int orden) {
        Orden = orden;
    }

    /**
     * True for every stop type id except 1, including the -1 that convert sets when the type is
     * missing.
     */
    public boolean mostrarTipoParada() {
        return IdTipoParada != 1;
    }

    public String getTipoParada() {
        return UNIApp.getMaquina().getTipoParada(IdTipoParada);
    }

    public String getEstadoParadaDesc() {
        return EstadoParadaDesc;
    }

    public int getInicioHorario1() {
        return InicioHorario1;
    }

    public int getFinHorario1() {
        return finHorario1;
    }

    public int getInicioHorario2() {
        return InicioHorario2;
    }

    public int getFinHorario2() {
        return finHorario2;
    }

    public double getImporte() {
        return Importe;
    }

    public void setImporte(double importe) {
        Importe = importe;
    }
}
