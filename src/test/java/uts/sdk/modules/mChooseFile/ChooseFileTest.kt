/*
 * Drives the module's file pick end to end under Robolectric. Each test starts onChooseFileByJs
 * against a HostActivity, answers the chooser it launched through the activity's shadow, and then
 * checks the chooser intent and what the Deferred resolved or rejected with. Files are real
 * temporary files served through FileDocumentProvider, so names, sizes and types come from disk.
 * The provider and host must exist before any pick, because the host registers itself with
 * UTSAndroid when it is created.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FileDocumentProvider
import standin.HostActivity

@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var host: HostActivity

    @Before
    fun startHost() {
        Robolectric.setupContentProvider(FileDocumentProvider::class.java, FileDocumentProvider.AUTHORITY)
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /**
     * Each file holds its own name as text, so its size equals the name's length; b.txt, for
     * example, is 5 bytes.
     */
    private fun uri(name: String) = FileDocumentProvider.uriFor(tmp.newFile(name).apply { writeText(name) })

    /** Starts the pick, answers the chooser with [resultCode] and [data]; returns the chooser and the result. */
    private fun pick(options: MChooseFileOptionsJSONObject, resultCode: Int, data: Intent?): Pair<Intent, Deferred<MChooseFileResult>> {
        val deferred = runBlocking { onChooseFileByJs(options) }
        val started = shadowOf(host).nextStartedActivityForResult
        // receiveResult pairs the answer with the started intent, so it reaches whatever request
        // code the module chose.
        shadowOf(host).receiveResult(started.intent, resultCode, data)
        return started.intent to deferred
    }

    private fun options(max: Number?, vararg types: String) = MChooseFileOptionsJSONObject().apply {
        maxSelectNumber = max
        fileTypes = if (types.isEmpty()) null else _uA(*types)
    }

    /**
     * The chooser carries the actual GET_CONTENT request in EXTRA_INTENT; the !! fails the test if
     * it is missing.
     */
    private fun Intent.wrapped() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    private fun errorOf(deferred: Deferred<*>) = deferred.getCompletionExceptionOrNull() as MChooseFileErrorObject

    @Test
    fun picksSeveralFilesUpToMaxInOrder() {
        val uris = listOf(uri("b.txt"), uri("a.pdf"), uri("c.zip"))
        val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])); addItem(ClipData.Item(uris[2])) }
        // Three files come back but max is 2, so only the first two, in clip order, are expected.
        val (chooser, deferred) = pick(options(2, "file", "doc"), Activity.RESULT_OK, Intent().apply { clipData = clip })

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val intent = chooser.wrapped()
        assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
        assertEquals("*/*", intent.type)
        assertEquals(21, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.size)
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val files = deferred.getCompleted().files.map { @Suppress("UNCHECKED_CAST") (it as Map<String, Any>) }
        assertEquals(listOf(uris[0].toString(), uris[1].toString()), files.map { it.get("tempFilePath") })
        assertEquals(listOf("b.txt", "a.pdf"), files.map { it.get("name") })
        // b.txt and a.pdf each hold their five-character name, which gives 5 bytes apiece.
        assertEquals(listOf(5L, 5L), files.map { it.get("size") })
        assertEquals(listOf("text/plain", "application/pdf"), files.map { it.get("type") })
    }

    @Test
    fun singleImagePickUsesOneMimeType() {
        val picked = uri("p.png")
        val (chooser, deferred) = pick(options(null, "image"), Activity.RESULT_OK, Intent().setData(picked))

        val intent = chooser.wrapped()
        assertEquals("image/*", intent.type)
        // With no max set, the multiple-select extra is expected to be absent, not merely false.
        assertEquals(false, intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        val files = deferred.getCompleted().files
        assertEquals(1, files.size)
        assertEquals("p.png", (files[0] as Map<String, Any>).get("name"))
    }

    @Test
    fun allOrNoTypeAllowsAnyType() {
        assertEquals("*/*", pick(options(1), Activity.RESULT_CANCELED, null).first.wrapped().type)
        assertEquals("*/*", pick(options(1, "all"), Activity.RESULT_CANCELED, null).first.wrapped().type)
        assertEquals("*/*", pick(options(1, "image", "all"), Activity.RESULT_CANCELED, null).first.wrapped().type)
    }

    @Test
    fun failuresRejectWithTheirCodeAndMessage() {
        val cancelled = errorOf(pick(options(1), Activity.RESULT_CANCELED, null).second)
        assertEquals(9010002, cancelled.errCode)
        assertEquals("取消文件选择", cancelled.errMsg)
        // RESULT_OK with no data counts as a failure with code 9010001, not as a cancel.
        assertEquals(9010001, errorOf(pick(options(1), Activity.RESULT_OK, null).second).errCode)

        // Detaching the host makes getUniActivity return null, and the pick is then expected to
        // reject with the failure code and message.
        UTSAndroid.attachHost(null)
        val noActivity = errorOf(runBlocking { onChooseFileByJs(options(1)) })
        assertEquals(9010001, noActivity.errCode)
        assertEquals("文件选择失败", noActivity.errMsg)
        // createErrorObject with a code it does not map is expected to give an empty message.
        assertEquals("", createErrorObject(1).errMsg)
    }

    @Test
    fun requestCodeWrapsBackAfter32000() {
        // sMChooseFileRequestSeq is module-level state shared by every pick; at 32000 the test
        // expects that value to be used as the request code and the counter to restart at 9527.
        sMChooseFileRequestSeq = 32000
        runBlocking { onChooseFileByJs(options(1)) }
        assertEquals(32000, shadowOf(host).nextStartedActivityForResult.requestCode)
        assertEquals(9527, sMChooseFileRequestSeq)
    }
}
