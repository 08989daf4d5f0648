/*
 * Callback through which PenStandView asks its owner to show a color.
 */
package com.zalvato.copiccollection_android.collection.view

import com.zalvato.copiccollection_android.model.CopicColor

interface PenStandViewDelegate {
    fun penStandViewShowColorInfo(color: CopicColor)
}
