/*
 * Holds the fixed keys under which the app's settings are stored, plus their default values and a
 * few alert and display limits. Every instance assigns the same constants in its constructor.
 */
package quavero.flashonsmsandcalls;

public class PreferenceKeys {
	/**
	 * Each key is a short code from k1 to k37, and k15, k34 and k36 are left unassigned. Changing
	 * a string means values stored under the old one are no longer read.
	 */
	final String keyCallsFlash, keyNotificationsFlash, keyOption3, keyOption4, keyQuietTime, keyLowBattery, keyCameraFacing, keyOption8, keyLowBatteryLevel, keyQuietStart, keyQuietEnd,
			keyNotificationsPattern, keyNotificationsRepeats, keyOption14, keyNightMode, keyPatternMode, keyShowSystemApps, keyShowTerms, keyAlertOnce, keyCallsPattern, keyCallsRepeats,
			keyCallsSilentMode, keyCallsVibrateMode, keyCallsNormalMode, keyNormalMode, keySilentMode, keyVibrateMode, keyOption29, keyOption30, keyEnabledAppsCount, keyShakeToStop, keyOption33, keyShakeSensitivity, keyOption37, defaultAllPrefKey, versionKey;
	final boolean defaultSilentModeFlag, defaultVibrateModeFlag;
	final int defaultLevel, defaultCount, maxAlertsCount, defaultRepeats, defaultDelay, defaultCameraFacing;
	final float defaultFontSize, defaultSmallSize;
	final long[] defaultPattern;
	final String defaultPatternText;

	public PreferenceKeys() {
		keyCallsFlash="k1";
		keyNotificationsFlash="k2";
		keyOption3="k3";
		keyOption4="k4";
		keyQuietTime="k5";
		keyLowBattery="k6";
		keyCameraFacing="k7";// front/rear camera
		keyOption8="k8";
		keyLowBatteryLevel="k9";

		keyQuietStart="k10";
		keyQuietEnd="k11";
		keyNotificationsPattern="k12";
		keyNotificationsRepeats="k13";
		keyOption14="k14";

		keyNightMode="k16";
		keyPatternMode="k17";
		keyShowSystemApps="k18";
		keyShowTerms="k19";

		keyAlertOnce="k20";
		keyCallsPattern="k21";
		keyCallsRepeats="k22";
		keyCallsSilentMode="k23";
		keyCallsVibrateMode="k24";
		keyCallsNormalMode="k25";

		keyNormalMode="k26";
		keySilentMode="k27";
		keyVibrateMode="k28";

		keyOption29="k29";
		keyOption30="k30";
		keyEnabledAppsCount="k31";
		keyShakeToStop="k32";
		keyOption33="k33";
		keyShakeSensitivity="k35";

		keyOption37="k37";

		defaultSilentModeFlag=false;
		defaultLevel=0;
		defaultVibrateModeFlag=false;
		defaultCount=0;
		maxAlertsCount=20;
		defaultRepeats=3;
		defaultDelay=0;
		// 0 means the back camera, because findCameraId only looks for a front lens when the
		// stored value is 1.
		defaultCameraFacing=0;

		defaultAllPrefKey="DEFAULT_ALL_PREF_KEY";
		versionKey="v30";

		// Both describe the same pattern, 1000 ms on then 1000 ms off. The text form is the
		// underscore-joined one that parsePattern splits.
		defaultPattern=new long[]{1000, 1000};
		defaultPatternText="1000_1000";

		defaultFontSize=16;
		defaultSmallSize=10;
	}

}
