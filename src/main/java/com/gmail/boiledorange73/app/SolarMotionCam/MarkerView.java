package com.gmail.boiledorange73.app.SolarMotionCam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Draws the sun's path and its present position over the camera preview, where the camera sees
 * them.
 */
public class MarkerView extends View {

	private int[] mColors;
	private Camera.Size mPreviewSize;
	private float mHorizontalViewAngle;
	private int mAzimuth;
	private int mPitch;
	private int mRoll;
	private List<AzimuthPitchStatus> mSolarMotion;
	private LonLatElv mPosition;
	private AzimuthPitchStatus mCurrent;

	private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mDensity = context.getResources().getDisplayMetrics().density;
		this.mTextPaint.setColor(Color.WHITE);
		this.mTextPaint.setTextSize(14 * this.mDensity);
		this.mTextPaint.setShadowLayer(2 * this.mDensity, 0, 0, Color.BLACK);
	}

	/**
	 * colors[0..4]: the day's points by status; colors[5]: the present position.
	 */
	public void putColors(int[] colors) {
		this.mColors = colors;
		this.invalidate();
	}

	public void putCameraParameters(Camera.Size previewSize, float horizontalViewAngle) {
		this.mPreviewSize = previewSize;
		this.mHorizontalViewAngle = horizontalViewAngle;
		this.invalidate();
	}

	/**
	 * Where the rear camera points, in degrees: azimuth from north clockwise, pitch up positive.
	 */
	public void putPosture(int azimuth, int pitch, int roll) {
		this.mAzimuth = azimuth;
		this.mPitch = pitch;
		this.mRoll = roll;
		this.invalidate();
	}

	public void putSolarMotion(List<AzimuthPitchStatus> solarMotion, LonLatElv position) {
		this.mSolarMotion = solarMotion;
		this.mPosition = position;
		this.invalidate();
	}

	public void putCurrent(AzimuthPitchStatus current) {
		this.mCurrent = current;
		this.invalidate();
	}

	public void clearSolarMotion() {
		this.mSolarMotion = null;
		this.mPosition = null;
		this.mCurrent = null;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( this.mPosition != null ) {
			canvas.drawText(String.format("Lon:%.4f Lat:%.4f Elv:%.0fm",
					this.mPosition.getLongitude(), this.mPosition.getLatitude(),
					this.mPosition.getElevation()),
					4 * this.mDensity, this.getHeight() - 8 * this.mDensity, this.mTextPaint);
		}
		if( this.mColors == null || this.mPreviewSize == null || !( this.mHorizontalViewAngle > 0.0f ) ) {
			return;
		}
		if( this.mSolarMotion != null ) {
			for( AzimuthPitchStatus aps : this.mSolarMotion ) {
				this.drawPoint(canvas, aps, this.mColors[aps.getStatus()], 4 * this.mDensity);
			}
		}
		if( this.mCurrent != null ) {
			this.drawPoint(canvas, this.mCurrent, this.mColors[5], 8 * this.mDensity);
		}
	}

	// a dot and its time, where the camera sees the direction; nothing when it is out of view
	private void drawPoint(Canvas canvas, AzimuthPitchStatus aps, int color, float radius) {
		float width = this.getWidth();
		float height = this.getHeight();
		float pxPerDegX = width / this.mHorizontalViewAngle;
		float pxPerDegY = height / ( this.mHorizontalViewAngle
				* this.mPreviewSize.height / this.mPreviewSize.width );
		// offsets in pixels, right and up from the centre
		float dx = ( ( ( aps.getAzimuth() - this.mAzimuth ) % 360 + 540 ) % 360 - 180 ) * pxPerDegX;
		float dy = ( aps.getPitch() - this.mPitch ) * pxPerDegY;
		// turned by the roll: the device turned clockwise (negative roll) turns the sky
		// counter-clockwise on the screen
		double r = Math.toRadians(this.mRoll);
		float x = width / 2 + (float) ( dx * Math.cos(r) + dy * Math.sin(r) );
		float y = height / 2 - (float) ( -dx * Math.sin(r) + dy * Math.cos(r) );
		if( x < 0 || x > width || y < 0 || y > height ) {
			return;
		}
		this.mDotPaint.setColor(color);
		canvas.drawCircle(x, y, radius, this.mDotPaint);
		canvas.drawText(aps.getTime(), x + radius + 2 * this.mDensity, y, this.mTextPaint);
	}
}
