package com.torritix.runtime

/** Backend endpoints for device repairs and Eye alerts. */
object EliteConfig {
    /**
     * DeviceLink derives the accepted deep-link host from this value.
     */
    const val API_BASE = "https://care.workshop.example"
    const val EYE_BASE = "https://eye.workshop.example"
}
