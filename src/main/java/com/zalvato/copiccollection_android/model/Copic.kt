/*
 * A single marker, identified by a colorId and a CopicType, that can write itself to and rebuild
 * itself from the JSONCoder used by the collection archive. The type is stored as its integer
 * rawValue and is turned back into a CopicType with valueOf when decoded.
 */
package com.zalvato.copiccollection_android.model

import jp.sydatix.json.JSONCoder
import jp.sydatix.json.JSONCoding

class Copic: JSONCoding {
    var colorId: String? = null
    var type: CopicType = CopicType.sketch

    // The setter stores a value, but the getter always derives it from colorId and type
    var identifier: String = ""
        get() = "$colorId+$type"

    override fun decodeWithJSONCoder(decoder: JSONCoder?) {
        // With a null decoder the defaults stay: a null colorId and the sketch type.
        if (decoder == null) return
        (decoder.decodeObjectForKey("colorId") as? String)?.let { this.colorId = it }
        (decoder.decodeIntegerForKey("type"))?.let { this.type = CopicType.valueOf(it.toInt()) }
    }

    override fun encodeWithJSONCoder(encoder: JSONCoder?) {
        if (encoder == null) return
        // A null colorId is left out, so decoding leaves it null.
        colorId?.let { encoder.encodeObject(it, "colorId") }
        encoder.encodeInteger(type.rawValue, "type")
    }

    override fun JSONCodingClassName() = "Copic"
}
