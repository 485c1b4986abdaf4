package com.ixravio.healthelife_android

import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * On a device Retrofit delivers enqueued calls' callbacks on the main thread; on the JVM it picks its
 * plain platform, which calls back on OkHttp's threads. This gives that platform the device's
 * executor. Use with `@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])`.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
class ShadowRetrofitPlatform {
    /**
     * Each callback is posted to the main looper, so a test must idle that looper (as until and
     * drive do) before a Retrofit result shows up.
     */
    @Implementation
    fun defaultCallbackExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
