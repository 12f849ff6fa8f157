package com.gmail.boiledorange73.app.SolarMotionCam;

/**
 * One point of the sun's path: azimuth (degrees from north, clockwise), altitude (degrees),
 * status (SolarMotion.CODE_SUNSET to SolarMotion.CODE_SUNRISE) and time ("HH:MM").
 */
public class AzimuthPitchStatus {

	private int mAzimuth;
	private int mPitch;
	private int mStatus;
	private String mTime;

	public AzimuthPitchStatus(int azimuth, int pitch, int status, String time) {
		this.mAzimuth = azimuth;
		this.mPitch = pitch;
		this.mStatus = status;
		this.mTime = time;
	}

	public int getAzimuth() {
		return this.mAzimuth;
	}

	public int getPitch() {
		return this.mPitch;
	}

	public int getStatus() {
		return this.mStatus;
	}

	public String getTime() {
		return this.mTime;
	}
}
