/*
 * Lets the user get a photo from a camera app or from a document picker, then hands it to
 * AdjustActivity and passes that screen's outcome on to the hosting activity. The camera button
 * checks for a camera feature and for the storage and camera permissions, creates a temp JPEG in
 * the external cache, wraps it in a FileProvider URI and gives that URI to the camera as its
 * output. The library button opens a picker limited to image/jpeg documents. Both paths end in
 * onActivityResult, which starts AdjustActivity with the camera type ordinal and the URI as a
 * string. imageUri and needsRefresh survive recreation through the saved instance state.
 */
package com.zalvato.copiccollection_android.camera

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.core.content.FileProvider
import androidx.appcompat.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.zalvato.copiccollection_android.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraFragment : Fragment() {

    private var imagePath: String? = null
    /**
     * The current photo's URI: the FileProvider URI the camera writes to, or the document URI from
     * the picker. It is cleared before each library pick and when no camera app can take the
     * capture intent.
     */
    private var imageUri: Uri? = null
    /**
     * Only ever turns from false to true, when an AdjustActivity run comes back not OK with
     * needsRefresh set; it is reported to the hosting activity on cancel.
     */
    private var needsRefresh: Boolean = false

    // Request Code
    val REQUEST_CAMERA = 1000
    /**
     * Each code routes a result in onActivityResult; the two permission codes are only passed to
     * requestPermissions.
     */
    val REQUEST_LIBRARY = 1001
    val REQUEST_ADJUST = 1002
    val REQUEST_PERMISSION_CAMERA = 1003
    val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1004

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.camera_fragment, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated screen gets back the photo's URI that the camera app is writing to.
        savedInstanceState?.let {
            imageUri = it.getParcelable("imageUri")
            needsRefresh = it.getBoolean("needsRefresh")
        }

        // The checks run in order: camera feature, storage permission, then camera permission. A
        // missing permission starts a system request and ends the tap, so the user must tap again
        // after granting.
        this.view!!.findViewById<ImageButton>(R.id.cameraImageButton).setOnClickListener {
            val aContext = this.context ?: return@setOnClickListener

            // CameraAPIの存在をチェック
            if (!aContext.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_ANY
                )
            ) {
                showNotAvailableAlert()
                return@setOnClickListener
            }
            if (!checkIsAvailableExternalStorage()) {
                showNotAvailableExternalStorageAlert()
                return@setOnClickListener
            }
            if (!checkIsAvailableCamera()) {
                showNotAvailableCameraAlert()
                return@setOnClickListener
            }

            // カメラを起動
            val pictureFile = createTempFile() ?: return@setOnClickListener
            // The package name is used as the provider authority, so getUriForFile needs a
            // FileProvider declared with exactly that authority.
            try {
                imageUri = FileProvider.getUriForFile(
                    view.context,
                    aContext.packageName, pictureFile
                )
            } catch (e: Exception) {
                print(e.localizedMessage)
            }
            imageUri ?: return@setOnClickListener

            // EXTRA_OUTPUT makes the camera app write the full image into the temp file rather
            // than return a thumbnail in the result data.
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT)
            cameraIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                imageUri
            )

            val pm = aContext.packageManager
            // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT. If none can
            // launch this intent, the alert shows and the URI is dropped.
            val result = pm.queryIntentActivities(
                cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (result.size <= 0) {
                showNotAvailableAlert()
                imageUri?.apply {
                    imageUri = null
                }
                return@setOnClickListener
            }

            startActivityForResult(
                cameraIntent,
                REQUEST_CAMERA
            )
        }

        this.view!!.findViewById<ImageButton>(R.id.photoLibraryImageButton).setOnClickListener {
            val aContext = this.context ?: return@setOnClickListener

            if (!checkIsAvailableExternalStorage()) {
                showNotAvailableExternalStorageAlert()
                return@setOnClickListener
            }

            // Drops any URI left from an earlier camera launch, so the picker's result is the only
            // source for the next step.
            imageUri?.apply {
                imageUri = null
            }

            val photoLibIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            photoLibIntent.addCategory(Intent.CATEGORY_OPENABLE)
            // Only JPEG documents are offered, the same format as the .jpg temp files made for
            // capture.
            photoLibIntent.type = "image/jpeg"
            val pm = aContext.packageManager
            val result = pm.queryIntentActivities(
                photoLibIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (result.size <= 0) {
                showNotAvailableAlert()
                return@setOnClickListener
            }

            startActivityForResult(
                photoLibIntent,
                REQUEST_LIBRARY
            )
        }

        // Cancelling still puts needsRefresh in the result extras, so the caller learns whether
        // any earlier AdjustActivity run set it.
        this.view!!.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putBoolean("needsRefresh", needsRefresh)
            intent.putExtras(bundle)

            (activity)?.setResult(Activity.RESULT_CANCELED, intent)
            (activity)?.finish()
        }
    }

    /**
     * Saves what onViewCreated restores, so the capture URI survives if the fragment is recreated
     * while the camera app is in front.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
        outState.putBoolean("needsRefresh", needsRefresh)
    }

    /**
     * Dispatches on the request code. A camera or library result starts AdjustActivity. An
     * AdjustActivity result is either folded into needsRefresh or passed on to the hosting
     * activity as RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val aContext = this.context ?: return

        if (requestCode == REQUEST_CAMERA) {
            if (resultCode != Activity.RESULT_OK) return

            val intent = Intent((activity)?.applicationContext, AdjustActivity::class.java)
            // The type is the hosting CameraActivity's CameraType ordinal, so Sns gives 1. Any
            // other host, or a null type, sends 0.
            intent.putExtra("type", (activity as? CameraActivity)?.type?.ordinal ?: 0)
            intent.putExtra("path", imagePath)
            // The URI is passed in its string form, not as a Uri extra.
            intent.putExtra("uri", "$imageUri")
            startActivityForResult(intent,
                REQUEST_ADJUST
            )
        } else if (requestCode == REQUEST_LIBRARY) {
            if (resultCode != Activity.RESULT_OK) return

            val cr = aContext.contentResolver ?: return
            data ?: return
            // data.data is the URI the picker returned. If it is null, the method ends without
            // opening AdjustActivity.
            imageUri = data.data ?: return

            imageUri?.apply {
                val scheme = this.scheme ?: return
                var imageFileName: String? = null
                if (scheme == ContentResolver.SCHEME_FILE) {
                    imageFileName = this.path
                } else if (scheme == ContentResolver.SCHEME_CONTENT) {
                    // A media document ID has the form type:number. Splitting on ":" and taking
                    // the last piece turns "image:42" into "42", which is then matched against _ID
                    // in the MediaStore images table.
                    val documentId = DocumentsContract.getDocumentId(this) ?: return
                    val mediaId = documentId.split(":").last()
                    // DATA holds the file path of the matched row; only the first row is read.
                    var cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Images.Media.DATA),
                        MediaStore.MediaColumns._ID + "=?",
                        arrayOf(mediaId), null
                    ) ?: return
                    // No matching row (a download or cloud document) leaves imageFileName null, so
                    // no copy is made; AdjustActivity still opens on the document's URI.
                    if (cursor.moveToFirst()) {
                        imageFileName = cursor.getString(0)
                    }
                    cursor.close()
                }

                if (imageFileName == null) {
                    return@apply
                }
                // The file at that path is copied byte for byte into a fresh temp file in the
                // external cache. If no temp file can be made, the copy is skipped, but
                // AdjustActivity still opens.
                val src = File(imageFileName)
                val dstFile = createTempFile() ?: return@apply
                copy(src, dstFile)
            }

            //　画像加工画面へ
            val intent = Intent((activity)?.applicationContext, AdjustActivity::class.java)
            intent.putExtra("type", (activity as? CameraActivity)?.type?.ordinal ?: 0)
            intent.putExtra("uri", "$imageUri")
            startActivityForResult(intent,
                REQUEST_ADJUST
            )
        } else if (requestCode == REQUEST_ADJUST) {
            // A non-OK result keeps this screen open. The OR means a single true result stays true
            // through later runs.
            if (resultCode != Activity.RESULT_OK) {
                if (data != null) {
                    needsRefresh = needsRefresh || data.getBooleanExtra("needsRefresh", false)
                }
                return
            }

            (activity)?.setResult(Activity.RESULT_OK, data)
            (activity)?.finish()
        }
    }

    /**
     * Returns null when there is no context or no external cache dir. Otherwise
     * File.createTempFile adds digits after the timestamp prefix, so two files made in the same
     * second still get different names of the form copic_yyyyMMdd_HHmmss followed by digits and
     * .jpg.
     */
    private fun createTempFile(): File? {
        val aContext = this.context ?: return null

        // externalCacheDir is null when external storage is unavailable; no temp file is made then.
        val storageDir = aContext.externalCacheDir ?: return null
        // キャッシュディレクトリがない場合は作成する
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File.createTempFile("copic_" + timeStamp, ".jpg", storageDir)
    }

    /**
     * Streams in 1 KB chunks until read returns -1. use closes both streams even when a read or
     * write throws, and the exception then goes up to the caller.
     */
    private fun copy(srcFile: File, dstFile: File) {
        val inStream = FileInputStream(srcFile)

        inStream.use { input ->
            FileOutputStream(dstFile).use { output ->
                val buff = ByteArray(1024)
                var len = input.read(buff)
                while (len != -1) {
                    output.write(buff, 0, len)
                    len = input.read(buff)
                }
            }
        }
    }

    /* 外部ストレージの権限確認
     * @return true:OK、false:NG
     */
    private fun checkIsAvailableExternalStorage(): Boolean {
        val aContext = this.context ?: return false

        return ActivityCompat.checkSelfPermission(
            aContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shows no dialog of its own; it asks the system for write permission under
     * REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE.
     */
    private fun showNotAvailableExternalStorageAlert() {
        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        this.requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE
        )
    }

    /* カメラの権限確認
     * @return true:OK、false:NG
     */
    private fun checkIsAvailableCamera(): Boolean {
        val aContext = this.context ?: return false

        return ActivityCompat.checkSelfPermission(
            aContext,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks the system for camera permission under REQUEST_PERMISSION_CAMERA. The tap that
     * triggered the request has already ended.
     */
    private fun showNotAvailableCameraAlert() {
        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        this.requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.CAMERA
            ), REQUEST_PERMISSION_CAMERA
        )
    }

    /**
     * Used both when the device has no camera and when no app handles the camera or picker intent.
     * The OK button only closes the dialog.
     */
    private fun showNotAvailableAlert() {
        val aContext = this.context ?: return

        val alert = AlertDialog.Builder(aContext)
        alert.setTitle("カメラまたはイメージギャラリーを利用できません。")
        alert.setPositiveButton("OK") { _: DialogInterface, _: Int ->
        }
        alert.show()
    }
}
