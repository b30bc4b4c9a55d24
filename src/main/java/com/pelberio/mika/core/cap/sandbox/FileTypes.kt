package com.pelberio.mika.core.cap.sandbox

/** Image files read_file can hand to the model, by extension. */
internal val IMAGE_TYPES: Map<String, String> = mapOf(
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
)

/** Types of other files read_file names when they are not text, by extension. */
internal val KNOWN_TYPES: Map<String, String> = mapOf(
    "pdf" to "application/pdf", "zip" to "application/zip", "gz" to "application/gzip", "tar" to "application/x-tar",
    "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "wav" to "audio/wav", "mp4" to "video/mp4", "mov" to "video/quicktime",
    "doc" to "application/msword", "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "xls" to "application/vnd.ms-excel", "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "apk" to "application/vnd.android.package-archive", "bmp" to "image/bmp", "svg" to "image/svg+xml",
)
