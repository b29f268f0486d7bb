/*
 * Wraps Crashlytics for the app. init starts Fabric with Crashlytics and a logger that echoes to
 * logcat, starts Firebase, and tags crash reports with the instance-ID token once it arrives. The
 * log helpers send lines to the Crashlytics log under a given tag or the shared PrefGame tag,
 * including every line of a reader. getObjectId builds short class@hash labels for messages.
 */
package com.welvavik.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.DefaultLogger;
import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;

public class CrashSystem {
	public final static String PREF_GAME_TAG = "PrefGame";

	public static void init(final Context context) {
		// Fabric is built on the application context. CrashLogger at INFO decides which of
		// Fabric's messages reach logcat.
		Fabric.with(new Fabric.Builder(context.getApplicationContext())
				.kits(new Crashlytics())
				.logger(new CrashLogger(Log.INFO))
				.debuggable(false).build());

		FirebaseApp.initializeApp(context);
		// The callback may run later and asynchronously. The token becomes a Crashlytics custom
		// key only when the fetch produced one.
		CloudMessaging.getInstanceId(token -> {
			if (token != null) {
				Crashlytics.setString("FirebaseInstanceId", token);
				Fabric.getLogger().log(Log.DEBUG, PREF_GAME_TAG, "FirebaseInstanceId=" + token, false);
			}
		});
	}

	public static void crash() {
		Crashlytics.getInstance().crash();
	}

	public static void log(int priority, String tag, String message) {
		Crashlytics.log(priority, tag, message);
	}

	public static void log(int priority, String message) {
		Crashlytics.log(priority, PREF_GAME_TAG, message);
	}

	public static void logD(String tag, String message) {
		Crashlytics.log(Log.DEBUG, tag, message);
	}

	public static void logD(String message) {
		Crashlytics.log(Log.DEBUG, PREF_GAME_TAG, message);
	}

	/**
	 * Logs one Crashlytics entry per line until readLine returns null. An IOException ends the
	 * loop and is recorded as a non-fatal exception. The reader is left open.
	 */
	public static void log(int priority, String tag, BufferedReader reader) {
		String line;
		try {
			do {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				Crashlytics.log(priority, tag, line);
			} while (true);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
	}

	public static void logD(String tag, BufferedReader reader) {
		log(Log.DEBUG, tag, reader);
	}

	public static void logD(BufferedReader reader) {
		log(Log.DEBUG, PREF_GAME_TAG, reader);
	}

	public static void logException(Throwable throwable) {
		Fabric.getLogger().log(Log.DEBUG, PREF_GAME_TAG, throwable.getMessage(), false);
		Crashlytics.logException(throwable);
		logD("Логирование было прервано из-за предшествующей ошибки: " + throwable.getMessage());
	}

	public static void logRuntimeException(String message) {
		logException(new RuntimeException(message));
	}

	public static String getObjectId(Object obj) {
		return getObjectId(obj, true);
	}

	public static String getObjectId(Object obj, boolean simpleName) {
		if (obj == null) {
			return "@null";
		}
		else {
			// For example, the String "ab" has hash code 97*31+98 = 3105, so it gives
			// "String@c21".
			return getObjName(obj, simpleName) + "@" + Integer.toHexString(obj.hashCode());
		}
	}

	private static String getObjName(Object obj, boolean simpleName) {
		String name = obj.getClass().getName();
		// For example, com.welvavik.util.FileUtil shortens to FileUtil, while an int array keeps
		// its name "[I".
		if (simpleName && !name.startsWith("[")) { // Массив
			int index = name.lastIndexOf('.');
			if (index >= 0) {
				name = name.substring(index + 1);
			}
		}
		return name;
	}

	public static class CrashLogger extends DefaultLogger {

		public CrashLogger(int minLevel) {
			super(minLevel);
		}

		@Override
		public void log(int priority, String tag, String msg, boolean forceLog) {
			if (isLoggable(tag, priority)) {
				Log.println(priority, tag, msg);
			}
		}
	}
}
