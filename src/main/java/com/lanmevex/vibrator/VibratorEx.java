/*
 * Plays a haptic pattern read from a text file on the system partition. The constructor picks a
 * per-type directory, gets the system Vibrator and lists the .htxt files there. Callers check
 * isValid() before playPattern(). Playing reads the first listed file, turns its comma- or
 * space-separated integers into bytes by way of a formatted string, and passes them to a
 * vibrateEx(byte[]) method found on Vibrator by reflection.
 */
package com.lanmevex.vibrator;

import android.content.Context;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 触感扩展 任一位置都可以进行触感播放 先加载 再播放
 * 
 */
public class VibratorEx {

	/* 触感选择 */
	public static final int TYPE_CLICK = 0;
	public static final int TYPE_SLIDE = 1;
	public static final int TYPE_MOVE = 2;
	public static final int TYPE_EFFECT = 3;
	public static final int TYPE_REAL = 4;

	public static final String EXTEND_CONFIG_PATH = "/system/etc/custom_config/app";
	protected static final String HAPTIC_BASE_PATH = EXTEND_CONFIG_PATH + "/Launcher/haptic";
	/**
	 * Indexed by the TYPE constants in order, e.g. TYPE_MOVE 2 gives HAPTIC_BASE_PATH + "/move".
	 */
	protected static final String[] s_DemoPath = new String[] { HAPTIC_BASE_PATH + "/click",
			HAPTIC_BASE_PATH + "/slide", HAPTIC_BASE_PATH + "/move", HAPTIC_BASE_PATH + "/effect",
			HAPTIC_BASE_PATH + "/real", };
	private Vibrator mVibrator;
	private String mPath;
	private String[] mPatternList;

	public VibratorEx(Context context, int type) {
		// A type outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
		mPath = s_DemoPath[type];
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		refreshList();
	}

	protected void refreshList() {
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// The suffix check ignores case, so tap.HTXT is accepted, while hidden names such
				// as .tap.htxt are not.
				if (!filename.startsWith(".") && filename.toLowerCase().endsWith(".htxt")) {
					return true;
				}
				return false;
			}
		};
		File dir = new File(mPath);
		// When the directory is absent, mPatternList is left unchanged. After construction that
		// means null, and isValid() reports false.
		if (dir.exists()) {
			// File.list returns null when the path exists but is not a listable directory.
			mPatternList = dir.list(filter);
		}
	}

	/**
	 * 检查地址是否有效
	 */
	public boolean isValid() {
		return null != mPatternList && mPatternList.length > 0;
	}

	/**
	 * 播放触感
	 */
	public void playPattern() {
		// Only the first listed file is played, and File.list gives no order guarantee. Call
		// isValid() first, because a null or empty list throws here.
		String pathName = mPatternList[0];
		String newPath = mPath + "/" + pathName;
		// The bytes are parsed, written back as a string, then parsed again, so 200 in the file
		// becomes -56 in the string and stays -56.
		String content = getStringFromPatternFile(newPath);
		byte[] pattern = getByteArrayFromString(content);
		try {
			Class<Vibrator> clazz = Vibrator.class;
			// The method is looked up at run time. If Vibrator has no vibrateEx(byte[]), the
			// NoSuchMethodException is caught below and nothing plays.
			Method method = clazz.getMethod("vibrateEx", byte[].class);
			method.invoke(mVibrator, pattern);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void playPattern(String newPath) {
		String content = getStringFromPatternFile(newPath);
		byte[] pattern = getByteArrayFromString(content);
		try {
			Class<Vibrator> clazz = Vibrator.class;
			Method method = clazz.getMethod("vibrateEx", byte[].class);
			method.invoke(mVibrator, pattern);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private byte[] getByteArrayFromString(String str) {
		// At most 1000 values are kept, and the result is trimmed to the accepted count.
		byte[] buffer = new byte[1000];
		int bufferLength = 0;
		if (str != null) {
			// Input like "1, -56, 3" becomes "1  -56  3". Split then leaves empty tokens between
			// the double spaces, and parseInt rejects them.
			String[] tokens = str.replace(',', ' ').split(" ");
			int count = tokens.length;
			for (int i = 0; i < count; i++) {
				try {
					int value = Integer.parseInt(tokens[i]);
					// The accepted range is -128 to 255, and values above 127 wrap on the cast,
					// e.g. 200 becomes -56. Tokens past the 1000th accepted value are dropped.
					if ((value < -128) || (value > 255) || (bufferLength >= 1000)) {
						continue;
					}
					bufferLength++;
					buffer[(bufferLength - 1)] = ((byte) value);
				} catch (NumberFormatException e) {
					// non-numeric tokens are skipped
				}
			}
		}
		byte[] retval = null;
		// Returns null, not an empty array, when nothing was accepted.
		if (bufferLength > 0) {
			retval = new byte[bufferLength];
			for (int i = 0; i < bufferLength; i++) {
				retval[i] = buffer[i];
			}
		}
		return retval;
	}

	// Parse a file in the "HTXT" format
	private String getStringFromPatternFile(String fileName) {
		// Applies the same token rules as getByteArrayFromString, with one 1000-value cap shared
		// across all lines of the file.
		BufferedReader reader = null;
		byte[] buffer = new byte[1000];
		int bufferLength = 0;
		StringBuilder retval = new StringBuilder();

		try {
			if (fileName != null) {
				File in = new File(fileName);
				// A missing or unreadable file throws here. The IOException is printed and
				// whatever was parsed so far is returned, or an empty string if nothing was.
				reader = new BufferedReader(new FileReader(in));
				String line = null;

				while ((line = reader.readLine()) != null) {
					String[] tokens = line.replace(',', ' ').split(" ");
					int count = tokens.length;
					for (int i = 0; i < count; i++) {
						try {
							int value = Integer.parseInt(tokens[i]);
							if ((value < -128) || (value > 255) || (bufferLength >= 1000)) {
								continue;
							}
							bufferLength++;
							buffer[(bufferLength - 1)] = ((byte) value);
						} catch (NumberFormatException e) {
							// non-numeric tokens are skipped
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (bufferLength > 0) {
			for (int i = 0; i < bufferLength; i++) {
				retval.append(buffer[i]);
				if (i != bufferLength - 1) {
					retval.append(", ");
				}
			}
		}
		return retval.toString();
	}
}
