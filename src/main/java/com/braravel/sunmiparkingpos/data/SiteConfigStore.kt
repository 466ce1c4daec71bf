/*
 * Stores the parking site's profile, meaning name, contact, per-vehicle half-hour, hourly and
 * night rates, lost-ticket fee and payment QR, in a private SharedPreferences file. profile
 * rebuilds a SiteProfile, falling back to SiteProfile's defaults for any key never written; save
 * writes every field in one edit; saveFromJson overlays a JSON object on the current profile and
 * saves the merge. All three go through the same preferences file and the key constants at the
 * bottom.
 */
package com.braravel.sunmiparkingpos.data

import android.content.Context
import androidx.core.content.edit
import com.braravel.sunmiparkingpos.model.SiteProfile
import com.braravel.sunmiparkingpos.model.VehicleRates
import org.json.JSONObject

class SiteConfigStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("site_config", Context.MODE_PRIVATE)

    /**
     * A fresh SiteProfile supplies per-field fallbacks, so a first run returns the defaults;
     * orEmpty turns any null from getString into empty text.
     */
    fun profile(): SiteProfile {
        val defaults = SiteProfile()
        return SiteProfile(
            name = prefs.getString(KEY_NAME, defaults.name).orEmpty(),
            location = prefs.getString(KEY_LOCATION, defaults.location).orEmpty(),
            phone = prefs.getString(KEY_PHONE, defaults.phone).orEmpty(),
            twoWheeler = VehicleRates(
                halfHourNpr = prefs.getInt(KEY_2W_HALF, defaults.twoWheeler.halfHourNpr),
                hourlyNpr = prefs.getInt(KEY_2W_HOUR, defaults.twoWheeler.hourlyNpr),
                nightFlatNpr = prefs.getInt(KEY_2W_NIGHT, defaults.twoWheeler.nightFlatNpr),
            ),
            fourWheeler = VehicleRates(
                halfHourNpr = prefs.getInt(KEY_4W_HALF, defaults.fourWheeler.halfHourNpr),
                hourlyNpr = prefs.getInt(KEY_4W_HOUR, defaults.fourWheeler.hourlyNpr),
                nightFlatNpr = prefs.getInt(KEY_4W_NIGHT, defaults.fourWheeler.nightFlatNpr),
            ),
            lostTicketFeeNpr = prefs.getInt(KEY_LOST_FEE, defaults.lostTicketFeeNpr),
            paymentQrDataUri = prefs.getString(KEY_PAYMENT_QR, defaults.paymentQrDataUri).orEmpty(),
        )
    }

    /**
     * edit applies by default, so values are visible to readers in this process at once and reach
     * disk later.
     */
    fun save(profile: SiteProfile) {
        prefs.edit {
            putString(KEY_NAME, profile.name)
            putString(KEY_LOCATION, profile.location)
            putString(KEY_PHONE, profile.phone)
            putInt(KEY_2W_HALF, profile.twoWheeler.halfHourNpr)
            putInt(KEY_2W_HOUR, profile.twoWheeler.hourlyNpr)
            putInt(KEY_2W_NIGHT, profile.twoWheeler.nightFlatNpr)
            putInt(KEY_4W_HALF, profile.fourWheeler.halfHourNpr)
            putInt(KEY_4W_HOUR, profile.fourWheeler.hourlyNpr)
            putInt(KEY_4W_NIGHT, profile.fourWheeler.nightFlatNpr)
            putInt(KEY_LOST_FEE, profile.lostTicketFeeNpr)
            putString(KEY_PAYMENT_QR, profile.paymentQrDataUri)
        }
    }

    /**
     * Each field keeps its current value when its JSON key is missing or not convertible, e.g. an
     * object holding only night2w = 150 changes just the two-wheeler night rate.
     */
    fun saveFromJson(site: JSONObject): SiteProfile {
        val current = profile()
        val updated = SiteProfile(
            name = site.optString("name", current.name),
            location = site.optString("location", current.location),
            phone = site.optString("phone", current.phone),
            twoWheeler = VehicleRates(
                halfHourNpr = site.optInt("rate2wHalf", current.twoWheeler.halfHourNpr),
                hourlyNpr = site.optInt("rate2wHour", current.twoWheeler.hourlyNpr),
                nightFlatNpr = site.optInt("night2w", current.twoWheeler.nightFlatNpr),
            ),
            fourWheeler = VehicleRates(
                halfHourNpr = site.optInt("rate4wHalf", current.fourWheeler.halfHourNpr),
                hourlyNpr = site.optInt("rate4wHour", current.fourWheeler.hourlyNpr),
                nightFlatNpr = site.optInt("night4w", current.fourWheeler.nightFlatNpr),
            ),
            lostTicketFeeNpr = site.optInt("lostFee", current.lostTicketFeeNpr),
            paymentQrDataUri = site.optString("paymentQr", current.paymentQrDataUri),
        )
        // Saved before returning so the caller's copy and the stored profile agree.
        save(updated)
        return updated
    }

    /**
     * Preference key names; renaming one orphans the value stored under the old name, and profile
     * then falls back to the default.
     */
    private companion object {
        const val KEY_NAME = "site_name"
        const val KEY_LOCATION = "site_location"
        const val KEY_PHONE = "site_phone"
        const val KEY_2W_HALF = "rate_2w_half"
        const val KEY_2W_HOUR = "rate_2w_hour"
        const val KEY_2W_NIGHT = "rate_2w_night"
        const val KEY_4W_HALF = "rate_4w_half"
        const val KEY_4W_HOUR = "rate_4w_hour"
        const val KEY_4W_NIGHT = "rate_4w_night"
        const val KEY_LOST_FEE = "lost_ticket_fee"
        const val KEY_PAYMENT_QR = "payment_qr"
    }
}
