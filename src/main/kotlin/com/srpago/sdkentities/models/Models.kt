/*
 * Serializable value types for login: the credentials sent, and the token, profile with optional
 * operator data, and failure message a reply can carry; every field defaults to null or false.
 */
package com.srpago.sdkentities.models

import java.io.Serializable

data class ConnectionToken(val token: String? = null, val expires: String? = null) : Serializable

data class Login(var username: String? = null, var password: String? = null, var applicationBundle: String? = null) : Serializable

data class ProfileData(val email: String? = null, val phone: String? = null, val userName: String? = null, val operatorData: OperatorData? = null) : Serializable

data class OperatorData(val name: String? = null, val email: String? = null, val isOperator: Boolean = false) : Serializable

data class Failure(val message: String? = null) : Serializable
