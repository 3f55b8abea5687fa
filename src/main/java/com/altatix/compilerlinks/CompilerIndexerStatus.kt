package com.altatix.compilerlinks

import com.altatix.workspace.CompilerIndexRun

data class CompilerIndexerStatus(
    val id: String,
    val language: String,
    val tool: String,
    val installed: Boolean,
    val projects: List<String>,
    val run: CompilerIndexRun?,
    val running: Boolean,
)
