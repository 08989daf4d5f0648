package com.zalvato.copiccollection_android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Runs the main looper until the condition holds; background coroutines get real time. */
fun waitUntil(timeoutMillis: Long = 60000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Idling first lets posted main-thread work run before the check. Background threads move
        // on during the sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Gives up after timeoutMillis, which is 60000 by default, one minute.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** Starts MainActivity as the launcher does and waits until the pen images are made and the tabs show. */
fun startMainActivity(): ActivityController<MainActivity> {
    // setup runs create, start and resume; segments stays empty until pen generation reports back.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil { controller.get().segments.isNotEmpty() }
    return controller
}

/** Lays the window out at a phone's size and saves what it shows as a PNG under target/screenshots. */
fun screenshot(view: View, name: String): File {
    // 720 x 1280 pixels, set EXACTLY, so the picture does not depend on the test window's size.
    view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 720, 1280)
    val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png")
    // mkdirs creates target/screenshots on first use. For PNG the quality of 100 is ignored.
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
