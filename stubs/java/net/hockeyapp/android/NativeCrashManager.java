package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

/**
 * Stand-in for HockeyApp's native crash manager (not in the served SDK): it hands on the
 * breakpad dumps (*.dmp) under Constants.FILES_PATH, logging each for the app identifier and
 * removing it, since the crash server can't be had.
 */
public class NativeCrashManager {
	public static void handleDumpFiles(Activity activity, String identifier) {
		File[] dumps = new File(Constants.FILES_PATH).listFiles();
		if (dumps == null)
			return;
		for (File dump : dumps) {
			if (dump.getName().endsWith(".dmp")) {
				Log.i("NativeCrashManager", "crash dump " + dump.getName() + " (" + dump.length()
						+ " bytes) for app " + identifier);
				dump.delete();
			}
		}
	}
}
