/*
 * Ignores any error, so pendingUploadCount and the marquee stay unchanged.
 */
package com.braravel.sunmiparkingpos

import kotlinx.coroutines.flow.FlowCollector

internal class ObservePendingUploadsErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<Int>,
        error: Throwable
    ) = Unit
}
