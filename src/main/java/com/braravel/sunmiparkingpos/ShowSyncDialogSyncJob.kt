package com.braravel.sunmiparkingpos

internal class ShowSyncDialogSyncJob(private val activity: MainActivity) {
    suspend operator fun invoke() {
        // Each step fails independently: a failed deletion sync counts as zero
        // removed, a failed refresh as no refresh.
        val removed = runCatching { activity.repository.syncServerDeletions() }.getOrDefault(0)
        val refreshed = runCatching { activity.repository.refreshSiteConfig() }.getOrDefault(false)
        // Each outcome is told on its own; home is redrawn when either changed it.
        if (refreshed) activity.toast("Site rates updated from dashboard")
        if (removed > 0) activity.toast("Removed dashboard-deleted tickets")
        if (refreshed || removed > 0) activity.showHome()
    }
}
