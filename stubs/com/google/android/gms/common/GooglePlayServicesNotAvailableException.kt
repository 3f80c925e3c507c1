// Stand-in for the Google Play services exception thrown when the services are not on the device.
package com.google.android.gms.common

class GooglePlayServicesNotAvailableException(val errorCode: Int) : Exception("Google Play services not available: $errorCode")
