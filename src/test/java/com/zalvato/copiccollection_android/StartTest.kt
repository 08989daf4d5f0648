/*
 * Checks one cold start end to end. A media provider is registered first. The start must leave
 * every pen bitmap in place, load 20 colours and show the collection tab. A 720×1280 screenshot of
 * the window is then saved.
 */
package com.zalvato.copiccollection_android

import com.zalvato.copiccollection_android.collection.CollectionFragment
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.PenImageManager
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startGeneratesPenImagesThenShowsCollectionTab() {
        // Registered before the activity starts, so it exists for anything the start does.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media;com.android.providers.media.documents")
        val activity = startMainActivity().get()
        assertTrue(PenImageManager.hasAllPenBitmaps(activity))
        assertEquals(20, CopicManager.copicColors.size)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CollectionFragment)
        screenshot(activity.window.decorView, "start")
    }
}
