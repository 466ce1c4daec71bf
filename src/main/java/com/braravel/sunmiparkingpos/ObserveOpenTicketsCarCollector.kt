/*
 * Passes each Int the flow emits to MainActivity.updateParkedCarCount, one call per value.
 */
package com.braravel.sunmiparkingpos

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOpenTicketsCarCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.updateParkedCarCount(value)
    }
}
