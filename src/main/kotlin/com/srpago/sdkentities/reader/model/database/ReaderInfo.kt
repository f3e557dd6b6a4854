package com.srpago.sdkentities.reader.model.database

import java.io.Serializable

/** The paired reader: [type] is a SrPagoDefinitions.Reader name. */
data class ReaderInfo(
    var type: String? = null,
    var mac: String? = null,
    var extras: String? = null,
    var battery: String? = null
) : Serializable
