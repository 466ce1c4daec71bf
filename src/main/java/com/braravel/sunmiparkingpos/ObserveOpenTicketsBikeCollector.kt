/*
 * Passes each Int the flow emits to MainActivity.updateParkedBikeCount, one call per value.
 */
package com.braravel.sunmiparkingpos

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOpenTicketsBikeCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.updateParkedBikeCount(value)
    }
}
