/*
 * Shows a banner ad in an ImageView that reloads on a background thread and opens a click-through
 * URL when tapped. setupAd installs the click listener and calls startAdUpdate. That call starts a
 * MyUpdater thread, which requests the image with a shared cookie store and builds the click URL
 * from a cookie and device identifiers. It then posts a MyAdDisplayer to the Handler, which swaps
 * in the image and URL together. Views built from layout repeat setupAd on a Timer whose period
 * comes from getRefresh, and window detach and re-attach cancel and restart that Timer.
 */
package com.pelrodex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.openudid.A4GOpenUDID_manager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PelroDex extends ImageView {

	/**
	 * Downloads the refresh XML and stores the trimmed text of the first mobileRefresh element in
	 * the static adsRefresh. On any failure it returns whatever adsRefresh already held, possibly
	 * "".
	 */
	private class GetURL extends AsyncTask <String, String, String> {

		@Override
		protected String doInBackground(String... aURL) {

			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Keep external entities out of the downloaded XML
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// Parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();

				URL myURL = new URL(aURL[0]);
				HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
				myURLConnection.connect();
				InputStream is = myURL.openStream();
				try {
					Document doc = db.parse(is);
					doc.getDocumentElement().normalize();
					NodeList refreshList = doc.getElementsByTagName("mobileRefresh");
					Element refreshElement = (Element) refreshList.item(0);
					// Reads only when the element exists and has a child; its first child's node
					// value is the text.
					if (refreshElement != null && refreshElement.hasChildNodes()) {
						NodeList textRefreshList = refreshElement.getChildNodes();
						adsRefresh = textRefreshList.item(0).getNodeValue().trim();
					}
				} finally {
					is.close();
					myURLConnection.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return adsRefresh;
		}
	}

	private static final String LOG_PREFIX = "A4GPublisher";

	private static final String XML_SCRIPT = "mobile.php";

	private String zoneid;

	/**
	 * Static and volatile: it is shared by every instance, written on the AsyncTask thread and
	 * read by getRefresh after its bounded wait.
	 */
	private static volatile String adsRefresh = "";

	/**
	 * One Runnable serves every update thread; all state it touches lives in the outer fields.
	 */
	private MyUpdater UPDATER = new MyUpdater();

	private Thread updaterThread;

	/**
	 * Stays null until the first ad is displayed, so taps are ignored until then.
	 */
	private String openXParameters;

	private Handler handler = new Handler();

	private String AD_FETCH_SCRIPT = "";

	/**
	 * Written only on the UI thread by MyAdDisplayer, unlike the two script fields around it,
	 * which the worker thread rebuilds on every update.
	 */
	private String CALLBACK_SCRIPT = "";

	private String NEW_CALLBACK_SCRIPT = "";

	/**
	 * Bound to ctx on each run, so cookies set by the server persist across this view's fetches.
	 */
	private BasicCookieStore cookieStore = new BasicCookieStore();

	private HttpContext ctx = new BasicHttpContext();

	private Timer timer;

	/**
	 * Milliseconds; stays 0 for views made with the one-argument constructor, so
	 * onAttachedToWindow never starts a timer for them.
	 */
	private int refreshPeriod;

	/**
	 * Sets up the click handler and starts loading an ad
	 *
	 * @param   context   the android.content.Context containing this resource
	 */
	public PelroDex(final Context context){
		super(context);
		setupAd(context);
	}

	public PelroDex(final Context context, final AttributeSet attributes) {
		super(context, attributes);

		// May block this thread for up to 1.5 s; a result of 0 or less makes scheduleAtFixedRate
		// throw.
		refreshPeriod = getRefresh();
		timer = new Timer();
		// Runs immediately (delay 0), then every refreshPeriod ms on the Timer's own thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				setupAd(context);
			}
		}, 0, refreshPeriod);
	}

	/**
	 * Starts the refresh timer again when a view from layout is attached once more
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onDetachedFromWindow nulls the timer, so only a re-attach restarts it; the first attach
		// finds the constructor's timer and does nothing.
		if (timer == null && refreshPeriod > 0) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					setupAd(getContext());
				}
			}, 0, refreshPeriod);
		}
	}

	/**
	 * Stops the refresh timer, so that it holds the context no longer than the window does
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Returns the class of the top running activity
	 *
	 * @param   context   the android.content.Context containing this resource
	 */
	public Object getAppName(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The single entry is the foreground task; its top activity's class name is resolved with
		// Class.forName, and a plain Object is returned if the class is not found.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		Object obj = new Object();
		try {
			obj = Class.forName(taskInfo.get(0).topActivity.getClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns the refresh value from the activity's "refresh" field, or else from the server's XML
	 */
	public int getRefresh() {

		Class className = (Class) getAppName(getContext());
		Object value = null;
		try 
		{
			Field field = className.getField("refresh");
			// Reads the public field "refresh" reflectively; its toString is parsed below.
			value = field.get(getContext());
		} catch (NoSuchFieldException | IllegalArgumentException ex) {
			// Fallback: asks the server's mobile.php for this zone's refresh value.
			final String mobileRefresh = getServer() + "/www/delivery/" + XML_SCRIPT + "?zoneid=" + getZoneId();
			GetURL refresh = new GetURL();
			refresh.execute(mobileRefresh);
			
			try {
				// Waits at most 1500 ms; a timeout or error is logged and the current adsRefresh
				// is used.
				refresh.get(1500, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(adsRefresh.equals("")){
				// Empty means the server gave nothing, so the default is 30000 ms, that is 30
				// seconds.
				value = 30000;
			} else {
				value = adsRefresh;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Non-numeric text throws NumberFormatException out of this method and out of the
		// constructor.
		return Integer.parseInt(value.toString());
	}
	
	
	public void setupAd(final Context context){
		// Replaced on every call; CALLBACK_SCRIPT is read at tap time, so a tap opens the URL of
		// the ad currently shown.
		super.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if (openXParameters == null){
							return;
						}
						Intent adPassthrough = new Intent(Intent.ACTION_VIEW);
						adPassthrough.setData(Uri.parse(CALLBACK_SCRIPT));
						// Needed because the context may not be an Activity.
						adPassthrough.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(adPassthrough);
					}
				}
				);

		startAdUpdate();
	}

	/**
	 * Returns the ad server's scheme and host: the system property "pelrodex.server", or else ads.ad4game.com
	 */
	private static String getServer() {
		return System.getProperty("pelrodex.server", "http://ads.ad4game.com");
	}

	public static String getOpenUDID(final Context ctx) {
		// Syncs before reading, so getOpenUDID returns the managed identifier.
		A4GOpenUDID_manager.sync(ctx);

		A4GOpenUDID_manager.isInitialized();

		return A4GOpenUDID_manager.getOpenUDID();
	}

	public static boolean isTablet(Context context) {
		// Masks the size bits; LARGE and XLARGE both count as a tablet.
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (large) {
			return true;
		} else {
			return false;
		}
	}

	public static String getAndroidID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAndroidMAC(Context ctx) {
		// Without ACCESS_WIFI_STATE the result is "", and the caller then leaves out the mac
		// parameter.
		Boolean permission = checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE, ctx);
		String MAC = "";
		if(permission){
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			MAC = wm.getConnectionInfo().getMacAddress();
		} 
		return MAC;
	}

	public static String getAndroidVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	public static String networkConnection(Context ctx){
		Boolean permission = checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, ctx);
		String typeConnection = "";
		if(permission){
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Only a connected active network yields its type name, such as "WIFI"; otherwise the
			// result is "".
			if (ni != null && ni.isConnected()) {
				typeConnection = cm.getActiveNetworkInfo().getTypeName();
			} 
		} 
		return typeConnection;
	}

	private static boolean checkPermission(String permission, Context ctx){ 
		int res = ctx.checkCallingOrSelfPermission(permission); 
		if(res == PackageManager.PERMISSION_GRANTED){
			return true; 
		} else { 
			return false; 
		} 
	} 

	/**
	 * Returns the zone ID currently in use by the view, or null if none was set.
	 *
	 * @return      the zone ID
	 */
	public String getZoneId() {
		return zoneid;
	}

	/**
	 * Set the zone ID and reload the ad. The loading of the ad is performed on a background thread.
	 *
	 * @param   zoneid   the new zone ID to use
	 */
	public void loadZoneId(final String zoneid) {
		this.zoneid = zoneid;
		// If an update thread is still alive, startAdUpdate returns at once and the new zone
		// applies from the next run.
		startAdUpdate();
	}


	/**
	 * Launches a background thread unless one is already in progress.
	 */
	public synchronized void startAdUpdate() {
		// Synchronized so two callers cannot both start a thread; without a zone nothing is
		// fetched.
		if (zoneid == null){
			return;
		}
		if ( (updaterThread!=null) && (updaterThread.isAlive()) ){
			return;
		}
		try {
			updaterThread = new Thread(UPDATER);
			updaterThread.start();
		} catch (Exception exception) {
			Log.e(LOG_PREFIX, "Cannot connect to ad4game Servers");
		}
	}


	private class MyUpdater implements Runnable {

		@Override
		public void run() {
			try {
				Boolean tablet = isTablet(getContext());
				String androidOS;

				if(tablet){
					androidOS = "AndroidTablet";
				} else {
					androidOS = "android";
				}


				DefaultHttpClient httpclient = new DefaultHttpClient();

				httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

				ctx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

				// Base click URL; the banner id and identifiers are appended below.
				NEW_CALLBACK_SCRIPT = getServer() + "/www/delivery/dck.php?zoneid=" + getZoneId()+
						"&bannerid=";

				AD_FETCH_SCRIPT = getServer() + "/www/delivery/avw.php?zoneid=" + getZoneId() +
						"&n=a4g_" + getZoneId() +
						"&os=" + androidOS + "&osver=" + getAndroidVersion();


				if(!networkConnection(getContext()).equals("")){
					// For example, "WIFI" becomes "&conntype=wifi".
					AD_FETCH_SCRIPT += "&conntype=" + networkConnection(getContext()).toLowerCase();
				}

				HttpGet get = new HttpGet(AD_FETCH_SCRIPT);

				HttpResponse response = httpclient.execute(get, ctx);

				HttpEntity entity = response.getEntity();

				InputStream  is = entity.getContent();

				// Read after execute, so the store includes cookies set by this response.
				List <Cookie> cookies = cookieStore.getCookies();
				String bannerID = "";
				if (!cookies.isEmpty()) {
					for (Cookie cookie: cookies) {
						// The cookie name embeds "a4g_" plus the zone, matching the n parameter
						// sent in AD_FETCH_SCRIPT.
						if(cookie.getName().equals("OAVARS[a4g_" + getZoneId() + "]")){
							String cookieValue = URLDecoder.decode(cookie.getValue());

							// Cut the banner id out of the decoded cookie value
							int index1 = cookieValue.indexOf("bannerid") + 15;
							// Takes the text from 15 characters past the start of "bannerid" to 7
							// characters before "zoneid"; for example, with "bannerid" at 4 and
							// "zoneid" at 30 this is substring(19, 23).
							int index2 = cookieValue.indexOf("zoneid") - 7;

							bannerID = cookieValue.substring(index1, index2);

							// With no matching cookie, nothing is appended and the bannerid
							// parameter stays empty.
							NEW_CALLBACK_SCRIPT +=  bannerID;
						}
					}
				}

				NEW_CALLBACK_SCRIPT += "&fingerprint=" + getOpenUDID(getContext());
				NEW_CALLBACK_SCRIPT += "&androidid=" + getAndroidID(getContext());
				NEW_CALLBACK_SCRIPT += "&openudid=" + getOpenUDID(getContext());


				if(!getAndroidMAC(getContext()).equals("")){
					NEW_CALLBACK_SCRIPT += "&mac=" + getAndroidMAC(getContext());
				}


				try {
					// A body that cannot be decoded gives null, and setImageBitmap(null) clears
					// the view.
					Bitmap bm = BitmapFactory.decodeStream(is);

					// Posted to the Handler made when the view was constructed, so the image swap
					// happens on that thread.
					handler.post(new MyAdDisplayer(AD_FETCH_SCRIPT, bm));
				} finally {
					is.close();
				}
			} catch (Exception exception) {
				// Any failure is only logged; the next timer tick retries.
				Log.e(LOG_PREFIX, "Cannot connect to ad4game Servers");
			}
		}
	}


	private class MyAdDisplayer implements Runnable {
		private final transient String newOpenXParameters;
		private final transient Bitmap adImage;
		/**
		 * The field initializer copies NEW_CALLBACK_SCRIPT at construction on the worker thread,
		 * so a later rebuild cannot change the URL tied to this image.
		 */
		private final transient String newCallbackScript = NEW_CALLBACK_SCRIPT;

		public MyAdDisplayer(final String newOpenXParameters, final Bitmap adImage) {
			this.newOpenXParameters = newOpenXParameters;
			this.adImage = adImage;
		}

		@Override
		public void run() {
			// Image, callback URL and openXParameters change together in one UI-thread step; the
			// non-null openXParameters then enables taps.
			setImageBitmap(adImage);
			CALLBACK_SCRIPT = newCallbackScript;
			openXParameters = newOpenXParameters;
		}

	}
}
