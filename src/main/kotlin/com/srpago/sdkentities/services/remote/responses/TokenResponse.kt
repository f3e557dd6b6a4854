/*
 * A login reply bundling a success flag with the connection token and profile data, or a failure
 * message; every part defaults to null or false.
 */
package com.srpago.sdkentities.services.remote.responses

import com.srpago.sdkentities.models.ConnectionToken
import com.srpago.sdkentities.models.Failure
import com.srpago.sdkentities.models.ProfileData
import java.io.Serializable

data class TokenResponse(
    val isSuccess: Boolean = false,
    val connection: ConnectionToken? = null,
    val profileData: ProfileData? = null,
    val failure: Failure? = null
) : Serializable
