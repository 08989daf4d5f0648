package com.zalvato.copiccollection_android

import com.google.android.gms.location.LocationResult

/**
 * Receives the location fixes that MainActivity gets after startLocation.
 */
interface LocationListener {
    /**
     * When the fix comes from MainActivity's platform listener, the result holds exactly one
     * location.
     */
    fun onLocationResult(locationResult: LocationResult?)
}
