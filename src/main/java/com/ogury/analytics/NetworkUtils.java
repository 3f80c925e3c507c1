/*
 * Derives short text labels and a connected flag from the device's active network through
 * ConnectivityManager. Each method chooses its lookup at run time: on API level 23 and above it
 * inspects the transports in the active Network's NetworkCapabilities, and below that it compares
 * the legacy NetworkInfo type. In both text methods the branch only decides whether the
 * NetworkInfo type name or subtype name is used, so every label other than the fallback constants
 * comes from NetworkInfo. Nothing is cached; each call queries the system service again.
 */
package com.ogury.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {
	public static final String NO_NETWORK_NAME = NetworkStrings.NO_NAME;
	public static final String NO_NETWORK_TYPE = NetworkStrings.NO_TYPE;
	public static final String OS_VERSION_PROPERTY = NetworkStrings.OS_VERSION;

	/**
	 * Get a human readable string describing the underlying network. Should only be used for demographics
	 * purpose, as it is only a heuristic measure.
	 *
	 * Returns {@link #NO_NETWORK_NAME} if none of the APIs was able to report the network.
	 */
	public static String getNetworkDescription(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Checked before the version branch, so even on API 23 and above a missing legacy
		// NetworkInfo yields the fallback name.
		if (networkInfo == null) return NO_NETWORK_NAME;

		StringBuilder result;
		if (Build.VERSION.SDK_INT >= 23) {
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork == null) return NO_NETWORK_NAME;

			NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
			if (activeNetworkCapabilities == null) return NO_NETWORK_NAME;

			// Wi-Fi is tested before cellular, so a network reporting both transports is described
			// by its type name alone.
			if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				return networkInfo.getTypeName();
			} else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				// Only a cellular network gets the longer form; every other transport returns the
				// bare type name.
				result = new StringBuilder();
			} else {
				return networkInfo.getTypeName();
			}
		} else {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return networkInfo.getTypeName();
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				result = new StringBuilder();
			} else {
				return networkInfo.getTypeName();
			}
		}

		// For example a type name of MOBILE with subtype LTE gives "MOBILE - LTE".
		result.append(networkInfo.getTypeName()).append(" - ").append(networkInfo.getSubtypeName());
		return result.toString();
	}

	/**
	 * Get a human readable string describing the type of the underlying network. Should only be used for
	 * demographics purpose, as it is only a heuristic measure.
	 *
	 * Returns {@link #NO_NETWORK_TYPE} if none of the APIs was able to report the network.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// As in getNetworkDescription, no active NetworkInfo means the fallback is returned
		// regardless of API level.
		if (networkInfo == null) return NO_NETWORK_TYPE;

		if (Build.VERSION.SDK_INT >= 23) {
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork == null) return NO_NETWORK_TYPE;

			NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
			if (activeNetworkCapabilities == null) return NO_NETWORK_TYPE;

			if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				return networkInfo.getTypeName();
			} else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				// Cellular reports the subtype name, such as LTE, instead of the type name used
				// for Wi-Fi and other transports.
				return networkInfo.getSubtypeName();
			} else {
				return networkInfo.getTypeName();
			}
		} else {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return networkInfo.getTypeName();
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return networkInfo.getSubtypeName();
			} else {
				return networkInfo.getTypeName();
			}
		}
	}

	/**
	 * Get whether the active network is a Wi-Fi or a cellular one.
	 */
	public static boolean hasActiveConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasWifiTransport = false;
		// Wi-Fi is checked first and returns early; cellular is only looked at when no Wi-Fi
		// transport was found.
		if (Build.VERSION.SDK_INT >= 23) {
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork != null) {
				NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
				if (activeNetworkCapabilities != null) {
					hasWifiTransport = activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
				}
			}
		} else {
			NetworkInfo wifiInfo = connectivityManager.getActiveNetworkInfo();
			hasWifiTransport = wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
		if (hasWifiTransport) return true;

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasMobileTransport = false;
		if (Build.VERSION.SDK_INT >= 23) {
			// A null capabilities result leaves hasMobileTransport false, so the method returns
			// false.
			NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
			if (activeNetworkCapabilities != null) {
				hasMobileTransport = activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
			}
		} else {
			NetworkInfo mobileInfo = connectivityManager.getActiveNetworkInfo();
			hasMobileTransport = mobileInfo != null && mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		// False also covers no active network and transports other than Wi-Fi and cellular, such
		// as Ethernet.
		return hasMobileTransport;
	}
}
