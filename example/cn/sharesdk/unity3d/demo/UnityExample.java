/*
 * Starts the app's launcher activity under Robolectric. For each semicolon-separated entry of the
 * calls property, it splits the entry into words and invokes every public MainActivity method
 * whose name and argument count match. It then runs the main looper so that posted results arrive,
 * and prints the Unity log lines added since the previous entry.
 */
package cn.sharesdk.unity3d.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: starts the app from its manifest, calls MainActivity's public methods as
 * Unity's scripts do, one call after another from -Dcalls="Name arg arg; ...", and prints what
 * Unity receives after each.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void play() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		int seen = 0;
		// A semicolon splits the entry even inside quotes, and an unset property gives one empty
		// entry, which is skipped below.
		for (String call : System.getProperty("calls", "").split(";")) {
			List<String> words = new ArrayList<>();
			// Quoted text becomes one word without its quotes: Init "a b" KEY gives Init, a b and
			// KEY.
			Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(call);
			while (word.find()) {
				words.add(word.group(1) != null ? word.group(1) : word.group(2));
			}
			if (words.isEmpty()) {
				continue;
			}
			System.out.println("> " + call.trim());
			for (Method method : MainActivity.class.getMethods()) {
				if (method.getName().equals(words.get(0)) && method.getParameterCount() == words.size() - 1) {
					Object[] args = words.subList(1, words.size()).toArray();
					for (int i = 0; i < args.length; i++) {
						// Only int parameters are converted, and a non-number there throws
						// NumberFormatException.
						if (method.getParameterTypes()[i] == int.class) {
							args[i] = Integer.valueOf((String) args[i]);
						}
					}
					method.invoke(activity, args);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag(UnityPlayer.TAG);
			// seen carries over between entries, so each log line is printed only once.
			for (; seen < unity.size(); seen++) {
				System.out.println("  Unity " + unity.get(seen).msg);
			}
		}
	}
}
