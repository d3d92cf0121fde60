package ar.com.lanvolor.unigis_deliveries.json;

import android.graphics.Color;
import android.util.Log;

public final class Parser {

    private static final int _default = Color.BLACK;

    /**
     * Parseador de colores, con el pequeño 'bug' que el color que se defina
     * en <b>hexadecimal</b> y conviertan <u>automaticamente el numero</u> a
     * decimal no sera correctamente interpretado.
     *
     * @param color
     *  El color expresado en numero <b>decimal</b>
     *
     * @return El color como <i>integer</i>
     */
    public static int parse_color(int color) {

        int ret; String hex = "";

        try {
            // Negative values come out as eight hex digits including alpha, e.g. -16777216 gives
            // "ff000000", which parseColor reads as #AARRGGBB.
            hex = Integer.toHexString(color);
            // Pads to six digits so small values parse, e.g. 255 gives "0000ff", an opaque blue.
            // Lengths other than 6 or 8 make parseColor throw, and the result falls back to black.
            hex = String.format("%6s", hex).replace(' ', '0');
            ret = Color.parseColor("#" + hex);

        } catch (IllegalArgumentException e) {
            Log.e("UNIGIS_Mobile.json.Parser", "No encuentra color (int, hex) = : (" + color + "," + hex + ")");
            ret = _default;
        }


        return ret;
    }


}
