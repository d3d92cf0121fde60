package ar.com.lanvolor.unigis_deliveries.constants;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask: each '#' of the format takes the next typed digit and every other format character
 * is inserted as is once a digit follows it. Input stops at the end of the format. For example,
 * "##/##/####" turns the digits 31122024 into "31/12/2024".
 */
public class Mask {

    public static TextWatcher insert(final String formato, final EditText editText) {
        return new TextWatcher() {
            private boolean actualizando = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (actualizando) return;
                String digitos = s.toString().replaceAll("[^0-9]", "");
                StringBuilder texto = new StringBuilder();
                int i = 0;
                for (char c : formato.toCharArray()) {
                    if (i >= digitos.length()) break;
                    if (c == '#') texto.append(digitos.charAt(i++));
                    else texto.append(c);
                }
                if (texto.toString().equals(s.toString())) return;
                actualizando = true;
                editText.setText(texto.toString());
                editText.setSelection(texto.length());
                actualizando = false;
            }
        };
    }
}
