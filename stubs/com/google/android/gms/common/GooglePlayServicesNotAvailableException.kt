// Stand-in for the exception of the device's services library thrown when the services are not on
// the device.
package com.google.android.gms.common

/**
 * The real exception also exposes the code as its errorCode field.
 */
class GooglePlayServicesNotAvailableException(errorCode: Int) : Exception("Services not available: $errorCode")
