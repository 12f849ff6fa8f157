/*
 * Overlays the sun's path for a chosen date on a live camera preview, and aims it using the
 * device's posture. onCreate stores today as the date. Each resume registers accelerometer and
 * magnetic listeners and starts a location search. The first fix stores the position and
 * declination, ends the search and calls setDate, which recomputes the path with
 * SolarMotion.calculate and hands it to MarkerView. Sensor events turn the two readings into
 * azimuth, pitch and roll for the same view. When the date is today, a background thread posts
 * putCurrent through mHandler once a minute; onPauseCore stops sensors, search and thread, and the
 * menu's dialogs are bracketed by onPauseCore and onResumeCore.
 */
package com.gmail.boiledorange73.app.SolarMotionCam;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SolarMotionCamActivity extends Activity implements
		SensorEventListener, LocationListener, CamView.OnCameraParametersGotListener {

	private static final double R2D = 180d / Math.PI;
	/**
	 * Passed as the last argument of both SolarMotion.calculate calls.
	 */
	private static final int SKIPMIN = 30;
	/**
	 * Handed to MarkerView.putColors once in onCreate.
	 */
	private static final int[] COLORS = new int[] {
		0xFF999999, 0xFFCC3300, 0xFFCC3300, 0xFFCC3300,
		0xFFFF9900, 0xFFFF3300 };

	private Handler mHandler;

	/**
	 * Deadline in epoch milliseconds, set 30 seconds after a location search starts; the search
	 * timer compares the clock against it every second.
	 */
	protected long mTimedOut;
	private Timer mLocationTimer;
	private Toast mToast;
	private Thread mTimerThread;
	private SensorManager mSensorManager;
	private boolean mIsMagSensor;
	private boolean mIsAccSensor;
	private LocationManager mLocationManager;

	/**
	 * Null until the first location fix; calculateSolarMotion draws nothing while it is null.
	 */
	private LonLatElv mPosition;

	/**
	 * Declination in degrees at the last fix, added to the sensor azimuth; while it is null the
	 * azimuth stays magnetic.
	 */
	private Double mGeomagneticDeclination;

	/**
	 * Hours east of UTC on the selected date, such as 5.5, set by setDate.
	 */
	private double mTimeZone;
	private int mYear;
	/**
	 * 1-based, because setDate adds 1 to Calendar.MONTH, so it is lowered by one whenever it goes
	 * back to Calendar or DatePickerDialog.
	 */
	private int mMonth;
	private int mDay;
	/**
	 * True while the selected date equals the device's current date; it lets calculateSolarMotion
	 * start the minute thread and keeps that thread's loop running.
	 */
	private boolean mIsToday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fullscreen flag and the no-title feature below must precede setContentView, since
		// Android refuses a window feature once content has been added.
		this.mTimerThread = null;
		this.mPausingBitmap = null;

		// set full screen
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// full screen = no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set layout
		this.setContentView(R.layout.main);

		this.mSensorManager =
				(SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		// A null service only raises the fatal dialog; onCreate carries on, and later calls check
		// the field for null.
		if( this.mSensorManager == null ) {
			// This device does not support SensorManager.
			AlertDialogHelper.showFatalErrorDialog(this, this.getString(R.string.pSensorManagerError));
		}

		this.mLocationManager =
				(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if( this.mLocationManager == null ) {
			// This device does not support LocationManager.
			AlertDialogHelper.showFatalErrorDialog(this, this.getString(R.string.pLocationManagerError));
		}

		// Records today's date; calculateSolarMotion returns at once here because no position is
		// known yet, so the first path appears only after a fix.
		this.setDate(new GregorianCalendar());
		((MarkerView)this.findViewById(R.id.markerView)).putColors(COLORS);
		((CamView)this.findViewById(R.id.camView)).setOnCameraParametersGotListener(this);

		// Created on the UI thread, so work that the minute thread and the one-shot callback post
		// to it runs on the UI thread.
		this.mHandler = new Handler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.expireBitmap();
		this.mHandler = null;
		this.stopPostureSensors();
		this.stopLocationService();
		this.mLocationManager = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.onResumeCore();
	}

	private void onResumeCore() {
		// Shows the marker view that onPauseCore hid; the path is redrawn when the restarted
		// location search delivers its next fix.
		this.findViewById(R.id.markerView).setVisibility(View.VISIBLE);
		this.startPostureSensor();
		this.startLocationService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.onPauseCore();
	}

	private void onPauseCore() {
		// Stops sensors, hides and clears the marker, ends the location search and joins the
		// minute thread, so no posture, fix or putCurrent update reaches the view while a dialog
		// is in front.
		this.stopPostureSensors();
		MarkerView mv = (MarkerView) this.findViewById(R.id.markerView);
		mv.setVisibility(View.INVISIBLE);
		mv.clearSolarMotion();
		this.stopLocationService();
		this.turnOffTimer();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// inflate menu
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.solarmotioncammenu, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;

		final SolarMotionCamActivity activity = this;

		// act item
		switch( item.getItemId() ) {
		// DatePickerDialog takes a 0-based month while mMonth is 1-based, hence mMonth-1; a picked
		// date is stored and the path redrawn with the known position before onResumeCore restarts
		// everything.
		case R.id.miDate:
			// for handler
			DatePickerDialog.OnDateSetListener onDateSetTemp =
				new DatePickerDialog.OnDateSetListener() {
					// to set the selected date, and redraw SolarMotion
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						activity.setDate(new GregorianCalendar(year, monthOfYear, dayOfMonth));
						activity.onResumeCore();
					}
			};
			DialogInterface.OnCancelListener onCancelTemp =
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						activity.onResumeCore();
					}
			};
			DialogInterface.OnDismissListener onDismissTemp =
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						activity.onResumeCore();
					}
			};

			// create, and show dialogue
			DatePickerDialog dpd = new DatePickerDialog(this,
					onDateSetTemp, this.mYear, this.mMonth-1, this.mDay);
			dpd.setOnDismissListener(onDismissTemp);
			dpd.setOnCancelListener(onCancelTemp);
			dpd.setCancelable(true);

			// Everything is stopped before the dialog shows; each of its listeners ends in
			// onResumeCore.
			this.onPauseCore();
			dpd.show();

			ret = true;
			break;
		case R.id.miCamViewShow:
			this.showCamView();
			ret = true;
			break;
		case R.id.miCamViewHide:
			this.hideCamView();
			ret = true;
			break;
		case R.id.miCamViewPause:
			this.pauseCamView();
			ret = true;
			break;
		case R.id.miMoreAbout:
			// Here resuming happens only through the dialog's click listener.
			this.onPauseCore();
			AlertDialogHelper.showAbout(this,
					this.getString(R.string.app_name), this.getVersionName(),
					this.getString(R.string.abouturl),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.onResumeCore();
						}
					});
			ret = true;
			break;
		case R.id.miMoreExit:
			// Sensors and the location search keep running while this dialog is open.
			AlertDialogHelper.showExitConfirmationDialog(this);
			ret = true;
			break;
		}
		return ret;
	}

	/**
	 * Fails fatally unless a preview size and a positive horizontal view angle were read; angle
	 * starts at -1, so null params or an exception before getHorizontalViewAngle fails the check,
	 * and !(angle > 0) also rejects NaN, with any exception message appended in brackets.
	 */
	public void onCameraParametersGot(CamView camView, Camera.Parameters params) {
		MarkerView mv = (MarkerView) this.findViewById(R.id.markerView);
		Camera.Size size = null;
		float angle = -1.0f;
		String errMess = null;
		if( params != null ) {
			try {
				size = params.getPreviewSize();
				angle = params.getHorizontalViewAngle();
				mv.putCameraParameters(size, angle);
			} catch( Exception ex ) {
				ex.printStackTrace();
				errMess = ex.getMessage();
			}
		}
		if( size == null || !( angle > 0.0f ) ) {
			String message = this.getString(R.string.pCamParamError);
			if( errMess != null && errMess.length() > 0 ) {
				message += "\n("+errMess+")";
			}
			AlertDialogHelper.showFatalErrorDialog(this, message);
		}
	}

	// bitmap for pausing (be temporally saved)
	private Bitmap mPausingBitmap;

	/**
	 * Freezes the view on one captured frame: clears the pause image and recycles the old frame,
	 * then asks CamView for one shot. The callback stores the bitmap and posts to the handler a
	 * step that hides the camera view, stops the preview and shows the frame; if mHandler was null
	 * when the pause was requested, nothing is posted.
	 */
	private void pauseCamView() {
		final SolarMotionCamActivity activity = this;
		final CamView finalCamView = (CamView)this.findViewById(R.id.camView);
		final ImageView finalImageView = (ImageView)this.findViewById(R.id.ivPause);
		final Handler finalHandler = this.mHandler;

		finalImageView.setVisibility(View.INVISIBLE);
		finalImageView.setImageBitmap(null);
		this.expireBitmap();

		finalCamView.requestOneShot(new CamView.OneShotListener() {
			public void onOneShotTaken(CamView camView, Bitmap bitmap) {
				activity.mPausingBitmap = bitmap;
				if( finalHandler != null ) {
					finalHandler.post(new Runnable() {
						public void run() {
							finalCamView.setVisibility(View.INVISIBLE);
							Camera camera = finalCamView.getCamera();
							if( camera != null ) {
								camera.stopPreview();
							}
							if( activity.mPausingBitmap != null ) {
								finalImageView.setImageBitmap(activity.mPausingBitmap);
								finalImageView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Drops any paused frame and restarts the live preview; with a null camera only the visibility
	 * changes.
	 */
	private void showCamView() {
		CamView camView = (CamView)this.findViewById(R.id.camView);
		ImageView imageView = (ImageView)this.findViewById(R.id.ivPause);
		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(null);
		this.expireBitmap();
		camView.setVisibility(View.VISIBLE);
		Camera camera = camView.getCamera();
		if( camera != null ) {
			camera.startPreview();
		}
	}

	/**
	 * Same cleanup as showCamView, but hides the view and stops the preview.
	 */
	private void hideCamView() {
		CamView camView = (CamView)this.findViewById(R.id.camView);
		ImageView imageView = (ImageView)this.findViewById(R.id.ivPause);
		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(null);
		this.expireBitmap();
		camView.setVisibility(View.INVISIBLE);
		Camera camera = camView.getCamera();
		if( camera != null ) {
			camera.stopPreview();
		}
	}

	/**
	 * Recycling frees the bitmap's pixel memory; the camera view methods detach it from the
	 * ImageView first, so the view does not hold a recycled bitmap.
	 */
	private void expireBitmap() {
		if( this.mPausingBitmap != null ) {
			this.mPausingBitmap.recycle();
			this.mPausingBitmap = null;
		}
	}

	//
	// SENSOR
	//

    float[] orientationValues = new float[3];
    /**
     * Latest reading of each sensor, null until that sensor's first event; a posture is computed
     * only once both are present.
     */
    float[] magneticValues = null;
    float[] accelerometerValues = null;

    /**
     * 4x4 rotation matrix before and after the display remap, kept as fields so that no arrays are
     * allocated per event.
     */
    float[] inR = new float[16];
    float[] outR = new float[16];

	/**
	 * Registers this listener at UI rate for each magnetic-field and accelerometer sensor in the
	 * list; the flags record whether anything was registered.
	 */
	private void startPostureSensor() {
		this.mIsMagSensor = false;
		this.mIsAccSensor = false;
		if( this.mSensorManager != null ) {
			List<Sensor> sensorList =
				this.mSensorManager.getSensorList(Sensor.TYPE_ALL);
			Iterator<Sensor> itr = sensorList.iterator();
			while( itr.hasNext() ) {
				Sensor sensor = itr.next();
				if( sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ) {
					this.mSensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_UI);
					this.mIsMagSensor = true;
				}
				if( sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
					this.mSensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_UI);
					this.mIsAccSensor = true;
				}
			}
		}
	}

	/**
	 * unregisterListener(this) drops all registrations at once; skipping it when neither flag is
	 * set also avoids touching a null SensorManager.
	 */
	private void stopPostureSensors() {
		if( this.mIsMagSensor || this.mIsAccSensor ) {
			this.mSensorManager.unregisterListener(this);
			this.mIsMagSensor = false;
			this.mIsAccSensor = false;
		}
	}

	/**
	 * Display-rotation remaps: inR is right-multiplied by one of them, which reorders and negates
	 * its columns. For inR columns c0, c1, c2 this one gives (c0, -c2, c1), and the fourth column
	 * is kept.
	 */
	private static final float[] MATRIX000 = {
			1.0f,  0.0f,  0.0f, 0.0f,
			0.0f,  0.0f,  1.0f, 0.0f,
			0.0f, -1.0f,  0.0f, 0.0f,
			0.0f,  0.0f,  0.0f, 1.0f
	};

	/**
	 * Gives columns (-c1, -c2, c0).
	 */
	private static final float[] MATRIX090 = {
		0.0f,  0.0f,  1.0f, 0.0f,
	   -1.0f,  0.0f,  0.0f, 0.0f,
		0.0f, -1.0f,  0.0f, 0.0f,
		0.0f,  0.0f,  0.0f, 1.0f
	};

	/**
	 * Gives columns (-c0, -c2, -c1).
	 */
	private static final float[] MATRIX180 = {
	   -1.0f,  0.0f,  0.0f, 0.0f,
		0.0f,  0.0f, -1.0f, 0.0f,
		0.0f, -1.0f,  0.0f, 0.0f,
		0.0f,  0.0f,  0.0f, 1.0f
	};

	/**
	 * Gives columns (c1, -c2, -c0).
	 */
	private static final float[] MATRIX270 = {
		0.0f,  0.0f, -1.0f, 0.0f,
		1.0f,  0.0f,  0.0f, 0.0f,
		0.0f, -1.0f,  0.0f, 0.0f,
		0.0f,  0.0f,  0.0f, 1.0f
	};

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// nop
	}

	/**
	 * Events flagged unreliable are dropped before anything is stored.
	 */
	public void onSensorChanged(SensorEvent event) {
		// for ignoring...
		if( event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ) {
			return;
		}

		switch(event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			// Cloned because the framework may reuse the event's values array for later events.
			accelerometerValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticValues = event.values.clone();
			break;
		}

		if( magneticValues != null && accelerometerValues != null ) {

			// With a 16-element array getRotationMatrix fills a 4x4 matrix, which is why the remap
			// matrices and outR are 4x4 as well.
			if( !SensorManager.getRotationMatrix(inR, null, accelerometerValues,
					magneticValues) ) {
				// getRotationMatrix returns false when the readings cannot yield a matrix, for
				// example in free fall; the event then changes nothing.
				return;
			}

			int orientation = this.getWindowManager().getDefaultDisplay().getRotation();
			switch( orientation ) {
			case Surface.ROTATION_0:
				this.multiply(4, inR, MATRIX000, outR);
				break;
			case Surface.ROTATION_90:
				this.multiply(4, inR, MATRIX090, outR);
				break;
			case Surface.ROTATION_180:
				this.multiply(4, inR, MATRIX180, outR);
				break;
			case Surface.ROTATION_270:
				this.multiply(4, inR, MATRIX270, outR);
				break;
			default:
				// An unrecognised rotation value leaves the display untouched.
				return;
			}

			SensorManager.getOrientation(outR, this.orientationValues);
			// Radians to degrees, truncated toward zero; pitch and roll are negated before they go
			// to MarkerView.
			int azimuth = (int) (this.orientationValues[0] * R2D);
			int pitch = -(int) (this.orientationValues[1] * R2D);
			int roll = -(int) (this.orientationValues[2] * R2D);

			// The compound assignment casts back to int and truncates: -170 with a declination of
			// 7.5 gives -162.
			if( this.mGeomagneticDeclination != null ) {
				// geomagnetic declination is east positive
				azimuth += this.mGeomagneticDeclination;

			}
			// Wraps into 0..359 as long as the sum is at least -360: -162 becomes 198, and 90
			// stays 90.
			azimuth = (azimuth + 360) % 360;

			((TextView)this.findViewById(R.id.txtPosture)).setText(
					String.format("Y:%4d P:%4d R:%4d", azimuth, pitch, roll));
			((MarkerView)this.findViewById(R.id.markerView)).putPosture(azimuth, pitch, roll);
		}
	}

	// A = L * R for d x d matrices stored row by row
	private void multiply(int d, float[] L, float[] R, float[] A) {
		// plb is the start of row r0 in L and ple its end; pr steps down column c0 of R by d, and
		// pa fills A in row order. For d = 4, A[6] is L[4..7] dotted with R[2], R[6], R[10],
		// R[14]. A must be a different array from L and R, since its entries are written while
		// those are still being read.
		int ple, pr, pl;
		float a;
		for(int r0=0, plb=0, pa=0; r0<d; r0++, plb+=d) {
			ple = plb + d;
			for(int c0=0; c0<d; c0++) {
				a = 0.0f;
				for(pl=plb, pr=c0; pl<ple; pl++, pr+=d) {
					a += L[pl] * R[pr];
				}
				A[pa++] = a;
			}
		}
	}

	// current position marker
	private void putCurrent() {
		// Clock minute of the day, such as 14:05 giving 845, passed as both bounds of the range
		// for the selected date; each non-null entry goes to MarkerView.putCurrent. It runs only
		// from the minute thread, which starts only after mPosition is set.
		GregorianCalendar cal = new GregorianCalendar();
		int nowMinute = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
		List<AzimuthPitchStatus> solarMotion =
			SolarMotion.calculate(
					this.mYear, this.mMonth, this.mDay, this.mTimeZone,
					this.mPosition,
					nowMinute, nowMinute, SKIPMIN);
		if( solarMotion!= null ) {
			Iterator<AzimuthPitchStatus> itr = solarMotion.iterator();
			while( itr.hasNext() ) {
				AzimuthPitchStatus aps = itr.next();
				if( aps != null ) {
					MarkerView markerView = (MarkerView) this.findViewById(R.id.markerView);
					markerView.putCurrent(aps);
				}
			}
		}
	}

	// calculate and redraw solar motion
	private synchronized void calculateSolarMotion() {
		// Stops any minute thread before recomputing, so at most one runs; a new one starts only
		// for today and a non-empty path.
		if( this.mPosition != null ) {
			this.turnOffTimer();
			List<AzimuthPitchStatus> solarMotion =
				SolarMotion.calculate(
						this.mYear, this.mMonth, this.mDay, this.mTimeZone,
						this.mPosition, SKIPMIN);
			MarkerView markerView = (MarkerView) this.findViewById(R.id.markerView);
			markerView.putSolarMotion(solarMotion, this.mPosition);

			if( this.mIsToday && solarMotion != null && solarMotion.size() > 0 ) {
				this.turnOnTimer();
			}
		}
	}

	// turn off timer, and clean
	private void turnOffTimer() {
		// Interrupts, then joins on the calling thread, so the old thread has finished before the
		// field is cleared or replaced; the interrupt either breaks its sleep or is seen by
		// Thread.interrupted.
		if( this.mTimerThread != null ) {
			if( this.mTimerThread.isAlive() ) {
				this.mTimerThread.interrupt();
				try {
					this.mTimerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.mTimerThread = null;
		}
	}

	// turn on timer
	private void turnOnTimer() {
		final SolarMotionCamActivity activity = this;

		// in this thread: create run()
		// in run(): post putCurrent() per a minute
		this.mTimerThread = new Thread(new Runnable() {
			public void run() {
				// prevMin is the next epoch minute to report, and -1 makes the first pass post at
				// once. After a post at minute 1000 it becomes 1001; the loop checks every second
				// and posts again when the clock reaches minute 1001.
				long prevMin = -1;
				// Ends when the date stops being today, on an interrupt, or when the sleep is
				// interrupted.
				for( ; activity.mIsToday; ) {
					long nowMin = System.currentTimeMillis() / 60000L;
					if( nowMin >= prevMin ) {
						activity.mHandler.post(new Runnable() {
							public void run() {
								activity.putCurrent();
							}
						});
						nowMin++;
						prevMin = nowMin;
					}
					if( Thread.interrupted() ) {
						break;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		// execute
		this.mTimerThread.start();
	}

	// start location service
	// show TOAST "Finding my location...", and cancel location service
	// when timed out
	private void startLocationService() {
		if( this.mLocationManager != null ) {
			List<String> providerList = this.calculateLocationProviderNameList();
			if( providerList != null ) {
				// The date dialog's listeners resume twice; a search left from that is ended first.
				this.stopLocationService();
				// requestLocationUpdates
				Iterator<String> itr = providerList.iterator();
				while( itr.hasNext() ) {
					String providerName = itr.next();
					if( providerName != null ) {
						// Zero minimum time and distance, so every fix from each enabled provider
						// reaches onLocationChanged, which ends the search.
						this.mLocationManager.requestLocationUpdates(
								providerName, 0, 0, this);
					}
				}
				// location timer
				this.mLocationTimer = new Timer(true);

				final SolarMotionCamActivity activity = this;
				final Handler handler = new Handler();

				// Re-showing the short toast each tick keeps "finding" visible until the 30-second
				// deadline; then the not-found toast appears and the search ends.
				this.mTimedOut = System.currentTimeMillis() + 30000L;
				this.mToast = Toast.makeText(this, R.string.pMyLocationFinding, Toast.LENGTH_SHORT);
				this.mToast.show();
				this.mLocationTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								long current = System.currentTimeMillis();
								if( current  >= activity.mTimedOut ) {
									Toast t = Toast.makeText(activity,
											R.string.pMyLocationNotFound,
											Toast.LENGTH_LONG);
									t.show();
									activity.stopLocationService();
								} else if( activity.mToast != null ) {
									activity.mToast.show();
								}
							}
						});
					}
				}, 0, 1000);
			} else {
				// No enabled provider: offers to open the location settings, then clears anything
				// a previous search left behind.
				AlertDialogHelper.showConfirmationDialog(this,
						this.getString(R.string.wLocationProviderError),
						this.getString(R.string.pConfirmOpenLocationProviderSettings),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						});
				this.stopLocationService();
			}
		}
	}

	// stop location service and TOAST
	private void stopLocationService() {
		// Each part is null-checked and its field reset, so repeated calls, such as from
		// onPauseCore after a fix has already ended the search, find nothing left to cancel.
		if( this.mToast != null ) {
			this.mToast.cancel();
			this.mToast = null;
		}
		if( this.mLocationTimer != null ) {
			this.mLocationTimer.cancel();
			this.mLocationTimer.purge();
			this.mLocationTimer = null;
		}
		if( this.mLocationManager != null ) {
			this.mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * Coarse accuracy, with no altitude, bearing, speed or cost; getProviders with true lists only
	 * enabled providers, and an empty list comes back as null, so the caller needs one check for
	 * both.
	 */
	private List<String> calculateLocationProviderNameList() {
		List<String> ret = null;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		criteria.setSpeedRequired(false);
		List<String> enabledList = this.mLocationManager.getProviders(criteria, true);
		if( enabledList != null && enabledList.size() > 0 ) {
			ret = enabledList;
		}
		return ret;
	}

	// keep the position, and recalculate solar motion
	public void onLocationChanged(Location location) {
		// The first fix ends the search; the path is not updated again until the next resume or
		// date change.
		double lon = location.getLongitude();
		double lat = location.getLatitude();
		double alti = location.getAltitude();

		// keep
		this.mPosition =
				new LonLatElv(lon, lat, alti);

		// keep geomagnetic declination
		GeomagneticField gf =
			new GeomagneticField((float)lat, (float)lon, (float)alti, System.currentTimeMillis());
		// Declination for the fix's place and the present moment.
		this.mGeomagneticDeclination = Double.valueOf(gf.getDeclination());

		// stop location service, and recalculate
		this.stopLocationService();
		// Null keeps the stored date and recomputes time zone, today flag and path with the new
		// position.
		this.setDate(null);
	}

	public void onProviderDisabled(String provider) {
		// nop
	}

	public void onProviderEnabled(String provider) {
		// nop
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nop
	}

	//
	// other utility
	//

	// get version name
	private String getVersionName() {
		// Null when the package lookup fails; it is passed straight to the about dialog.
		String ret = null;
		PackageInfo info = null;
		try {
			info =  this.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if( info != null ) {
			ret = info.versionName;
		}
		return ret;
	}

	private void setDate(GregorianCalendar calendar) {
		// A given calendar sets the fields, so Calendar.MONTH 0 stores mMonth 1; null rebuilds a
		// calendar from the stored fields at today's clock time, which is how onLocationChanged
		// redraws the path.
		if( calendar != null ) {
			this.mYear = calendar.get(Calendar.YEAR);
			this.mMonth = calendar.get(Calendar.MONTH)+1;
			this.mDay = calendar.get(Calendar.DATE);
		} else {
			calendar = new GregorianCalendar();
			calendar.set(Calendar.YEAR, this.mYear);
			calendar.set(Calendar.MONTH, this.mMonth-1);
			calendar.set(Calendar.DAY_OF_MONTH, this.mDay);
		}
		Calendar today = new GregorianCalendar();
		this.mIsToday =
			this.mYear == today.get(Calendar.YEAR) &&
			this.mMonth == today.get(Calendar.MONTH)+1 &&
			this.mDay == today.get(Calendar.DAY_OF_MONTH);
		((TextView)this.findViewById(R.id.txtDate)).setText(
				DateFormat.getDateInstance().format(calendar.getTime()));
		// Offset of the default zone in hours on the chosen date, daylight saving included.
		// Example: 32400000 ms gives 9.0, 19800000 ms gives 5.5.
		this.mTimeZone =
				TimeZone.getDefault().getOffset( calendar.getTimeInMillis() ) / 3600000.0d;
		this.calculateSolarMotion();
	}

}
