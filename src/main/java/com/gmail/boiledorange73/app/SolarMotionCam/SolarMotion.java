/*
 * Computes the sun's azimuth and altitude over a span of minutes on one date at one place, and
 * classifies each minute as night, one of three twilights, or day. calculate turns the date into a
 * whole day count (getRelDay) and a stepwise ΔT (getDeltaT), then advances through the day. For
 * each minute, getDeclinationAndAngle gives declination, hour angle, ecliptic longitude and
 * distance; getTanAzimuthAndSinAltitude turns these into an azimuth tangent, a quadrant offset and
 * sin(altitude); and getAtanAzimuthAndAsinAltitude converts them to degrees.
 * calculateDeltaAltitude adds a refraction term to the reported altitude only. The only state is
 * static tables that are read and never written.
 */
package com.gmail.boiledorange73.app.SolarMotionCam;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates azimuth and altitude of the sun.
 */
public class SolarMotion {

	/**
	 * Code representing "current time"
	 */
	public static final int CODE_CURRENT = 6;
	/**
	 * Code representing "sunset"
	 */
	public static final int CODE_SUNSET = 0;
	/**
	 * Code representing "nautical twilight"
	 */
	public static final int CODE_NAUTICAL = 2;
	/**
	 * Code representing "astronomical twilight"
	 */
	public static final int CODE_ASTRONOMICAL = 1;
	/**
	 * Code representing "civil twilight"
	 */
	public static final int CODE_CIVIL = 3;

	/**
	 * Code representing "local noon"
	 */
	public static final int CODE_NOON = 5;
	
	/**
	 * Code representing "sunrise"
	 */
	public static final int CODE_SUNRISE = 4;

	/**
	 * Degrees-to-radians factor, used only by calculateDeltaAltitude; the other methods write out
	 * the division by 180 times π.
	 */
	private static double D2R = Math.PI / 180.0d;

	/**
	 * Ascending day offsets from MJD 36204; the index of the first bound above a date is that
	 * date's whole-second ΔT step in getDeltaT.
	 */
	private static long[] DELTA_T_BOUNDS = { 730, 1826, 2557, 2922, 3287, 3652,
			4018, 4383, 4748, 5113, 5295, 5479, 5844, 6209, 6574, 6940, 7305,
			7670, 8035, 8582, 8947, 9312, 10043, 10957, 11688, 12053, 12600,
			12965, 13330, 13879, 14426, 14975, 17532, 18628, 19723 };

	/**
	 * Each row is one zenith band: c[0] is its upper zenith distance in degrees, c[1] and c[2] map
	 * z linearly to x, and c[3]..c[6] are cubic coefficients in x giving arcseconds.
	 */
	private static double[][] REFRACTION_TABLE = { 
			{ 76.06333333, 36.0, -2664.0,
					3.60760294782979E-5, -0.00401684645504578,
					0.503001186775441, 198.014650451242 },
			{ 77.57111111, 36.0, -2737.0,
					2.79851050361246E-5, -0.00162621445364764,
					0.5198541393267, 227.337192402404 },
			{ 79.08055556, 36.0, -2791.0,
					2.77694224447461E-5, -0.000121602375245813,
					0.543414018525028, 255.152464638362 },
			{ 80.5925, 36.0, -2845.0, 2.75863747272577E-5,
					-0.00014893895667999, 0.708092685662328, 288.654972351931 },
			{ 82.10861111, 36.0, -2900.0, 2.7284633998938E-5,
					-0.000100653207968232, 0.981054743283718, 331.695311046053 },
			{ 83.63111111, 36.0, -2954.0, -3.97918147230039E-7,
					0.00446238541660594, 1.21752758123679, 388.658245864242 },
			{ 85.16361111, 36.0, -3009.0, -1.54043062007748E-6,
					0.00881797942460276, 1.6090368576293, 469.206377332949 },
			{ 85.67805556, 36.0, -3064.0, 0.000687970270495758,
					-0.0166351211405712, 2.86315622797699, 583.64341237299 },
			{ 86.19472222, 36.0, -3082.0, -3.27464495267303E-6,
					0.012702724360637, 2.9299389693546, 633.865114227408 },
			{ 86.71472222, 36.0, -3101.0, -3.17102525085985E-6,
					0.0124553273919298, 3.56442733445795, 693.785206040174 },
			{ 87.23861111, 36.0, -3120.0, -0.00064682788734593,
					0.0397623432818336, 3.97161746949665, 766.013446152311 },
			{ 87.76777778, 36.0, -3139.0, -1.16229937644353E-5,
					0.0238206283439645, 4.98764078531216, 851.009476941541 },
			{ 88.30361111, 36.0, -3157.0, -2.45652233206008E-5,
					0.0347591359438067, 5.84677827510516, 948.322700073669 },
			{ 88.84777778, 36.0, -3177.0, -0.00166387250563842,
					0.0854413692208076, 6.95864583838308, 1079.26351271999 },
			{ 89.40527778, 36.0, -3197.0, 0.00147198092031328,
					-0.0159321506042099, 9.94425510794895, 1236.9163725623 },
			{ 89.9775, 36.0, -3216.0, -0.000560255095222231,
					0.091139715253635, 10.6104775089352, 1430.91722278822 },
			{ 90.57305556, 36.0, -3238.0, 0.000535687250259714,
					0.0795251662435522, 13.8609676818506, 1702.39193015249 },
			{ 91.13472223, 36.0, -3258.0, -0.00519620923159198,
					0.00246053371107407, 22.8798794450571, 2002.90342435871 } };

	/**
	 * atan only yields -90..90, so da supplies the lost quadrant. For example, tan_a = -1 with da
	 * = 180 gives -45 + 180 = 135.
	 */
	private static double[] getAtanAzimuthAndAsinAltitude(double tan_a,
			double da, double sinh) {
		// 方位角を計算
		double A = Math.atan(tan_a) / Math.PI * 180 + da;
		// Wraps into [0, 360), so tan_a = 0 with da = -90 becomes 270.
		A = A - Math.floor(A / 360) * 360;
		// 高度を計算
		double h = Math.asin(sinh) / Math.PI * 180;
		return new double[] { A, h };
	}
	
	/**
	 * Returns seven values: tan(azimuth), sin(altitude), declination, hour angle, ecliptic
	 * longitude, distance, and the azimuth quadrant offset phi; calculate reads indices 0, 1, 5
	 * and 6.
	 */
	private static double[] getTanAzimuthAndSinAltitude(long k, double d,
			double dr, double lat, double lon, double tz) {
		// 赤経 (＝赤緯) を計算
		double[] arr = SolarMotion.getDeclinationAndAngle(k, d, dr, lon, tz);
		double s = arr[0];
		double t = arr[1];

		// 時角 (角度) をラジアンに変換
		double tr = t / 180 * Math.PI;

		// 赤緯 (角度) をラジアンに変換
		double sr = s / 180 * Math.PI;

		// 緯度をラジアンに変換
		double pr = lat / 180 * Math.PI;

		// 太陽高度・方位角計算に必要な演算を実行
		double sin_t = Math.sin(tr);
		double cos_t = Math.cos(tr);
		double sin_s = Math.sin(sr);
		double cos_s = Math.cos(sr);
		double sin_p = Math.sin(pr);
		double cos_p = Math.cos(pr);

		// 太陽高度と方位角を計算 (ラジアン)
		// 方位角は真南を 0 度とし西側を正とする
		double A = -cos_s * sin_t;
		double B = sin_s * cos_p - cos_s * sin_p * cos_t;
		double C = cos_p * cos_s * cos_t + sin_s * sin_p;

		// 方位角の補正値 (度)
		double phi = 0.0d;

		double tan_a;
		// With B zero, the azimuth is ±90 and the sign of sin_t picks which one. If sin_t is also
		// zero, the sun is treated as at the zenith.
		if (B == 0.0) {
			tan_a = 0.0d;
			if (sin_t > 0.0)
				phi = -90;
			else if (sin_t < 0.0)
				phi = 90;
			else
				// 方位角が定まらない場合は sin(高度) を 1 として返す
				return new double[] { 0.0d, 1.0d, arr[0], arr[1],
						arr[2], arr[3], 0.0d };
		} else {
			tan_a = A / B;
			// The sign of B gives the half-plane. For example, A/B = 1 with B < 0 becomes 45 + 180
			// = 225 after conversion.
			if (B > 0.0)
				phi = 0;
			else if (B < 0.0)
				phi = 180;
		}
		double sin_h = C;
		return new double[] { tan_a, sin_h, arr[0], arr[1], 
				arr[2], arr[3], phi };
	}
	
	/**
	 * k + d + dr is the day count including time of day and ΔT; dividing by 365.25 gives T in
	 * years, which every series here uses.
	 */
	private static double[] getDeclinationAndAngle(long k, double d, double dr, double lon, double tz) {
		// 相対日数に時刻と ΔT を加える
		double k0 = k + d + dr;
		
		// ユリウス年を計算
		double T = k0 / 365.25d;
		
		// 角度の計算
		// 黄経 λ を計算
		double lams = SolarMotion.getEclLon(T);
		
		// 地球から太陽までの距離を計算
		double r = SolarMotion.getDistance(T);
		
		// 黄道傾斜角 ε を計算
		double e = 23.439291 - 0.000130042 * T;
		
		// 赤経 α (＝赤緯 δ) を計算
		double tan_a = Math.tan(lams / 180 * Math.PI); 
		// The right ascension tangent is tan(λ)·cos(ε), and declination is asin(sin λ · sin ε),
		// both converted back to degrees.
		double cos = Math.cos(e / 180 * Math.PI);
		tan_a = tan_a * cos;
		double sin_s = Math.sin(lams / 180 * Math.PI) * (Math.sin(e / 180 * Math.PI));
		double a=(Math.atan(tan_a)) * 180 / Math.PI;
		double s=((Math.asin(sin_s)) * 180 / Math.PI);
		// 黄経に合わせて赤経の象限を補正
		if (a < 0)
			a = a + 180;
		// Brings the right ascension into λ's quadrant. For λ = 300, atan gives -57.8, +180 gives
		// 122.2, and +180 again gives 302.2. For λ = 100, -80.8 becomes 99.2.
		if (lams > 180)
			a = a + 180;					
		
		// 時角を計算
		// グリニッジの平均恒星時を計算
		double g0 = 100.4606 + 360.007700536 * T + 3.879e-08 * T * T;
		// 現地の時角を計算
		double t = g0 - 15 * tz + 360 * d + lon;
		// 0≦t<360 の補正
		t = t - Math.floor(t / 360) * 360 - a;
		
		// Only the sidereal part is wrapped before a is subtracted, so t can lie between -360 and
		// 360; the caller uses t only through sine and cosine.
		return new double[] { s, t, lams, r };
	}

	/**
	 * Treats January and February as months 13 and 14 of the previous year. For 2000-01-01: 730134
	 * + 4 - 19 + 336 + 1 - 678912 = 51544.
	 */
	private static long calculateMJD(int nyear, int nmonth,
			int nday) {
		int y, m, d;
		y = nyear;
		m = nmonth;
		d = nday;
		if (nmonth <= 2) {
			y = y - 1;
			m = m + 12;
		}
		// y / 400 and y / 100 are integer divisions done before Math.floor.
		return (long)(Math.floor(365.25 * y) + Math.floor(y / 400)
				- Math.floor(y / 100) + Math.floor(30.59 * (m - 2)) + d
				- 678912);
	}

	/**
	 * Whole days relative to 2000, shifted by the time zone. 2000-01-01 at dzone 9 gives -365 +
	 * 390 + 1 - 33.5 - 0.375 + 8 - 1 = -0.875, which the long cast truncates toward zero to 0.
	 */
	private static long getRelDay(int nyear, int nmonth,
			int nday, double dzone) {
		int y = nyear - 2000;
		int m = nmonth;
		int d = nday;

		if (m == 1 || m == 2) {
			m = m + 12;
			--y;
		}

		// 3 * (m + 1) / 5 is integer division, while y / 4.0 floors correctly for years before
		// 2000.
		return (long) (365 * y + 30 * (m) + d - 33.5 - dzone
				/ 24 + Math.floor(3 * (m + 1) / 5) + Math.floor(y / 4.0));
	}

	private static double getEclLon(double T) {
		double L = 280.4603 + 360.00769 * T + (1.9146 - 0.00005 * T)
				* Math.sin((357.538 + 359.991 * T) / 180 * Math.PI) + 0.02
				* Math.sin((355.05 + 719.981 * T) / 180 * Math.PI) + 0.0048
				* Math.sin((234.95 + 19.341 * T) / 180 * Math.PI) + 0.0020
				* Math.sin((247.1 + 329.64 * T) / 180 * Math.PI) + 0.0018
				* Math.sin((297.8 + 4452.67 * T) / 180 * Math.PI) + 0.0018
				* Math.sin((251.3 + 0.2 * T) / 180 * Math.PI) + 0.0015
				* Math.sin((343.2 + 450.37 * T) / 180 * Math.PI) + 0.0013
				* Math.sin((81.4 + 225.18 * T) / 180 * Math.PI) + 0.0008
				* Math.sin((132.5 + 659.29 * T) / 180 * Math.PI) + 0.0007
				* Math.sin((153.3 + 90.38 * T) / 180 * Math.PI) + 0.0007
				* Math.sin((206.8 + 30.35 * T) / 180 * Math.PI) + 0.0006
				* Math.sin((29.8 + 337.18 * T) / 180 * Math.PI) + 0.0005
				* Math.sin((207.4 + 1.5 * T) / 180 * Math.PI) + 0.0005
				* Math.sin((291.2 + 22.81 * T) / 180 * Math.PI) + 0.0004
				* Math.sin((234.9 + 315.56 * T) / 180 * Math.PI) + 0.0004
				* Math.sin((157.3 + 299.3 * T) / 180 * Math.PI) + 0.0004
				* Math.sin((21.1 + 720.02 * T) / 180 * Math.PI) + 0.0003
				* Math.sin((352.5 + 1079.97 * T) / 180 * Math.PI) + 0.0003
				* Math.sin((329.7 + 44.43 * T) / 180 * Math.PI);
		// Wraps the summed longitude series into [0, 360).
		return L - Math.floor(L / 360) * 360;
	}

	/**
	 * The series is a base-10 exponent, so r = 0 returns 1; its constant term is written as
	 * sin(π/2).
	 */
	private static double getDistance(double T) {
		double r = (0.00725600 - 0.00000020 * T)
				* Math.sin((267.540 + 359.991 * T) / 180 * Math.PI) + 0.00009100
				* Math.sin((265.10 + 719.98 * T) / 180 * Math.PI) + 0.00003000
				* Math.sin(Math.PI / 2) + 0.00001300
				* Math.sin((27.8 + 4452.67 * T) / 180 * Math.PI) + 0.00000700
				* Math.sin((254.0 + 450.4 * T) / 180 * Math.PI) + 0.00000700
				* Math.sin((156.0 + 329.6 * T) / 180 * Math.PI);
		return Math.pow(10, r);
	}

	/**
	 * The MJD of 2000-01-01 is 51544, so d is 15340. The first bound above that is index 32,
	 * giving 64.184 s, which is about 0.000743 day.
	 */
	private static double getDeltaT(int nyear, int nmonth, int nday) {
		// 暦日から修正ユリウス日に変換し、基準日からの日数を求める
		long d = calculateMJD(nyear, nmonth, nday) - 36204;
		// 境界表の添字を秒数とし、32.184 秒を加えて日単位に変換する
		double dt_sec = -1;
		// A date before the first bound keeps index 0, which gives 32.184 s.
		for (int i = 0; i < SolarMotion.DELTA_T_BOUNDS.length; i++) {
			if (d < SolarMotion.DELTA_T_BOUNDS[i]) {
				dt_sec = i;
				break;
			}
		}
		// A date on or past the last bound gets 35, one second more than the last interval.
		if (dt_sec < 0)
			dt_sec = SolarMotion.DELTA_T_BOUNDS.length;
		dt_sec = dt_sec + 32.184;
		return dt_sec / 86400;
	}
	
	/**
	 * Takes an altitude in degrees and returns a correction in degrees from the zenith distance z
	 * = 90 - h.
	 */
	private static double calculateDeltaAltitude(double h) {
		double tanz3, z, k, tanz;
		// Above 89 degrees the correction is zero.
		if (h > 89)
			k = 0;
		else {
			z = 90 - h;
			k = 0;
			tanz = Math.tan(D2R * z);
			tanz3 = tanz * tanz * tanz;
			int tableLength = (SolarMotion.REFRACTION_TABLE != null) ? REFRACTION_TABLE.length : 0;
			// The table starts at 74 degrees, where row 0's x is 0.
			if (z < 74.0 || tableLength == 0) {
				// 近似式による大気差 (秒)
				k = (60.0615 * tanz - 0.0841 * tanz3);
			} else {
				// 表による大気差 (秒)
				int n = 0;
				// Takes the first row whose upper bound reaches z; rows are ordered by ascending
				// c[0].
				for (; n < tableLength; ++n) {
					double[] c = SolarMotion.REFRACTION_TABLE[n];
					if (z <= c[0]) {
						double x = c[1] * z + c[2];
						k = x * c[5] + (c[3] * x * x * x + c[4] * x * x) + c[6];
						break;
					}
				}
				// Beyond the last row's bound, the value is clamped to that row evaluated at its
				// own bound.
				if (n >= tableLength) {
					double[] c = SolarMotion.REFRACTION_TABLE[tableLength - 1];
					double x = c[1] * c[0] + c[2];
					k = x * c[5] + (c[3] * x * x * x + c[4] * x * x) + c[6];
				}
			}
		}
		return k / 3600.0d;
	}
	/**
	 * Covers minutes 0 through 1439. With diffmin = 10 this yields 144 entries, from 00:00 to
	 * 23:50.
	 */
	public static List<AzimuthPitchStatus> calculate(int nyear,
			int nmonth, int nday, double dzone, LonLatElv lonlatelv, int diffmin) {
		return calculate(nyear, nmonth, nday, dzone, lonlatelv, 0, 24 * 60 - 1, diffmin);
	}

	public static List<AzimuthPitchStatus> calculate(int nyear,
			int nmonth, int nday, double dzone, LonLatElv lonlatelv,
			int diffmin_begin, int diffmin_end, int diffmin_period) {
		double dr = getDeltaT(nyear, nmonth, nday);
		// E grows with the square root of elevation and lowers every threshold below.
		double E = 0.035333333333333335 * Math.sqrt(lonlatelv.getElevation());
		// 日付より相対日付を求める
		long k = getRelDay(nyear, nmonth, nday, dzone);
		ArrayList<AzimuthPitchStatus> lst = new ArrayList<AzimuthPitchStatus>();
		for ( int diffmin = diffmin_begin ; diffmin <= diffmin_end ; diffmin += diffmin_period ) {
			// d is the fraction of the day, for example 720 minutes gives 0.5.
			double d = (double) diffmin / 1440;
			double[] arr = getTanAzimuthAndSinAltitude(k, d, dr,
					lonlatelv.getLatitude(), lonlatelv.getLongitude(), dzone);
			double sin_h = arr[1];
			double distance = arr[5];
			// p shrinks as distance grows and raises each threshold.
			double p = 0.002442818888888889 / distance;
			double S = 0.00032777777777777775;
			double R = 0;
			{
				double a_dh[] = new double[4];
				{
					double h = -18.0d - E + p;
					a_dh[0] = sin_h - Math.sin(h / 180 * Math.PI);
				}
				{
					double h = -12.0d - E + p;
					a_dh[1] = sin_h - Math.sin(h / 180 * Math.PI);
				}
				{
					double h = -6.0d - E + p;
					a_dh[2] = sin_h - Math.sin(h / 180 * Math.PI);
				}
				{
					double h = p + (-S - E - R);
					a_dh[3] = sin_h - Math.sin(h / 180 * Math.PI);
				}
				// Thresholds rise from -18 toward the horizon, so the first negative difference
				// marks the band. At an altitude of -10 (E and p small), a_dh[2] is the first
				// negative, giving state 2. The states match the CODE_ constants 0 to 4.
				int state = 4; // 4:day
				for ( int i = 0 ; i < 4 ; ++i ) {
					if ( a_dh[i] < 0 ) {
						state = i; // 0:night 1:astro twilight 2:naut. twilight 3:civil twilight
						break;
					}
				}
				// Band selection uses the geometric sin_h, while the reported altitude below adds
				// the refraction term.
				double[] adeg = SolarMotion.getAtanAzimuthAndAsinAltitude(arr[0], arr[6], arr[1]);

				// 754 minutes gives 12:34.
				int mm = diffmin % 60;
				int hh = (diffmin-mm) / 60;
				String strtime = String.format("%02d:%02d", hh, mm);
				// Both angles are truncated toward zero by the int casts.
				lst.add(new AzimuthPitchStatus(
						(int) adeg[0],
						(int)(adeg [1] + calculateDeltaAltitude(adeg [1])),
						state, 
						strtime));
			}
		}
		return lst;
	}
		
}
