package app.util;

import android.os.Build;

/**
 * What the device is: its maker, model and the CPU ABIs it runs.
 */
public final class Architecture {

	public static final String BRAND = Build.BRAND;

	/**
	 * Maker and model, e.g. "Google Pixel 7"; the model alone when it already starts with the
	 * maker's name.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
		String model = Build.MODEL != null ? Build.MODEL : "";
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	public static String getName() {
		return getDeviceName();
	}

	/**
	 * The model name the device reports.
	 */
	public static String getArchitectureName() {
		return Build.MODEL;
	}

	/**
	 * The ABIs the device runs, preferred first.
	 */
	@SuppressWarnings("deprecation")
	public static String[] getCpuAbis() {
		if (AndroidVersion.atLeastSdk21() && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
			return Build.SUPPORTED_ABIS;
		}
		if (Build.CPU_ABI2 != null && !Build.CPU_ABI2.isEmpty() && !Build.CPU_ABI2.equals(Build.CPU_ABI)) {
			return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
		}
		return new String[] { Build.CPU_ABI };
	}

	public static String[] supportedAbis() {
		return getCpuAbis();
	}

	public static String[] getSupportedAbis() {
		return getCpuAbis();
	}

	private static String capitalize(String s) {
		if (s.isEmpty() || Character.isUpperCase(s.charAt(0))) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
