/*
 * Callback through which the pen-generation fragment reports finished pen images.
 */
package com.zalvato.copiccollection_android.app

interface PenGenerationDelegate {

    fun penGenerationDidFinishCreatePenImage(fragment: PenGenerationFragment)
}
