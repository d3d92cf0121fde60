/*
 * Serializable holder for an image's description, stop id, file path and classification. With no
 * constructor, the strings start null and IdParada starts at 0 until their setters run.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.io.Serializable;

public class Imagen implements Serializable{

    private String Descripcion;
    private int IdParada;
    private String Path;
    private String Clasificacion;

    public String getDescripcion() {
        return Descripcion;
    }
    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }
    public int getIdParada() {
        return IdParada;
    }
    public void setIdParada(int idParada) {
        IdParada = idParada;
    }
    public String getPath() {
        return Path;
    }
    public void setPath(String path) {
        Path = path;
    }

    public String getClasificacion() {
        return Clasificacion;
    }

    public void setClasificacion(String clasificacion) {
        Clasificacion = clasificacion;
    }
}
