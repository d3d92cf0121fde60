package ar.com.lanvolor.unigis_deliveries.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Pattern;

public class UI {

    /**
     * Shows the loading view and hides the content, or the reverse.
     */
    public static void mostrarCargando(boolean mostrar, Activity activity, View cargando, View contenido) {
        cargando.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        contenido.setVisibility(mostrar ? View.GONE : View.VISIBLE);
    }

    /**
     * True when the whole text matches the regex. An empty or null regex accepts any text.
     */
    public static boolean validarRegex(String texto, String regex) {
        if (regex == null || regex.isEmpty()) return true;
        return texto != null && Pattern.matches(regex, texto);
    }

    public static void customToastCNN(Context context, String mensaje, boolean largo) {
        Toast.makeText(context, mensaje, largo ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
