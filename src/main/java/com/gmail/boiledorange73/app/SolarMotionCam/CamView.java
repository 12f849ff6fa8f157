package com.gmail.boiledorange73.app.SolarMotionCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * Live preview of the back camera. The camera is opened when the surface is created and released
 * when it is destroyed.
 */
public class CamView extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnCameraParametersGotListener {
		/**
		 * Called when the surface is ready; params is null when no camera could be opened.
		 */
		void onCameraParametersGot(CamView camView, Camera.Parameters params);
	}

	public interface OneShotListener {
		void onOneShotTaken(CamView camView, Bitmap bitmap);
	}

	private Camera mCamera;
	private OnCameraParametersGotListener mOnCameraParametersGotListener;

	public CamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		// needed for the preview before Android 3.0
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOnCameraParametersGotListener(OnCameraParametersGotListener listener) {
		this.mOnCameraParametersGotListener = listener;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			this.mCamera = Camera.open();
			if( this.mCamera != null ) {
				this.mCamera.setPreviewDisplay(holder);
			}
		} catch( Exception ex ) {
			ex.printStackTrace();
			this.releaseCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Camera.Parameters params = null;
		if( this.mCamera != null ) {
			this.mCamera.stopPreview();
			params = this.mCamera.getParameters();
			this.mCamera.startPreview();
		}
		if( this.mOnCameraParametersGotListener != null ) {
			this.mOnCameraParametersGotListener.onCameraParametersGot(this, params);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		this.releaseCamera();
	}

	private void releaseCamera() {
		if( this.mCamera != null ) {
			this.mCamera.stopPreview();
			this.mCamera.release();
			this.mCamera = null;
		}
	}

	/**
	 * Takes the next preview frame and hands it on as a Bitmap (null if it can't be decoded).
	 */
	public void requestOneShot(final OneShotListener listener) {
		if( this.mCamera == null ) {
			return;
		}
		final CamView camView = this;
		this.mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				YuvImage yuv = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				yuv.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
				byte[] jpeg = out.toByteArray();
				listener.onOneShotTaken(camView,
						BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
			}
		});
	}
}
