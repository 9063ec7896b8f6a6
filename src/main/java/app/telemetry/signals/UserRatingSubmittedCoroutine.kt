package app.telemetry.signals

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.manifest.TelemetryLogger
import telemetry.TelemetryService

/**
 * Reports that a user has submitted a rating, optionally with a free-form comment.
 * Ratings outside 0 to 10 are not sent.
 *
 * @param rating The user's submitted rating value. Must be between 0 and 10
 * @param responseComment An optional free-form response from the user
 * @param contextParameters Metadata to be attached to the signal
 * @param feature Passed along with the signal
 * @param telemetryClient Notified on the main thread once done.
 */
suspend fun userRatingSubmitted(
    rating: Int,
    responseComment: String?,
    contextParameters: Map<String, String>?,
    feature: String?,
    telemetryClient: MethodChannel.Result,
) {
    val parameters = contextParameters ?: emptyMap()
    val telemetry = TelemetryService.instance
    if (telemetry == null) {
        TelemetryService.logNotInitialized("userRatingSubmitted")
    } else if (rating >= 0 && rating <= 10) {
        // The rating is sent as its decimal string, for example "7".
        val additionalPayload = mutableMapOf("TelemetryDeck.Referral.ratingValue" to "$rating")
        if (responseComment != null) {
            // The comment key is omitted entirely when there is no comment.
            additionalPayload["TelemetryDeck.Referral.ratingComment"] = responseComment
        }
        val payload = TelemetryService.mergeParameters(parameters, additionalPayload)
        telemetry.sendFeatureSignal("TelemetryDeck.Referral.userRatingSubmitted", feature, payload)
    } else if (telemetry.logger != null) {
        TelemetryLogger.error("userRatingSubmitted: rating must be between 0 and 10, got $rating")
    }
    // The client gets success even when the rating was rejected or the service was missing.
    withContext(Dispatchers.Main) {
        telemetryClient.success(null)
    }
}
