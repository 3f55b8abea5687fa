package com.altatix.languagehost.scip

import app.scip.ReleaseBinaryInstall
import java.nio.file.Path

/** scip-ruby's release binary for this machine, downloaded from [baseUrl]. */
class ScipRubyInstall(
    toolsDir: Path,
    baseUrl: String = DEFAULT_BASE_URL,
) : ReleaseBinaryInstall("scip-ruby", toolsDir, baseUrl) {
    fun version(): String = VERSION

    /** Run in the project's root, which scip-ruby indexes. */
    fun indexCommand(output: Path): List<String> = listOf(binary.toString(), "--index-file", output.toString())

    companion object {
        private const val VERSION = "0.4.7"
        const val DEFAULT_BASE_URL = "https://github.com/sourcegraph/scip-ruby/releases/download/scip-ruby-v$VERSION"
    }
}
