/*
 * Declares the JNI bindings for the native SPS_API library, which is loaded once when the class
 * initializes. A load failure is only printed, so later calls to these native methods throw
 * UnsatisfiedLinkError.
 */
package com.cs2.sps;

import android.util.Log;

public class SPS_API {
	static {
		try {
			System.loadLibrary("SPS_API");
			Log.v("", "SPS_API loaded!");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("!!!!!!!!!  loadLibrary(SPS_API), Error:" + e.getMessage());
		}
	}

    public static native String CS2_SPS_GetAPIVersion(int[] version);
    public static native void   CS2_SPS_Initialize();
	public static native int    CS2_SPS_Upload(String rsp_svr_host, String authCode, String svr_name, String is_human,
                                       int is_event, String is_adult, String when_date, String who_did,
                                       int timeout, byte[] pData, int iDataSize);
}
