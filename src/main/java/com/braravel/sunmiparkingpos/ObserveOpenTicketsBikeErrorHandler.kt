/*
 * On an error, re-applies the activity's current parkedBikeCount, so the bike display keeps its
 * last value.
 */
package com.braravel.sunmiparkingpos

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOpenTicketsBikeErrorHandler(private val activity: MainActivity) {
    suspend operator fun invoke(
        collector: FlowCollector<Int>,
        error: Throwable
    ) {
        activity.updateParkedBikeCount(activity.parkedBikeCount)
    }
}
