package com.altatix.notification

/** One long task as the user sees it: what kind it is, its title, and the folder it works on. */
data class Work(
    val kind: String,
    val title: String,
    val folder: String?,
)
