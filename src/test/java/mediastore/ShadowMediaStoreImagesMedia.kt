// Stand-in for MediaStore.Images.Media.getBitmap as the host has it: Robolectric's own shadow
// hands back a blank 100x100 bitmap; this one reads the image through the content resolver (and
// so from MediaStoreProvider or FileProvider) as the framework method does. Registered for all
// tests in robolectric.properties.
package mediastore

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaStore.Images.Media::class)
class ShadowMediaStoreImagesMedia {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap? {
            // The result is null when the resolver gives no stream or the data cannot be decoded
            // as an image.
            return cr.openInputStream(url)?.use { BitmapFactory.decodeStream(it) }
        }
    }
}
