/*
 * On an error, re-applies the activity's current parkedCarCount, so the car display keeps its last
 * value.
 */
package com.braravel.sunmiparkingpos

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOpenTicketsCarErrorHandler(private val activity: MainActivity) {
    suspend operator fun invoke(
        collector: FlowCollector<Int>,
        error: Throwable
    ) {
        activity.updateParkedCarCount(activity.parkedCarCount)
    }
}
