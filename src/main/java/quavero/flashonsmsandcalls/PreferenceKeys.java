package quavero.flashonsmsandcalls;

/**
 * Preferences are stored under short opaque keys. Renaming a key orphans the value already saved
 * under it.
 */
public class PreferenceKeys {
	final String keyOption1, keyOption2, keyOption3, keyOption4, keyOption5, keyOption6, keyCameraFacing, keyOption8, keyOption9, keyOption10, keyOption11,
			keyOption12, keyOption13, keyOption14, keyOption16, keyOption17, keyOption18, keyOption19, keyOption20, keyOption21, keyOption22,
			keyOption23, keyOption24, keyOption25, keyNormalMode, keySilentMode, keyVibrateMode, keyOption29, keyOption30, keyOption31, keyOption32, keyOption33, keyOption35, keyOption37, defaultAllPrefKey, versionKey;
	final boolean defaultSilentModeFlag, defaultVibrateModeFlag;
	final int defaultLevel, defaultCount, maxAlertsCount, defaultRepeats, defaultDelay, defaultCameraFacing;
	final float defaultFontSize, defaultSmallSize;
	final long[] defaultPattern;
	final String defaultPatternText;

	public PreferenceKeys() {
		keyOption1="k1";
		keyOption2="k2";
		keyOption3="k3";
		keyOption4="k4";
		keyOption5="k5";
		keyOption6="k6";
		keyCameraFacing="k7";// front/rear camera
		keyOption8="k8";
		keyOption9="k9";

		keyOption10="k10";
		keyOption11="k11";
		keyOption12="k12";
		keyOption13="k13";
		keyOption14="k14";

		keyOption16="k16";
		keyOption17="k17";
		keyOption18="k18";
		keyOption19="k19";

		keyOption20="k20";
		keyOption21="k21";
		keyOption22="k22";
		keyOption23="k23";
		keyOption24="k24";
		keyOption25="k25";

		// These three are suppress flags read by TorchAlertService: true turns the flash off in
		// that ringer mode.
		keyNormalMode="k26";
		keySilentMode="k27";
		keyVibrateMode="k28";

		keyOption29="k29";
		keyOption30="k30";
		keyOption31="k31";
		keyOption32="k32";
		keyOption33="k33";
		keyOption35="k35";

		keyOption37="k37";

		defaultSilentModeFlag=false;
		defaultLevel=0;
		defaultVibrateModeFlag=false;
		defaultCount=0;
		maxAlertsCount=20;
		defaultRepeats=3;
		defaultDelay=0;
		// 0 selects the back camera; only 1 selects the front one.
		defaultCameraFacing=0;

		defaultAllPrefKey="DEFAULT_ALL_PREF_KEY";
		versionKey="v30";

		// Must stay in step with defaultPatternText, which parses to this array: 1000 ms on, 1000
		// ms off.
		defaultPattern=new long[]{1000, 1000};
		defaultPatternText="1000_1000";

		defaultFontSize=16;
		defaultSmallSize=10;
	}

}
