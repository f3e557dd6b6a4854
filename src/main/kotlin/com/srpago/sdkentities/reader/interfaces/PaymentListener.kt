/*
 * Receives a payment's outcome: failures as an Error plus a message, progress as a Status with an
 * optional message.
 */
package com.srpago.sdkentities.reader.interfaces

import com.srpago.sdkentities.reader.SrPagoDefinitions

interface PaymentListener {
    fun onPaymentError(error: SrPagoDefinitions.Error, message: String)

    /** ON_TRANSACTION_APPROVED carries the payment token. */
    fun onUpdateMessage(status: SrPagoDefinitions.Status, message: String?)
}
