package com.altatix.process

import java.nio.file.Path

/** A command to start in [dir], with [env] added to the inherited environment. */
data class ProcessSpec(
    val command: List<String>,
    val dir: Path,
    val env: Map<String, String> = emptyMap(),
)

/** What a finished command left: its exit code and everything it printed. */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val errors: String,
) {
    val ok: Boolean get() = exitCode == 0
}
