/*
 * Checks the day lists from SolarMotion.calculate. Azimuths must stay within 0 to 359 and move
 * smoothly even where they wrap past north. The altitude must climb without jumps through a Tokyo
 * sunrise.
 */
package com.gmail.boiledorange73.app.SolarMotionCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SolarMotionTest {

	private static final LonLatElv TOKYO = new LonLatElv(139.7, 35.7, 0);
	private static final LonLatElv SYDNEY = new LonLatElv(151.2, -33.9, 0);

	@Test
	public void azimuthStaysInRangeAndContinuousWhereTheSunPassesNorth() {
		// Tokyo has the sun due north at midnight, Sydney at noon.
		for( List<AzimuthPitchStatus> day : new List[] {
				SolarMotion.calculate(2024, 6, 21, 9, TOKYO, 1),
				SolarMotion.calculate(2024, 6, 21, 10, SYDNEY, 1) } ) {
			int prev = day.get(0).getAzimuth();
			for( AzimuthPitchStatus aps : day ) {
				int az = aps.getAzimuth();
				assertTrue(aps.getTime() + " " + az, az >= 0 && az <= 359);
				// Shortest turn between neighbours, so a wrap counts as small: prev 359 and az 1
				// give (-358 % 360 + 540) % 360 - 180 = 2.
				int step = Math.abs(( ( az - prev ) % 360 + 540 ) % 360 - 180);
				assertTrue(aps.getTime() + " " + prev + " -> " + az, step <= 3);
				prev = az;
			}
		}
	}

	@Test
	public void altitudeClimbsWithoutAJumpAcrossSunriseAndIsRaisedByRefraction() {
		// 04:10 to 04:58, a minute apart
		List<AzimuthPitchStatus> dawn = SolarMotion.calculate(2024, 6, 21, 9, TOKYO, 250, 298, 1);
		// The first point is still below the horizon.
		assertEquals(-2, dawn.get(0).getPitch());
		for( int i = 1; i < dawn.size(); i++ ) {
			// From one minute to the next, the whole-degree altitude may hold or rise by one
			// degree, but never fall or skip.
			int step = dawn.get(i).getPitch() - dawn.get(i - 1).getPitch();
			assertTrue(dawn.get(i).getTime() + " " + step, step >= 0 && step <= 1);
		}
		// An independent calculator gives 4.80 and 4.98 degrees at 04:57 and 04:58, and about
		// 0.17 degrees of refraction.
		assertEquals(4, dawn.get(47).getPitch());
		assertEquals(5, dawn.get(48).getPitch());
	}
}
