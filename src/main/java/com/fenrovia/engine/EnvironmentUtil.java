package com.fenrovia.engine;

import android.os.Looper;

public class EnvironmentUtil {
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
