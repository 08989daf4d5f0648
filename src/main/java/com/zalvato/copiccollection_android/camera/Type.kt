/*
 * Pairs a Copic type with a mutable buy flag, false by default.
 */
package com.zalvato.copiccollection_android.camera

import com.zalvato.copiccollection_android.model.CopicType

data class Type(var buy: Boolean = false,
                val copicType: CopicType?)
