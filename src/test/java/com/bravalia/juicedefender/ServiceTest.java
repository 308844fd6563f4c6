/*
 * Drives the real Service under Robolectric with broadcasts and simulated time, then reads the
 * outcome from statusIcons, statusNames, timeTable and the recent log. Each test stores its
 * preferences first and then calls start(). start() keeps one ServiceController per test, so a
 * later call sends a new SERVICE_USER intent to the same service instance, then runs the host past
 * the controller's 4 s start-up. The Wimax class is placed into DeviceUtil's static wimaxManager
 * to provide a WiMax radio. tearDown takes it out again and quits the controller's looper.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private Application app;
	private ServiceController<Service> controller;

	@Before
	public void setUp() {
		app = Host.prepare();
	}

	/** A WiMax radio's manager, which the host lacks */
	public static final class Wimax {
		/**
		 * Starts at 3, the value setWimaxEnabled(true) sets, so the radio reads as on;
		 * setWimaxEnabled(false) sets 1.
		 */
		public int state = 3;
		/**
		 * When true, every setWimaxEnabled call throws without changing state.
		 */
		public boolean broken;

		public int getWimaxState() {
			return state;
		}

		public void setWimaxEnabled(boolean on) {
			if (broken)
				throw new IllegalStateException("the radio does not answer");
			state = on ? 3 : 1;
		}
	}

	/**
	 * wimaxManager is private and static, so it is set by reflection; passing null removes the
	 * radio.
	 */
	private static void setWimax(Wimax wimax) throws Exception {
		Field manager = DeviceUtil.class.getDeclaredField("wimaxManager");
		manager.setAccessible(true);
		manager.set(null, wimax);
	}

	@After
	public void tearDown() throws Exception {
		// The field is static and would otherwise carry this test's Wimax into the next one.
		setWimax(null);
		// the test's process ends with it: so does the controller thread
		if (controller != null && controller.get().controller.handler != null)
			controller.get().controller.handler.getLooper().quit();
	}

	/**
	 * The first call creates the service; later calls reuse the same controller with a new intent,
	 * so the test keeps its Service reference. startCommand passes flags 0 and start id 1.
	 */
	private Service start() throws InterruptedException {
		Intent user = new Intent("com.bravalia.juicedefender.action.SERVICE_USER").putExtra("time", System.currentTimeMillis());
		if (controller == null)
			controller = Robolectric.buildService(Service.class, user).create();
		else
			controller.withIntent(user);
		controller.startCommand(0, 1);
		// the controller leaves its start-up state after 4 s
		Host.run(4500);
		return controller.get();
	}

	/**
	 * Joins the last 100 log entries into one string, which the tests search for messages.
	 */
	private static String log() {
		return PreferenceDatabase.getRecentLog(100, true).toString();
	}

	@Test
	public void screenOffAndOnSwitchTheEnabledRadiosAndDisablingRestores() throws Exception {
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("dataenabled", true);
		PreferenceDatabase.putBoolean("syncenabled", true);
		PreferenceDatabase.putBoolean("syncping", false);
		PreferenceDatabase.putBoolean("screensync", true);
		ContentResolver.setMasterSyncAutomatically(true);
		Service service = start();

		boolean registered = false;
		// ScreenReceiver is registered at run time, not in the manifest, so the application's
		// registered receivers are searched for it.
		for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(app).getRegisteredReceivers())
			registered |= wrapper.getBroadcastReceiver() instanceof ScreenReceiver;
		assertTrue(registered);
		assertTrue(service.controller.isAlive());
		// Index 0 is the data row; these tests read 2 with data on and 1 with it off.
		assertEquals(2, service.statusIcons[0]);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(500);
		assertTrue(log().contains("Screen off"));
		// the traffic check the controller set an alarm for finds no traffic
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE"));
		Host.run(1500);
		// With no traffic, data goes off, and master sync goes off with it because syncenabled is
		// set and syncping is not.
		assertEquals("data off", 1, service.statusIcons[0]);
		assertFalse(ContentResolver.getMasterSyncAutomatically());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Both broadcasts are sent because the log line checked below names the user-present case.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.run(1500);
		assertTrue(log().contains("Screen on (user present)"));
		assertEquals("data on", 2, service.statusIcons[0]);
		assertEquals("Screen", service.statusNames[0]);
		assertTrue(ContentResolver.getMasterSyncAutomatically());

		// the widget's data button forces data the other way
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_TOGGLE_DATA"));
		Host.run(500);
		// The forced state shows its own name, "Forced", in place of "Screen".
		assertEquals("forced off", 1, service.statusIcons[0]);
		assertEquals("Forced", service.statusNames[0]);

		// Starting again with masterenabled false makes the service log the restore, stop its
		// controller thread and stop itself.
		PreferenceDatabase.putBoolean("masterenabled", false);
		start();
		assertTrue(log().contains("JuiceDefender disabled, restoring previous state"));
		assertFalse(service.controller.isAlive());
		assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void afterScreenOffTheTrafficWindowStartsAtTrafficstartAndGrowsWhileThereIsTraffic() throws Exception {
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("dataenabled", true);
		PreferenceDatabase.putBoolean("trafficenabled", true);
		// The window starts at trafficstart, 60 s, so the first check interval is 60000. The
		// threshold is 10 KB for each 15 s interval: 60 / 15 = 4, and 4 × 10 = 40.
		PreferenceDatabase.putInt("trafficstart", 60000);
		PreferenceDatabase.putInt("trafficinterval", 15000);
		PreferenceDatabase.putInt("trafficthreshold", 10);
		Service service = start();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(500);
		assertEquals(60000L, service.controller.trafficCheckInterval);
		assertEquals("10 KB for each 15 s of the window", 40, service.controller.trafficThreshold);

		// 50 << 10 is 51200 bytes, 50 KB, which is above the 40 KB threshold.
		ShadowTrafficStats.setTotalRxBytes(50 << 10);
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE"));
		Host.run(500);
		assertTrue(log().contains("Data traffic detected (50KB/60s), delaying disable"));
		// The window grows by one trafficinterval, 60 s + 15 s = 75 s, and the threshold is
		// recomputed as 75 / 15 × 10 = 50.
		assertEquals(75000L, service.controller.trafficCheckInterval);
		assertEquals(50, service.controller.trafficThreshold);
		assertEquals("data still on", 3, service.statusIcons[0]);
	}

	@Test
	public void anIncomingMmsKeepsMobileDataOn() throws Exception {
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("dataenabled", true);
		Service service = start();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(500);
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE"));
		Host.run(1000);
		assertEquals("data off", 1, service.statusIcons[0]);

		// the system hands the push to the receivers its package manager resolves for the MMS type
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message");
		// The receivers come from the package manager's match for the MMS push type, so the test
		// finds the app's declared receivers, builds each by its class name and hands it the push.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
		assertFalse(receivers.isEmpty());
		for (ResolveInfo receiver : receivers)
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, push);
		Host.run(500);
		assertEquals("data on for the MMS", 2, service.statusIcons[0]);
		assertEquals("MMS", service.statusNames[0]);
	}

	@Test
	public void nightTimesWrapPastMidnightAndTheWeekendHasItsOwn() throws Exception {
		PreferenceDatabase.putBoolean("masterenabled", true);
		App.edition = 3;
		PreferenceDatabase.putBoolean("nightenabled", true);
		// The stored times count half hours: 44 / 2 = 22:00 and 14 / 2 = 7:00, which wraps past
		// midnight to give a 9 h night.
		PreferenceDatabase.putInt("nightstart", 44);
		PreferenceDatabase.putInt("nightend", 14);
		Service service = start();
		long now = System.currentTimeMillis();
		assertEquals("22:00 to 7:00", 9 * 3600000L, service.nightEnd - service.nightStart);
		// The night being checked ends within the next 24 h.
		assertTrue(service.nightEnd > now && service.nightEnd <= now + 86400000L);

		String[] days = {"wesun", "wemon", "wetue", "wewed", "wethu", "wefri", "wesat"};
		PreferenceDatabase.putBoolean("weenabled", true);
		// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes days and marks today as a
		// weekend day.
		PreferenceDatabase.putBoolean(days[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1], true);
		PreferenceDatabase.putBoolean("wenightenabled", true);
		PreferenceDatabase.putInt("wenightstart", 2);
		// In half hours, 2 is 1:00 and 12 is 6:00, giving 5 h, which replaces the weekday night on
		// a weekend day.
		PreferenceDatabase.putInt("wenightend", 12);
		service = start();
		assertEquals("1:00 to 6:00 on a weekend day", 5 * 3600000L, service.nightEnd - service.nightStart);
		assertTrue(service.nightEnd > now && service.nightEnd <= now + 86400000L);
	}

	@Test
	public void brightnessControlLaysItsOverlayWhileTheScreenIsOn() throws Exception {
		App.edition = 3;
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("brightnessworks", true);
		PreferenceDatabase.putBoolean("brightnessenabled", true);
		Service service = start();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.run(500);
		assertTrue(service.controller.isAlive());
		// The overlay view has a parent only while it is attached to the window, so the parent
		// shows whether the overlay is laid.
		assertTrue("overlay shown", service.overlayView.getParent() != null);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(500);
		assertTrue("overlay removed", service.overlayView.getParent() == null);
	}

	@Test
	public void theUsersWimaxChoiceAndAWimaxErrorClearAfterAWhile() throws Exception {
		Wimax wimax = new Wimax();
		setWimax(wimax);
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("4gworks", true);
		PreferenceDatabase.putBoolean("4genabled", true);
		Service service = start();
		// The radio is on at start, since Wimax begins at 3, and the service logs this as the
		// user's choice; timeTable[3][18] then holds 2.
		assertTrue(log().contains("WiMax enabled by user"));
		assertEquals("the user's choice holds", 2, service.timeTable[3][18]);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(500);
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE"));
		Host.run(500);
		// The user's choice keeps the 4G row at 2 through the screen-off disable.
		assertEquals(2, service.statusIcons[3]);

		// after 5 min the choice is cleared and the radio, which fails, is to go off
		wimax.broken = true;
		// Advancing the main looper 300 s fires the delayed clearing of the choice; Host.run then
		// lets the controller act on it.
		ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
		Host.run(500);
		assertEquals(0, service.timeTable[3][18]);
		assertTrue(log().contains("Error disabling 4G radio!"));
		// The failed switch-off is recorded as 5 in timeTable[3][19].
		assertEquals(5, service.timeTable[3][19]);
		// 10 s on the error is cleared and the radio, working again, goes off
		wimax.broken = false;
		// 10 s later the error entry clears, and the next attempt succeeds because broken is
		// false.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Host.run(500);
		assertEquals(0, service.timeTable[3][19]);
		assertEquals("WiMax off", 1, wimax.state);
	}

	@Test
	public void connectingToWifiWithoutANetworkFixKeepsTheControllerRunning() throws Exception {
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("wifienabled", true);
		PreferenceDatabase.putBoolean("locationenabled", true);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(45.0);
		fix.setLongitude(9.0);
		fix.setTime(System.currentTimeMillis());
		// A fresh network fix lets the service record lastLocation once WiFi comes on.
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Service service = start();
		wifi.setWifiEnabled(true);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Host.run(500);
		assertTrue(service.lastLocation != null);

		// the network provider has lost its fix when the WiFi connects
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the detailed state, network type, subtype, availability and state: a
		// WiFi network that is available and connected.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(connected);
		Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.run(500);
		assertTrue(log().contains("Connected: WiFi"));
		// The controller must still be running when WiFi connects while the network provider has
		// no fix.
		assertTrue(service.controller.isAlive());
	}

	@Test
	public void inTheDarkTheLightSensorDimsTheScreen() throws Exception {
		App.edition = 3;
		PreferenceDatabase.putBoolean("masterenabled", true);
		PreferenceDatabase.putBoolean("brightnessworks", true);
		PreferenceDatabase.putBoolean("brightnessenabled", true);
		PreferenceDatabase.putBoolean("haslightsensor", true);
		PreferenceDatabase.putInt("sensor", 2);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow SensorManager has no light sensor until one is added, so getDefaultSensor
		// below can find it.
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		Service service = start();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.run(500);
		float daylight = 0;
		for (int i = 0; i < 36; i++) {
			// 30 s at 3000 lux, then total darkness: 0 lux
			SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_LIGHT), new float[] {i < 6 ? 3000 : 0}).build();
			Shadows.shadowOf(sensors).sendSensorEventToListeners(event);
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			Host.run(200);
			if (i == 5)
				daylight = service.overlayParams.screenBrightness;
		}
		assertTrue(service.overlayParams.screenBrightness + " in the dark, " + daylight + " by day", service.overlayParams.screenBrightness < daylight);
	}
}
