package com.zalvato.copiccollection_android.browse

/**
 * Request code used to identify the color system result; must not clash with other codes in the
 * same activity.
 */
val colorSystemRequestCode = 1000
