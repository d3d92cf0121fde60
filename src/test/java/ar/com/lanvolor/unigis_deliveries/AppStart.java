/*
 * main starts the StandInServer and a GreenMail SMTP server, both on port 0, records the service's
 * address in the static serverUrl, and then runs this class's test through JUnitCore. It prints
 * each failure's trace, stops both servers and sets the exit status from the result. The start
 * test writes serverUrl into the server-URL preference before building LoginActivity. It then
 * idles the main looper before it prints or draws the screen.
 */
package ar.com.lanvolor.unigis_deliveries;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the JVM: the stand-in web service and an SMTP server (GreenMail) on this machine, then the launcher (LoginActivity) under
 * Robolectric, pointed at that service through the server-URL setting. Prints the first screen's view tree and
 * draws it into target/start.png. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Set only by main. Running start without main leaves it null, and null is what the preference
	 * then receives.
	 */
	static String serverUrl;

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port; getPort returns the one actually bound.
		StandInServer server = new StandInServer(0, Paths.get("stubs/server/data.json"));
		server.start();
		serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
		System.out.println("Stand-in web service at " + serverUrl);
		// Also on port 0, bound to the loopback address, with authentication disabled.
		GreenMail correo = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		correo.start();
		System.out.println("Stand-in SMTP server (GreenMail) at 127.0.0.1:" + correo.getSmtp().getPort());
		Result result = new JUnitCore().run(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		server.stop();
		correo.stop();
		// Exits with 0 when every test passed and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// commit writes synchronously, so the URL is stored before LoginActivity's onCreate checks
		// for a configured server.
		PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext()).edit()
				.putString(Constants.KEY_URL_SERVER, serverUrl).commit();
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Runs the work queued on the main looper, such as posted callbacks, before the tree is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("First screen: " + activity.getClass().getSimpleName());
		print(root, "");
		// Each dimension is at least 1, because Bitmap.createBitmap rejects zero width or height
		// when the root has not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn into target/start.png");
	}

	private static void print(View v, String indent) {
		// Only positive ids are looked up, so views without an id print no name.
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Only this view's own visibility is checked. The children of a hidden group are still
		// visited and printed if they are visible themselves.
		if (v.getVisibility() == View.VISIBLE)
			System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
