/*
 * Robolectric tests that drive PelroDex against a local AdServer, started once per class on a free
 * port. Before each view is built, each test points the pelrodex.server system property at that
 * server, or at a port where nothing listens. Helpers fake the top running task's activity, poll
 * the main looper until the 320-pixel banner arrives, and capture the Intent that a click starts.
 * The server's refresh of 700 is the value getRefresh falls back to when no activity supplies one.
 */
package com.pelrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PelroDexTest {

	/**
	 * getRefresh picks up this static value of 400 when this class is the top activity.
	 */
	public static class RefreshActivity extends Activity {
		public static int refresh = 400;
	}

	/**
	 * An instance field rather than a static one: the test shows it counts only for a view built
	 * on an instance of this class, not when the class is merely on top.
	 */
	public static class InstanceRefreshActivity extends Activity {
		public int refresh = 500;
	}

	private static HttpServer server;

	private static String serverURL;

	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and 700 is the refresh that the mobile script
		// reports.
		server = AdServer.start(0, "700");
		serverURL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		System.setProperty("pelrodex.server", serverURL);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed ANDROID_ID lets clickURL predict the androidid parameter.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
	}

	private void setTopActivity(Class<?> activityClass) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, activityClass);
		// The top activity class is placed in the only task the ActivityManager shadow reports.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void waitForAd(PelroDex view) throws InterruptedException {
		// Polls up to 200 times at 50 ms each, about 10 seconds, and idles the main looper each
		// round so that work posted to it can run. If no ad arrives, getDrawable stays null and
		// the width check throws.
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(320, view.getDrawable().getIntrinsicWidth());
	}

	private String clickURL(String udid) {
		// The install ID fills both fingerprint and openudid, and bannerid 105 is zone 5 plus 100,
		// as the server assigns it.
		return serverURL + "/www/delivery/dck.php?zoneid=5&bannerid=105&fingerprint=" + udid + "&androidid=android-id&openudid=" + udid;
	}

	private Intent tap(PelroDex view) {
		view.performClick();
		// Null when the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void openUDIDIsKeptPerInstall() {
		String openUDID = PelroDex.getOpenUDID(RuntimeEnvironment.getApplication());
		assertFalse(openUDID.isEmpty());
		// A second call must return the stored value, not a new UUID.
		assertEquals(openUDID, PelroDex.getOpenUDID(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void showsZoneAdAndOpensItsClickURL() throws Exception {
		PelroDex view = new PelroDex(activity);
		// With no zone loaded, a click opens nothing.
		assertNull(tap(view));

		view.loadZoneId("5");
		waitForAd(view);
		// No conntype is appended here because the network-state permission has not been granted.
		assertEquals(serverURL + "/www/delivery/avw.php?zoneid=5&n=a4g_5&os=android&osver=15", ReflectionHelpers.getField(view, "openXParameters"));
		Intent intent = tap(view);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertEquals(clickURL(PelroDex.getOpenUDID(activity)), intent.getDataString());
	}

	@Test
	public void showsNothingWithServerDown() throws Exception {
		System.setProperty("pelrodex.server", "http://127.0.0.1:1");
		PelroDex view = new PelroDex(activity);
		// The fetch runs on updaterThread. Joining it and then idling the looper ensures the
		// failure has been fully handled before the checks.
		view.loadZoneId("5");
		((Thread) ReflectionHelpers.getField(view, "updaterThread")).join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());
		// The first line logged under this tag must be the connection failure.
		assertEquals("Cannot connect to ad4game Servers", ShadowLog.getLogsForTag("A4GPublisher").get(0).msg);
		assertNull(tap(view));
	}

	@Test
	public void refreshComesFromActivityElseServerElseDefault() {
		PelroDex view = new PelroDex(activity);
		setTopActivity(RefreshActivity.class);
		// A static refresh field on the top activity class wins over the server.
		assertEquals(400, view.getRefresh());

		setTopActivity(InstanceRefreshActivity.class);
		assertEquals(500, new PelroDex(Robolectric.buildActivity(InstanceRefreshActivity.class).setup().get()).getRefresh());
		// The instance field is not read through the top class, so this view falls back to the
		// server's 700.
		assertEquals(700, view.getRefresh());

		setTopActivity(Activity.class);
		// The server value is cached in adsRefresh after the first fetch, so this lookup must
		// finish in under 1.5 s.
		long start = System.currentTimeMillis();
		assertEquals(700, view.getRefresh());
		assertTrue(System.currentTimeMillis() - start < 1500);

		// Clearing the cache forces a new fetch; with the server unreachable, the 30000 default is
		// returned.
		ReflectionHelpers.setStaticField(PelroDex.class, "adsRefresh", "");
		System.setProperty("pelrodex.server", "http://127.0.0.1:1");
		assertEquals(30000, view.getRefresh());

		// A reply with a mobile element but no mobileRefresh must also give the default.
		server.createContext("/error/www/delivery/mobile.php", exchange -> {
			exchange.sendResponseHeaders(200, 9);
			exchange.getResponseBody().write("<mobile/>".getBytes());
			exchange.close();
		});
		System.setProperty("pelrodex.server", serverURL + "/error");
		// Makes AsyncTasks run on the calling thread, so any fetch that getRefresh starts this way
		// completes before it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(30000, view.getRefresh());
	}

	@Test
	public void layoutViewRefreshesItsAdOnTimer() throws Exception {
		// With RefreshActivity on top, the view reloads its ad every 400 ms.
		setTopActivity(RefreshActivity.class);
		PelroDex view = new PelroDex(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(view);
		view.loadZoneId("5");
		waitForAd(view);
		assertEquals(clickURL(PelroDex.getOpenUDID(activity)), tap(view).getDataString());

		// Clearing the image and waiting again shows that the timer loads a fresh ad while the
		// view is attached.
		view.setImageDrawable(null);
		waitForAd(view);

		((ViewGroup) view.getParent()).removeView(view);
		// After the view is detached, the updater thread must end, and an image cleared afterwards
		// must stay empty for more than two refresh periods.
		Thread.sleep(500);
		((Thread) ReflectionHelpers.getField(view, "updaterThread")).join();
		shadowOf(Looper.getMainLooper()).idle();
		view.setImageDrawable(null);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());

		// Reattaching the view must restart the updates.
		activity.setContentView(view);
		waitForAd(view);
		((ViewGroup) view.getParent()).removeView(view);
	}

	@Test
	public void tabletNeedsLargeScreen() {
		// isTablet needs the large screen-size qualifier; normal gives false.
		RuntimeEnvironment.setQualifiers("normal");
		assertFalse(PelroDex.isTablet(RuntimeEnvironment.getApplication()));
		RuntimeEnvironment.setQualifiers("large");
		assertTrue(PelroDex.isTablet(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void networkAndMACNeedTheirPermissions() throws Exception {
		// Without the network-state and Wi-Fi-state permissions, both helpers return empty
		// strings.
		assertEquals("", PelroDex.networkConnection(activity));
		assertEquals("", PelroDex.getAndroidMAC(activity));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// networkConnection reports this type name, so the test sets it directly on the
		// NetworkInfo.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		assertEquals("WIFI", PelroDex.networkConnection(activity));
		String mac = PelroDex.getAndroidMAC(activity);
		assertFalse(mac.isEmpty());

		PelroDex view = new PelroDex(activity);
		view.loadZoneId("5");
		waitForAd(view);
		// With the permissions granted, the view request gains conntype in lower case, and the
		// click URL gains the MAC at the end.
		assertTrue(((String) ReflectionHelpers.getField(view, "openXParameters")).endsWith("&conntype=wifi"));
		assertEquals(clickURL(PelroDex.getOpenUDID(activity)) + "&mac=" + mac, tap(view).getDataString());
	}
}
