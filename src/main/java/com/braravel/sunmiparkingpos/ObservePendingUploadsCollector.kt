/*
 * Sets pendingUploadCount to each emitted Int before calling updatePendingMarquee, keeping that
 * order on every emission.
 */
package com.braravel.sunmiparkingpos

import kotlinx.coroutines.flow.FlowCollector

internal class ObservePendingUploadsCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.pendingUploadCount = value
        activity.updatePendingMarquee()
    }
}
