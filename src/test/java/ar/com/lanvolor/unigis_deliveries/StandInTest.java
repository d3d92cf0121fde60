package ar.com.lanvolor.unigis_deliveries;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app's classes against the stand-in web service on an ephemeral port. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(0, Paths.get("stubs/server/data.json"));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		defaultPrefs().edit().putString(Constants.KEY_URL_SERVER, "http://127.0.0.1:" + server.getPort() + "/").commit();
	}

	protected static SharedPreferences defaultPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
	}

	protected static SharedPreferences session() {
		return UNIApp.getAppContext().getSharedPreferences("user_session", 0);
	}

	/** Types the credentials, taps "Ingresar" and waits for the reply to be handled. */
	protected static LoginActivity login(String usuario, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_usuario)).setText(usuario);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_ingresar).performClick();
		idleUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
		return activity;
	}

	/** Runs the main looper until the condition holds (a Volley reply reaches its listener there). */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}
}
