/*
 * Holds Robolectric shadow classes that swap in phone-like behaviour. RealSleep makes
 * SystemClock.sleep block for real wall time. The two empty TabHost shadows replace Robolectric's
 * own shadows for those classes, so the framework's real TabHost code runs.
 */
package calrorel.spt.fm995;

import android.os.SystemClock;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Makes Robolectric, the app's host, behave as a phone does where the app relies on it. These
 * shadows are listed in robolectric.properties, so every run on the test class path (the tests
 * and the start) gets them.
 */
public final class PhoneHost {

	/**
	 * Private, because the class only holds the nested shadows.
	 */
	private PhoneHost() {
	}

	/**
	 * The CCTV snapshot page reloads from a thread that sleeps between reloads; Robolectric's
	 * SystemClock.sleep only moves the fake clock, which would make that thread spin.
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the sleeping thread's own loop can notice it and
				// stop.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Robolectric's own TabHost shadows keep tabs apart from the TabWidget; these run the real ones. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
