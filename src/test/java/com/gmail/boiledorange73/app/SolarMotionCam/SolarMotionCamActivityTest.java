/*
 * Each test builds a fresh activity through start, which sets the location providers and adds both
 * sensors before setup so they are in place when the activity comes up. Helpers then act as the
 * device through Robolectric shadows. Results are read back from toasts, dialogs, text views and
 * the circles MarkerView draws on a shadow canvas. Work posted to the main looper runs only when
 * idle or waitFor runs it.
 */
package com.gmail.boiledorange73.app.SolarMotionCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job from the activity as Robolectric starts it; the test plays the device: location
 * fixes, sensor events, the camera's surface and frames, menu clicks and dialog buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SolarMotionCamActivityTest {

	/**
	 * The activity started last; stop pauses it, and each call to start replaces it.
	 */
	private ActivityController<SolarMotionCamActivity> mController;

	// starts the activity with the GPS provider on or off
	private SolarMotionCamActivity start(boolean gps) {
		// Pauses the activity from an earlier start, as when one test starts twice.
		stop();
		mController = Robolectric.buildActivity(SolarMotionCamActivity.class);
		SolarMotionCamActivity activity = mController.get();
		shadowOf(locationManager(activity)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// Network is always off, so the gps flag alone decides whether any provider is enabled.
		shadowOf(locationManager(activity)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// setup takes the activity through create, start and resume with the shadows above already
		// set.
		return mController.setup().get();
	}

	@After
	public void stop() {
		if( mController != null ) {
			mController.pause();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// idles the main looper until the condition holds, for what the app's own threads post
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 50 rounds 100 ms apart, about five seconds in all; each round sleeps on this
		// thread and then runs what was posted.
		for( int i = 0; i < 50 && !condition.getAsBoolean(); i++ ) {
			Thread.sleep(100);
			idle();
		}
		// Fails the test if the condition still doesn't hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	private static LocationManager locationManager(SolarMotionCamActivity activity) {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	private static void fix(SolarMotionCamActivity activity) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(139.7);
		location.setLatitude(35.7);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager(activity)).simulateLocation(location);
		idle();
	}

	// the device's camera surface comes up and reports its horizontal view angle
	private static CamView surface(SolarMotionCamActivity activity, String angle) {
		CamView camView = (CamView) activity.findViewById(R.id.camView);
		SurfaceHolder holder = camView.getHolder();
		List<SurfaceHolder.Callback> callbacks =
				new ArrayList<>(shadowOf(camView).getFakeSurfaceHolder().getCallbacks());
		for( SurfaceHolder.Callback cb : callbacks ) {
			cb.surfaceCreated(holder);
		}
		if( angle != null ) {
			Camera.Parameters params = camView.getCamera().getParameters();
			// With 360, MarkerView spreads the full circle over the 640-pixel width at about 1.78
			// pixels a degree, so with no roll any azimuth lands between -320 and +318 pixels from
			// the centre.
			params.set("horizontal-view-angle", angle);
			camView.getCamera().setParameters(params);
		}
		for( SurfaceHolder.Callback cb : callbacks ) {
			// CamView stops the preview, reads the parameters, restarts it and hands them to its
			// listener; with no camera it hands on null.
			cb.surfaceChanged(holder, 0, 640, 480);
		}
		return camView;
	}

	// the dots that the MarkerView draws with this radius, as "x,y"
	private static List<String> dots(SolarMotionCamActivity activity, float radius) {
		View mv = activity.findViewById(R.id.markerView);
		// The view is laid out at the bitmap's size, so MarkerView's getWidth and getHeight are
		// 640 and 480.
		Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		mv.layout(0, 0, 640, 480);
		mv.draw(canvas);
		ShadowCanvas sc = shadowOf(canvas);
		List<String> ret = new ArrayList<>();
		for( int i = 0; i < sc.getCirclePaintHistoryCount(); i++ ) {
			ShadowCanvas.CirclePaintHistoryEvent c = sc.getDrawnCircle(i);
			// MarkerView draws the day's points at 4 and the present sun at 8 times density; the
			// tests pass 4 or 8 to tell them apart.
			if( c.radius == radius ) {
				ret.add(c.centerX + "," + c.centerY);
			}
		}
		return ret;
	}

	// the device held upright, its camera level; magnetic north along the given device axes
	private static void posture(SolarMotionCamActivity activity, float mx, float mz) {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		for( Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL) ) {
			// Gravity along the device's +y axis means the device is upright; the magnetic vector
			// has a -40 y part plus the given x and z.
			float[] values = sensor.getType() == Sensor.TYPE_ACCELEROMETER
					? new float[] { 0, 9.81f, 0 } : new float[] { mx, -40, mz };
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(values)
					.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
		}
	}

	private static void clickMenu(SolarMotionCamActivity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static AlertDialog clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
		return dialog;
	}

	private static String text(SolarMotionCamActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsFullScreenWithTodaysDate() {
		SolarMotionCamActivity activity = start(true);
		assertEquals(DateFormat.getDateInstance().format(new Date()), text(activity, R.id.txtDate));
		assertTrue(( activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0);
	}

	@Test
	public void firstFixDrawsTheDaysPoints() {
		SolarMotionCamActivity activity = start(true);
		assertEquals(activity.getString(R.string.pMyLocationFinding), ShadowToast.getTextOfLatestToast());
		surface(activity, "360");
		// The surface alone draws nothing; the day's points need a fix first.
		assertEquals(0, dots(activity, 4).size());
		fix(activity);
		// With a 360-degree view and no roll, every one of the day's 48 points shows as a dot.
		assertEquals(48, dots(activity, 4).size());
		// The first fix ends the search, so no location listener is left.
		assertTrue(shadowOf(locationManager(activity)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noProviderOffersTheLocationSettings() {
		SolarMotionCamActivity activity = start(false);
		assertEquals(activity.getString(R.string.pConfirmOpenLocationProviderSettings),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Yes opens the system's location source settings.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noFixBeforeTheDeadlineShowsNotFoundAndStopsUpdates() throws InterruptedException {
		final SolarMotionCamActivity activity = start(true);
		assertFalse(shadowOf(locationManager(activity)).getLocationUpdateListeners().isEmpty());
		// The test writes 0 into the activity's mTimedOut and then expects the not-found toast
		// within waitFor's five seconds.
		activity.mTimedOut = 0;
		waitFor(() -> activity.getString(R.string.pMyLocationNotFound).equals(
				ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(locationManager(activity)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void sensorEventsSetThePostureAndMoveThePoints() {
		SolarMotionCamActivity activity = start(true);
		surface(activity, "360");
		// (0, -20) puts magnetic north along -z, and the label reads yaw, pitch and roll as 0.
		posture(activity, 0, -20);
		assertEquals("Y:   0 P:   0 R:   0", text(activity, R.id.txtPosture));
		// The fix comes after the posture, so the saved dots are drawn for that heading.
		fix(activity);
		List<String> north = dots(activity, 4);
		// North moved to -x turns the yaw into the 70s or 80s, as the pattern allows, and the dots
		// shift.
		posture(activity, -20, 0);
		assertTrue(text(activity, R.id.txtPosture).matches("Y:  [78]\\d P:   0 R:   0"));
		assertNotEquals(north, dots(activity, 4));
	}

	@Test
	public void todayDrawsThePresentSun() throws InterruptedException {
		final SolarMotionCamActivity activity = start(true);
		surface(activity, "360");
		fix(activity);
		// The present sun's dot, radius 8, comes later from the app's own work, so the test waits
		// for exactly one.
		waitFor(() -> dots(activity, 8).size() == 1);
	}

	@Test
	public void chosenDateChangesTheDateAndThePoints() {
		SolarMotionCamActivity activity = start(true);
		surface(activity, "360");
		fix(activity);
		List<String> today = dots(activity, 4);
		clickMenu(activity, R.id.miDate);
		Calendar later = new GregorianCalendar();
		later.add(Calendar.MONTH, 3);
		// The picker that the menu opened is the latest dialog; the test sets it three months
		// ahead and confirms it with the positive button.
		DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dpd.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH),
				later.get(Calendar.DAY_OF_MONTH));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DateFormat.getDateInstance().format(later.getTime()),
				text(activity, R.id.txtDate));
		assertEquals(48, dots(activity, 4).size());
		assertNotEquals(today, dots(activity, 4));
	}

	@Test
	public void cancelledDateResumesOneLocationSearch() throws InterruptedException {
		SolarMotionCamActivity activity = start(true);
		View mv = activity.findViewById(R.id.markerView);
		clickMenu(activity, R.id.miDate);
		// The marker layer hides while the picker is open and comes back when the picker is
		// cancelled.
		assertEquals(View.INVISIBLE, mv.getVisibility());
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(View.VISIBLE, mv.getVisibility());
		// once found, no search is left to report a timeout
		fix(activity);
		// Zeroed as in the timeout test, then given 1.5 seconds of real time; no not-found toast
		// may appear.
		activity.mTimedOut = 0;
		Thread.sleep(1500);
		idle();
		assertNotEquals(activity.getString(R.string.pMyLocationNotFound),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseFreezesAFrameAndShowBringsThePreviewBack() {
		SolarMotionCamActivity activity = start(true);
		CamView camView = surface(activity, "60");
		View ivPause = activity.findViewById(R.id.ivPause);
		clickMenu(activity, R.id.miCamViewPause);
		// A blank NV21 frame for 640 × 480: 307200 luma bytes plus 153600 interleaved chroma
		// bytes, passed to the preview callback that is set.
		shadowOf(camView.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		idle();
		// Paused: the frozen frame shows, the live view hides and the preview stops.
		assertEquals(View.VISIBLE, ivPause.getVisibility());
		assertEquals(View.INVISIBLE, camView.getVisibility());
		assertFalse(shadowOf(camView.getCamera()).isPreviewing());
		clickMenu(activity, R.id.miCamViewShow);
		assertEquals(View.INVISIBLE, ivPause.getVisibility());
		assertEquals(View.VISIBLE, camView.getVisibility());
		assertTrue(shadowOf(camView.getCamera()).isPreviewing());
		clickMenu(activity, R.id.miCamViewHide);
		assertEquals(View.INVISIBLE, camView.getVisibility());
		assertFalse(shadowOf(camView.getCamera()).isPreviewing());
	}

	@Test
	public void missingOrBadCameraParametersEndInTheFatalDialog() {
		// no camera: the surface changes without one being opened
		SolarMotionCamActivity activity = start(true);
		CamView camView = (CamView) activity.findViewById(R.id.camView);
		// surfaceChanged comes without surfaceCreated, so CamView has no camera and its listener
		// gets null parameters.
		for( SurfaceHolder.Callback cb : shadowOf(camView).getFakeSurfaceHolder().getCallbacks() ) {
			cb.surfaceChanged(camView.getHolder(), 0, 640, 480);
		}
		assertEquals(activity.getString(R.string.pCamParamError),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// a camera that reports no view angle
		activity = start(true);
		// A camera without horizontal-view-angle gets the same message, followed by a newline and
		// a detail in parentheses.
		surface(activity, null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(activity.getString(R.string.pCamParamError) + "\n("));
	}

	@Test
	public void aboutShowsNameVersionAndAddressAndOkResumes() {
		SolarMotionCamActivity activity = start(true);
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// While the about dialog is up, the activity is not a sensor listener; OK registers it
		// again and shows the marker layer.
		clickMenu(activity, R.id.miMoreAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
		String message = shadowOf(about).getMessage().toString();
		assertTrue(message, message.contains("1.0") && message.contains(activity.getString(R.string.abouturl)));
		assertFalse(shadowOf(sm).hasListener(activity));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(sm).hasListener(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.markerView).getVisibility());
	}

	@Test
	public void exitFinishesOnYes() {
		SolarMotionCamActivity activity = start(true);
		clickMenu(activity, R.id.miMoreExit);
		assertFalse(activity.isFinishing());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
