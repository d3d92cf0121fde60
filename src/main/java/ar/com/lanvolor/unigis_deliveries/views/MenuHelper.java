/*
 * Handles the settings and logout menu items, each of which can arrive under two ids, so several
 * screens can share one handler. Logout clears the session through UNIApp and opens the login
 * screen.
 */
package ar.com.lanvolor.unigis_deliveries.views;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

public final class MenuHelper {

	public static boolean handleOnItemSelected(MenuItem item, Context context){
		int id = item.getItemId();

		//check selected menu item
		if (id == R.id.action_settings || id == R.id.action_bar_settings)
		{
			Intent intent = new Intent(context, Settings.class);
			context.startActivity(intent);
			return true;
		}
		else if (id == R.id.action_logout || id == R.id.action_bar_logout)
		{
			UNIApp.logout();
			Intent intent = new Intent(context, LoginActivity.class);
			// NEW_TASK plus CLEAR_TASK removes the existing activity stack, so Back cannot return
			// to screens of the logged-out session.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			return true;
		}
		// False tells the caller the item was not handled here.
		return false;
	}
}
