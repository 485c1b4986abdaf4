/*
 * Runs the app end to end under Robolectric. run starts the backend, stores three server URLs,
 * builds the launcher activity through setup, then lists the visible text and renders the screen
 * to a PNG. visibleText walks the decor view recursively. The picture's size comes from the 360dp
 * by 640dp xhdpi screen set by the class's Config.
 */
package com.ixravio.healthelife_android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import stubs.keystore.FakeAndroidKeyStore
import java.io.File
import java.io.FileOutputStream

/**
 * The run (not a test): does the host's part. Starts the backend stand-in on a loopback port,
 * points the app's server settings at it, launches the activity the manifest names as
 * LAUNCHER, prints the screen's visible text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {

    @Test
    fun run() {
        val backend = Backend.start()
        // Installed before any activity code runs, so the app's key store calls reach the fake.
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // Stored before the activity is built, so the app reads the backend's addresses from its
        // first screen onward.
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app)
        HLSharePreference.setProdTestMobileServerUrl(backend.origin(), app)
        HLSharePreference.setAuthPoolServerUrl(backend.url(), app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("The manifest names no LAUNCHER activity")
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        val root = activity.window.decorView
        println("Screen: ${launcher.simpleName} (backend at ${backend.url()})")
        visibleText(root).forEach { println("  $it") }
        // The decor view has been laid out by setup. A width or height of zero would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
        backend.stop()
    }

    private fun visibleText(view: View): List<String> = when {
        // A view that is not VISIBLE prunes its whole subtree, so text inside a hidden container
        // is never listed.
        view.visibility != View.VISIBLE -> emptyList()
        // Null or blank text adds nothing.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        // Children are visited in index order, which is the order the lines are printed in.
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
