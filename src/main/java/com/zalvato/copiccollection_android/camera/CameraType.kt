/*
 * Lists two camera modes; each one's type value equals its ordinal.
 */
package com.zalvato.copiccollection_android.camera

enum class CameraType(val type: Int) {
    Meter(0),
    Sns(1)
}
