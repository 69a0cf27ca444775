/*
 * Runs the app's launcher activity under Robolectric against a local ApiServer and follows the
 * activities it starts until things go quiet. It then prints the final screen's class, title and
 * visible texts and saves a PNG picture of it. The loop builds each started activity, advances the
 * main looper and collects the next started intent; it ends once four seconds pass with no new
 * activity, or after sixty seconds in all. Nothing is asserted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import apiserver.ApiServer;

/**
 * The README's start command: the host's part only. It starts the API stand-in, launches the app's launcher
 * activity from the manifest under Robolectric, follows the activities it starts, then prints the screen that
 * opened (activity, title, visible texts) and saves a picture of it to target/start-screen.png.
 * It asserts nothing and is left out of the test run (see the pom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The server must listen on the port of the app's configured base URL, read here from the
		// config_api_base_url string resource looked up by name.
		Uri base = Uri.parse(context.getString(context.getResources().getIdentifier("config_api_base_url", "string", context.getPackageName())));
		ApiServer server = ApiServer.start(base.getPort());
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = null;
			// quietUntil moves four seconds ahead at each new activity; e.g. with starts at 0s and
			// 1s the loop ends near 5s, unless the sixty-second end comes first.
			long quietUntil = System.currentTimeMillis() + 4000, end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < quietUntil && System.currentTimeMillis() < end) {
				if (intent != null) {
					System.out.println("start: " + intent.getComponent().getClassName());
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					activity = Robolectric.buildActivity(type, intent).setup().get();
					quietUntil = System.currentTimeMillis() + 4000;
				}
				// Runs main-thread tasks due within 250 ms of looper time; the real sleep gives
				// background requests wall-clock time to answer.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				Thread.sleep(50);
				intent = shadowOf(activity).getNextStartedActivity();
				// Intents without a component, such as implicit ones, cannot be built into an
				// activity and are dropped.
				while (intent != null && intent.getComponent() == null) {
					intent = shadowOf(activity).getNextStartedActivity();
				}
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("screen: " + activity.getClass().getName());
			System.out.println("title: " + title(root, activity));
			StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			System.out.println("texts:" + texts);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The start.png system property, when set, replaces the output path.
			File png = new File(System.getProperty("start.png", "target/start-screen.png"));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/**
	 * Returns the title of the first shown Toolbar found depth first; the recursive calls pass no
	 * activity, so only the top call falls back to the activity's own title.
	 */
	private static String title(View view, Activity activity) {
		if (view instanceof Toolbar && view.isShown() && ((Toolbar) view).getTitle() != null) {
			return ((Toolbar) view).getTitle().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String title = title(((ViewGroup) view).getChildAt(i), null);
				if (title != null) {
					return title;
				}
			}
		}
		return activity == null ? null : String.valueOf(activity.getTitle());
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden or off-screen view ends the walk for its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
