package com.altatix.workspace

/** What the open folder was when an index began. */
data class FolderState(
    val folder: String?,
    val startedAt: Long,
)

/** One indexer's stored run: how many calls the compiler linked to the folder's own definitions and
 *  how many lead into libraries. */
data class CompilerIndexRun(
    val indexer: String,
    val linked: Int,
    val external: Int,
    val state: FolderState,
)
