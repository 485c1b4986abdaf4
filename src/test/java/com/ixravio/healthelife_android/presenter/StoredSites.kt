package com.ixravio.healthelife_android.presenter

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ixravio.healthelife_android.model.SiteModel
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A site of stubs/data/sites.json as the mobile server serves it (its URLs under [base]). */
fun storedSite(name: String, base: String = "http://127.0.0.1/"): SiteModel {
    val sites = JsonParser.parseString(File("stubs/data/sites.json").readText().replace("{{base}}", base))
        .asJsonObject["sites"]
    // Throws NoSuchElementException if no site has this name.
    return Gson().fromJson(sites, Array<SiteModel>::class.java).first { it.name == name }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The rows a site list shows, once laid out. */
fun rows(list: RecyclerView): List<View> {
    // Runs pending layout first. Only laid-out children are returned, so rows off screen are left
    // out.
    idle()
    return (0 until list.childCount).map { list.getChildAt(it) }
}
