package com.BradeDex.PrismLight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import puzzleserver.PuzzleServer;

/**
 * Starts the app in its host, Robolectric, the way a launcher does: it asks the package manager
 * for the MAIN/LAUNCHER activity, takes it through create, start and resume with the stand-in
 * puzzle server running, and prints the buttons the title screen shows. Run by the README's start
 * command; the tests' run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		// Only this one account can log in while the launch runs.
		PuzzleServer server = new PuzzleServer(Collections.singletonMap("player", "secret"));
		int port = server.start();
		// Java's HTTP proxy properties send every request to the local server, whatever host it
		// names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			// Resolving MAIN/LAUNCHER from the manifest means the title activity's class is not
			// written here.
			ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
			// asSubclass fails at once if the resolved class is not an Activity.
			Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name)
					.asSubclass(Activity.class);
			// visible() attaches the window, so isShown is true for buttons on screen.
			Activity activity = Robolectric.buildActivity(activityClass, main).create().start()
					.resume().visible().get();
			System.out.println("Started " + activityClass.getSimpleName() + "; the screen shows:");
			printButtons(activity.getWindow().getDecorView());
		} finally {
			// The server stops even when the launch throws.
			server.stop();
		}
	}

	private static void printButtons(View view) {
		// Only buttons actually showing are printed, depth first, in layout order.
		if (view instanceof Button && view.isShown()) {
			System.out.println("  [" + ((Button) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
