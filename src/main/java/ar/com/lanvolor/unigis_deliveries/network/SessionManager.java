/*
 * Wraps the "user_session" preferences. createSession stores the token and marks the user logged
 * in. check_login, when UNIApp reports a timeout, shows a toast, logs out through UNIApp and
 * restarts the app at LoginActivity.
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;

public class SessionManager {

    private Context _context;
    private SharedPreferences pref;

    public SessionManager(Context context) {
        this._context = context;
        pref =_context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public void createSession(String token) {
        // apply writes in the background, so the values are readable through pref at once.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.putBoolean("logged", true);
        editor.apply();
    }

    public void check_login(){
        if( UNIApp.timed_out()){
            Toast.makeText(this._context, "Máximo tiempo de sesión expirado", Toast.LENGTH_SHORT).show();
            UNIApp.logout();
            Intent i = new Intent(_context, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to screens of
            // the expired session.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            _context.startActivity(i);
        }
    }

}
