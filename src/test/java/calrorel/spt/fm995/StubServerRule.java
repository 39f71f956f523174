/*
 * Wraps each test. before() clears UserLocation's static instance, starts the server and swaps in
 * its URL; after() puts the earlier URL back and stops the server, so one test's setup does not
 * reach the next. logIn writes a logged-in member straight into the app's preferences, without the
 * login screen. waitFor and waitForDialog pump the main looper in real time, because the server
 * answers on other threads.
 */
package calrorel.spt.fm995;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.UserLocation;
import stubs.server.StubServer;

/**
 * Runs the stand-in server on a free loopback port for each test and points the app's server
 * setting at it; server() shows what the server stored.
 */
public class StubServerRule extends ExternalResource {

	private StubServer server;
	private String previousUrl;

	@Override
	protected void before() throws Throwable {
		System.setProperty("java.awt.headless", "true");
		// UserLocation is a singleton that would keep an earlier test's context
		Field instance = UserLocation.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object passed to set is null.
		instance.set(null, null);
		server = new StubServer(0).start();
		// Saved before the change so that after() can restore it.
		previousUrl = Config.ServerUrl();
		Config.setServerUrl(server.url());
	}

	@Override
	protected void after() {
		Config.setServerUrl(previousUrl);
		server.stop();
	}

	public StubServer server() {
		return server;
	}

	/**
	 * Registers a member and stores what the app keeps after that member logged in and accepted
	 * the terms.
	 */
	public StubServer.Member logIn() throws Exception {
		StubServer.Member member = server.addMember("somchai", "secret1", "สมชาย", "ใจดี", "somchai@example.com", "0812345678");
		Context app = RuntimeEnvironment.getApplication();
		PrefManager.saveUser(app, member.toJson().toString());
		PrefManager.setIsLogin(app, true);
		PrefManager.setIsAcceptTermsOfService(app, true);
		return member;
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds; the app's requests
	 * run on background threads and post their results to the main looper.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the looper before checking, so results posted since the last round are handled
			// before the condition is read.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition that is met right at the deadline still
			// passes.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Condition not met within 10 s");
			}
			// Sleeps in real time so background threads can progress between looper rounds.
			Thread.sleep(20);
		}
	}

	/** Waits for an answer dialog (not the waiting dialog) to show, and returns it. */
	public static AlertDialog waitForDialog() throws Exception {
		// A ProgressDialog is also an AlertDialog, so it is excluded, and the dialog must be
		// showing, not just created.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
