/*
 * Reads a PHA response and tells the listener whether any published section is still unfinished.
 * The flag passed to onPHAApiCallSuccess is true only when some section's status differs from
 * "COMPLETED". Every other outcome, including transport failure and error responses, passes false.
 * Any response, whether successful or not, sets HLBaseWebViewActivity.hasCalledPhaApi, while a
 * transport failure leaves it untouched.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhaApiCallback : Callback<PHAModel> {

    var logger: Logger = Logger()
    /**
     * This is optional: when it is null, the computed flag is dropped.
     */
    var listener: WellnessTokenServiceListener? = null

    override fun onFailure(call: Call<PHAModel>, t: Throwable) {
        listener?.onPHAApiCallSuccess(false)
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
    }

    override fun onResponse(call: Call<PHAModel>, response: Response<PHAModel>) {
        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)
        HLBaseWebViewActivity.hasCalledPhaApi = true
        if (response.isSuccessful && response.body() != null) {
            logger.logUserAction("native_http_request", "success", nRAttributes)
            val phaApiResponse = response.body()
            phaApiResponse?.let {
                // A missing published response or section list skips the loop and falls through to
                // false. For example, statuses COMPLETED then IN_PROGRESS report true at the
                // second section and return, while all COMPLETED or an empty list report false.
                it.publishedPhaResponse?.phaResponseSections?.let { phaResponseSections ->
                    for (phaResponseSection in phaResponseSections) {
                        if (phaResponseSection.status != "COMPLETED") {
                            listener?.onPHAApiCallSuccess(true)
                            return
                        }
                    }
                }
            }
            listener?.onPHAApiCallSuccess(false)

        } else {
            listener?.onPHAApiCallSuccess(false)
            logger.logUserAction("native_http_request", "error", nRAttributes)
        }
    }
}
