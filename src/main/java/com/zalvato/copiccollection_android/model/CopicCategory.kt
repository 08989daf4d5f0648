package com.zalvato.copiccollection_android.model

/**
 * Mutable category record: an identifier, a name and the colour ids it lists.
 */
class CopicCategory {
    var identifier: String = ""
    var name: String = ""
    var colorIds: List<String> = emptyList()
}
