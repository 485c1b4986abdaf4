/*
 * Tells a WellnessTokenServiceListener whether any fetched challenge is running now, and logs each
 * outcome through Logger. A transport failure, an error status or a null body reports false.
 * Otherwise the items are scanned in order, and the first one whose dates enclose the current time
 * reports true. Every response, successful or not, sets
 * HLBaseWebViewActivity.hasCalledChallengesApi, while onFailure leaves it unchanged.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.DateExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChallengesApiCallback : Callback<ChallengesModel> {
    var logger: Logger = Logger()
    var listener: WellnessTokenServiceListener? = null
    override fun onFailure(call: Call<ChallengesModel>, t: Throwable) {

        listener?.onChallengesApiCallSuccess(false)

        logger.logUserAction("native_http_request", "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t))
    }

    override fun onResponse(call: Call<ChallengesModel>, response: Response<ChallengesModel>) {

        // This is set before the status check, so an error response also counts as a completed
        // call.
        HLBaseWebViewActivity.hasCalledChallengesApi = true

        val map = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)

        if (response.isSuccessful && response.body() != null) {

            logger.logUserAction("native_http_request", "success", map)

            // Succeeds as soon as one challenge is currently running
            response.body()?.items?.forEach {
                // Items missing startsAt or endsAt are skipped and never counted as running.
                it.startsAt?.let { startsAtDate ->
                    it.endsAt?.let { endsAtDate ->
                        if (DateExtension.isBetween(Date(), startsAtDate, endsAtDate)) {
                            listener?.onChallengesApiCallSuccess(true)
                            // This is a non-local return from onResponse, so the false below is
                            // skipped and the listener hears only one result.
                            return
                        }
                    }
                }
            }

            listener?.onChallengesApiCallSuccess(false)

        } else {

            listener?.onChallengesApiCallSuccess(false)

            logger.logUserAction("native_http_request", "error", map)
        }

    }
}
