package com.srpago.sdkentities.reader

class SrPagoDefinitions {
    enum class Reader { NO_READER, QPOS_AUDIO_READER, QPOS_BLUETOOTH_READER, BBPOS_AUDIO_READER, BBPOS_BLUETOOTH_READER, PAX_D180, NEWLAND_ME30 }

    enum class Error { NO_INTERNET, INVALID_READER, INVALID_CMD, TOKEN_EXPIRED, NO_TOKEN, READER_BUSY, NO_READER_CONNECTED, BAND_CARD_NOT_ALLOWED, PAYMENT_DECLINED }

    enum class Status { ON_WAITING_CARD, ON_SELECT_MONTHS, ON_TRANSACTION_APPROVED, ON_TRANSACTION_CANCELED }

    enum class EnergyMode { NORMAL, POWER_SAVING }
}

class Definitions {
    companion object {
        /** The SDK key and secret that every API request sends, kept in memory only. */
        var sdkKey: String? = null
            private set
        var sdkSecret: String? = null
            private set

        fun setCredentials(sdkKey: String, sdkSecret: String) {
            this.sdkKey = sdkKey
            this.sdkSecret = sdkSecret
        }

        /** The format of a token's expiry. */
        fun TIMESTAMP() = "yyyy-MM-dd HH:mm:ss"

        fun GMT() = "GMT"
    }
}
