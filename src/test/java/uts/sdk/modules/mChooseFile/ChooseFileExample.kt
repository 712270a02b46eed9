/*
 * The start: does the uni-app host's part under Robolectric and prints what the module hands back.
 * mvn -q test -Dtest=ChooseFileExample -Dchoose.files=a.pdf,b.txt -Dchoose.types=doc,text -Dchoose.max=2
 * The user picks the given files, or backs out when none is given; unset types and max stay unset.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FileDocumentProvider
import standin.HostActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChooseFileExample {
    @Test
    fun choose() {
        // The provider has to be registered before the pick, so that lookups on standin.files URIs
        // reach the files on disk.
        Robolectric.setupContentProvider(FileDocumentProvider::class.java, FileDocumentProvider.AUTHORITY)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val options = MChooseFileOptionsJSONObject().apply {
            // A comma list such as doc,text becomes a two-element fileTypes array; without the
            // property the field stays null.
            System.getProperty("choose.types")?.let { fileTypes = _uA(*it.split(",").toTypedArray()) }
            System.getProperty("choose.max")?.let { maxSelectNumber = it.toInt() }
        }
        // Blank entries are dropped, so an unset or empty choose.files gives no URIs and the run
        // takes the cancel path below.
        val uris = System.getProperty("choose.files").orEmpty().split(",").filter { it.isNotBlank() }
            .map { FileDocumentProvider.uriFor(File(it).absoluteFile) }
        // The returned Deferred is still pending here; it settles only once receiveResult below
        // delivers the chooser's answer.
        val deferred = runBlocking { onChooseFileByJs(options) }

        // One file travels as the intent's data and several as ClipData, so a.pdf,b.txt gives a
        // clip with a.pdf first and b.txt second; no files gives no intent at all.
        val data = when (uris.size) {
            0 -> null
            1 -> Intent().setData(uris[0])
            else -> Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
        }
        val started = shadowOf(host).nextStartedActivityForResult
        // The shadow runs HostActivity.onActivityResult, which forwards to UTSAndroid's listener;
        // a null intent is answered as RESULT_CANCELED.
        shadowOf(host).receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)

        // A rejection shows up as the Deferred's completion exception, and the error code and
        // message are printed instead of files.
        val error = deferred.getCompletionExceptionOrNull() as MChooseFileErrorObject?
        if (error != null) {
            println("errCode=${error.errCode} errMsg=${error.errMsg}")
            return
        }
        for (file in deferred.getCompleted().files) {
            @Suppress("UNCHECKED_CAST") val info = file as Map<String, Any>
            // Each file prints its four keys in a fixed order, for example name=a.pdf
            // type=application/pdf.
            println(listOf("tempFilePath", "name", "size", "type").joinToString("  ") { "$it=${info.get(it)}" })
        }
    }
}
