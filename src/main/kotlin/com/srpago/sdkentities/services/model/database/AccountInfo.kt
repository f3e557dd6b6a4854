/*
 * One stored account row, matching the account table's columns: token and expiry, the user's
 * contact data, and operator name, mail and flag.
 */
package com.srpago.sdkentities.services.model.database

import java.io.Serializable

data class AccountInfo(
    var token: String? = null,
    var expirationDate: String? = null,
    var mail: String? = null,
    var phone: String? = null,
    var username: String? = null,
    var operatorName: String? = null,
    var operatorMail: String? = null,
    var isOperator: Boolean = false
) : Serializable
