/*
 * The module's own option, result and error types that Index.kt uses.
 */
package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class MChooseFileOptions(
    var maxSelectNumber: Number? = null,
    var fileTypes: UTSArray<String>? = null
)

/** The options as the JS side hands them in; unset fields stay null. */
open class MChooseFileOptionsJSONObject : UTSJSONObject() {
    var maxSelectNumber: Number? = null
    var fileTypes: UTSArray<String>? = null
}

/** Each picked file's info (tempFilePath, name, size, type), in pick order. */
open class MChooseFileResult(var files: UTSArray<Any>)

open class MChooseFileErrorObject(var errCode: Number, var errMsg: String) : Exception(errMsg)
