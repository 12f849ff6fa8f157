/*
 * Holds one place as three doubles that the constructor sets and the getters read back; no setter
 * changes them afterwards, and no range is checked.
 */
package com.gmail.boiledorange73.app.SolarMotionCam;

/**
 * A place: longitude and latitude in degrees, elevation in metres.
 */
public class LonLatElv {

	private double mLongitude;
	private double mLatitude;
	private double mElevation;

	public LonLatElv(double longitude, double latitude, double elevation) {
		this.mLongitude = longitude;
		this.mLatitude = latitude;
		this.mElevation = elevation;
	}

	public double getLongitude() {
		return this.mLongitude;
	}

	public double getLatitude() {
		return this.mLatitude;
	}

	public double getElevation() {
		return this.mElevation;
	}
}
