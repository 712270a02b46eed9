/*
 * Lets the app pick files through the Android system content chooser and returns each picked
 * file's URI, display name, size and MIME type. Requested type keys are turned into a deduplicated
 * MIME list through TYPE_MIME_MAP, and that list decides the Intent type and MIME filter.
 * onChooseFile registers one activity-result listener before it launches the chooser under a
 * request code taken from the shared counter sMChooseFileRequestSeq. It then reads every returned
 * URI through the content resolver and resolves once all reads settle. Failures reject with
 * objects built from MyAPIErrors, and onChooseFileByJs adapts JSON-object options and exposes the
 * same promise as a Deferred.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred
import io.dcloud.uts.wrapUTSPromise
import kotlinx.coroutines.Deferred

/**
 * 错误码表
 */
val MyAPIErrors = Map<Number, String>(
    _uA(
        _uA(9010001, "文件选择失败"),
        _uA(9010002, "取消文件选择"),
        _uA(9010003, "暂不支持该平台，仅支持app平台"),
        _uA(9010004, "已有文件选择进行中")
    )
);

/**
 * An errCode missing from MyAPIErrors yields an object with an empty message rather than failing.
 */
fun createErrorObject(errCode: Number): MChooseFileErrorObject {
    return MChooseFileErrorObject(errCode, MyAPIErrors.get(errCode) ?: "")
};

/**
 * 文件类型到 MIME 类型的映射表
 */

val FILE_TYPE_MIME_MAP = object : UTSJSONObject() {
    // These property names are the keys the code later reads back with get("doc"), get("text") and
    // get("archive"), so renaming a property breaks those lookups.
    var doc = _uA(
        "application/pdf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    )
    var text = _uA(
        "text/plain",
        "text/rtf",
        "text/html",
        "application/json",
        "application/xml",
        "text/xml",
        "text/css",
        "text/javascript",
        "application/javascript"
    )
    var archive = _uA(
        "application/zip",
        "application/x-rar-compressed",
        "application/x-7z-compressed",
        "application/x-tar",
        "application/gzip"
    );

};

/**
 * The "file" key covers doc, then text, then archive in that order: 7 + 9 + 5 = 21 MIME types,
 * with no duplicates among them.
 */
val FILE_MIME_TYPES = UTSArray<String>().apply {
    val docMimeTypes = FILE_TYPE_MIME_MAP.get("doc") as UTSArray<String>
    val textMimeTypes = FILE_TYPE_MIME_MAP.get("text") as UTSArray<String>
    val archiveMimeTypes = FILE_TYPE_MIME_MAP.get("archive") as UTSArray<String>
    for (mime in docMimeTypes) {
        this.push(mime)
    }
    for (mime in textMimeTypes) {
        this.push(mime)
    }
    for (mime in archiveMimeTypes) {
        this.push(mime)
    }
}

/**
 * A single wildcard entry lets the picker use it directly as the Intent type.
 */
val IMAGE_MIME_TYPES: UTSArray<String> = _uA(
    "image/*" // 使用通配符更灵活
)

val VIDEO_MIME_TYPES: UTSArray<String> = _uA(
    "video/*" // 使用通配符
)

val AUDIO_MIME_TYPES: UTSArray<String> = _uA(
    "audio/*" // 使用通配符
)

val TYPE_MIME_MAP = Map<String, UTSArray<String>>().apply {
    this.set("all", UTSArray<String>())
    this.set("image", IMAGE_MIME_TYPES)
    this.set("video", VIDEO_MIME_TYPES)
    this.set("audio", AUDIO_MIME_TYPES)
    this.set("file", FILE_MIME_TYPES)
    this.set("doc", FILE_TYPE_MIME_MAP.get("doc") as UTSArray<String>)
    this.set("text", FILE_TYPE_MIME_MAP.get("text") as UTSArray<String>)
}

/**
 * Adds the "archive" key in a separate top-level initializer. It runs after TYPE_MIME_MAP is
 * built, because top-level properties are initialized in file order.
 */
val archiveTypeRegistration = TYPE_MIME_MAP.set("archive", FILE_TYPE_MIME_MAP.get("archive") as UTSArray<String>)

/**
 * 自增 requestCode
 */
var sMChooseFileRequestSeq: Number = 9527;

/**
 * 跳转系统文档选择器，并解析返回结果
 */
fun onChooseFile(options: MChooseFileOptions): UTSPromise<MChooseFileResult> {

    return wrapUTSPromise(suspend w@{
        // 默认选择数量
        val maxSelectNumber: Number = options.maxSelectNumber ?: 1;
        // 默认选择类型
        val fileTypes: UTSArray<String> = options.fileTypes ?: _uA("all");

        /**
         * 根据文件类型生成对应的 MIME 类型
         */
        val acceptList = UTSArray<String>();
        // 读取类型对应的 mimeTypes
        for (type in fileTypes) {
            val mimes = TYPE_MIME_MAP.get(type) ?: continue;
            if (type == "all") {
                // "all" allows every type, whatever was listed before it.
                acceptList.clear();
                break;
            }
            for (mime in mimes) {
                // Deduplicates overlapping keys. For example, ["file","doc"] yields 21 types, not
                // 28.
                if (acceptList.indexOf(mime) < 0) {
                    acceptList.push(mime);
                }
            }
        }

        return@w UTSPromise<MChooseFileResult>(fun(resolve, reject) {
            try {

                // 当前 Activity
                val activity = UTSAndroid.getUniActivity()

                // This rejects before the request-code counter advances, so no code is consumed.
                if (activity == null) {
                    reject(createErrorObject(9010001))
                    return
                }

                // The code is captured before the increment, so each launch gets its own value
                // even though the counter is shared.
                val reqCode: Int = sMChooseFileRequestSeq as Int;
                sMChooseFileRequestSeq = sMChooseFileRequestSeq.inc();

                // 如果请求码超过32000，重置
                if (sMChooseFileRequestSeq > 32000) {
                    // Wraps the counter. After code 32000 is handed out, the counter becomes
                    // 32001, which exceeds 32000 and is reset to 9527.
                    sMChooseFileRequestSeq = 9527;
                }

                // 2. 构造选择文档 Intent
                val intent = Intent(Intent.ACTION_GET_CONTENT);
                // Limits results to URIs that can be opened as streams through the content
                // resolver.
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // 根据文件类型设置 MIME 类型
                if (numberEquals(acceptList.length, 0)) {
                    // Nothing specific was requested, so any type is allowed.
                    intent.setType("*/*");
                } else if (numberEquals(acceptList.length, 1)) {
                    intent.setType(acceptList[0]);
                } else {
                    // 多种类型时设置通配符，再通过额外的 Intent 参数限制
                    intent.setType("*/*");
                    // 设置 MIME 类型过滤器
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptList.toTypedArray())
                }

                // 允许多选
                if (maxSelectNumber > 1) {
                    // The picker gets no upper bound here; the result is trimmed to
                    // maxSelectNumber later, when clip items are read.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }

                // 包装为 Chooser，强制系统展示应用列表
                val chooser = Intent.createChooser(intent, "选择文件")

                // 用于单次回调控制
                var responded = false;

                // ==================== 监听 onActivityResult（统一宿主回调）====================
                UTSAndroid.onAppActivityResult(fun(rc: Number, resultCode: Number, data: Intent?) {
                    // 仅处理当前 requestCode
                    if (!numberEquals(rc, reqCode)) return;
                    // The responded flag ensures resolve or reject runs at most once for this
                    // request, even if the callback fires again before it is unregistered.
                    if (responded) return;
                    responded = true;

                    // 移除监听器，防止重复回调
                    UTSAndroid.offAppActivityResult();

                    // Any non-OK result, including the user backing out, is reported as a
                    // cancellation (9010002).
                    if (!numberEquals(resultCode, Activity.RESULT_OK)) {
                        reject(createErrorObject(9010002));
                        return;
                    }

                    if (data == null) {
                        reject(createErrorObject(9010001));
                        return;
                    }

                    val contentResolver = UTSAndroid.getAppContext()!!.getContentResolver();
                    // 辅助：异步读取单个 Uri 信息
                    val readFileInfo = fun(uri: Uri): UTSPromise<Map<String, Any>> {
                        // readFileInfo never rejects on query errors. It logs them and returns
                        // whatever fields were filled, and tempFilePath is always set first.
                        return wrapUTSPromise(suspend w@{
                            val info: Map<String, Any> = Map<String, Any>();
                            info.set("tempFilePath", uri.toString());

                            // 查询基础信息（DISPLAY_NAME/SIZE）及 MIME 类型
                            try {
                                val cursor = contentResolver.query(uri, null, null, null, null);
                                if (cursor != null) {
                                    try {
                                        // Only the first row is read. getColumnIndex returns -1
                                        // for a missing column, so an absent name or size is
                                        // simply left out.
                                        if (cursor.moveToFirst()) {
                                            val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                            val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                                            if (nameIndex >= 0) {
                                                info.set("name", cursor.getString(nameIndex));
                                            }
                                            if (sizeIndex >= 0) {
                                                info.set("size", cursor.getLong(sizeIndex));
                                            }
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }
                                // This fallback applies when the provider reports no type.
                                info.set("type", contentResolver.getType(uri) ?: "application/octet-stream");
                            } catch (e: Throwable) {
                                console.error("读取文件失败:", e);
                            }
                            return@w info;
                        })
                    }

                    val deferreds = UTSArray<UTSPromise<Any>>();

                    val clipData = data.getClipData();

                    // 多选
                    if (clipData != null) {
                        // A positive maxSelectNumber caps the count; otherwise every item is
                        // taken. With 5 items and a limit of 3, three are read; with a limit of 0,
                        // all five are read.
                        val take: Number = if (maxSelectNumber > 0) maxSelectNumber else clipData.itemCount
                        val count = Math.min(clipData.itemCount, take);
                        var i: Int = 0
                        while (i < count) {
                            val item = clipData.getItemAt(i);
                            val uri = item.getUri()
                            // Items without a URI are skipped, so the result can hold fewer
                            // entries than count.
                            if (uri != null) {
                                deferreds.push(readFileInfo(uri) as UTSPromise<Any>);
                            }
                            i++
                        }
                    } else {
                        // 单选
                        val uri = data.getData();
                        // If there is no URI at all, deferreds stays empty and the all() call
                        // below resolves with an empty list.
                        if (uri != null) {
                            deferreds.push(readFileInfo(uri) as UTSPromise<Any>);
                        }
                    }

                    // 等待所有结果，生成 MChooseFileResult
                    UTSPromise.all(deferreds).then(fun(arr: UTSArray<Any>) {
                        // The array keeps the order of deferreds, which matches the selection
                        // order.
                        resolve(MChooseFileResult(arr))
                    }).catch(fun() {
                        reject(createErrorObject(9010001))
                    })
                });

                // 启动宿主 Intent，来自宿主activityResult
                try {
                    // The listener is registered before this launch, so a fast result cannot be
                    // missed.
                    activity.startActivityForResult(chooser, reqCode);
                } catch (e: Throwable) {
                    // On launch failure the listener is removed here, because no result will ever
                    // arrive to remove it.
                    if (!responded) {
                        responded = true;
                        // 移除监听器，防止重复回调
                        UTSAndroid.offAppActivityResult();
                    }
                    reject(createErrorObject(9010001))
                }
            } catch (e: Throwable) {
                // This catches errors thrown while building the request, such as the Number-to-Int
                // cast, and reports them as a selection failure.
                reject(createErrorObject(9010001))
            }
        });
    });
}

/**
 * Converts the JSON-object options field by field, so unset fields get the same defaults as
 * onChooseFile.
 */
suspend fun onChooseFileByJs(options: MChooseFileOptionsJSONObject): Deferred<MChooseFileResult> {
    return onChooseFile(MChooseFileOptions(options.maxSelectNumber, options.fileTypes)).toDeferred()
}
