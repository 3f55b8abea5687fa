package com.altatix.languagehost.scip

import app.scip.InstallSteps
import app.scip.Installable
import java.nio.file.Files
import java.nio.file.Path

/** Downloads the scip-ruby release binary for this machine from [baseUrl] into its folder under
 *  [toolsDir]. */
class ScipRubyInstall(
    toolsDir: Path,
    private val baseUrl: String = DEFAULT_BASE_URL,
) : Installable {
    private val binary: Path = toolsDir.resolve("scip-ruby/scip-ruby")

    override suspend fun install() {
        InstallSteps.download("scip-ruby", baseUrl, "scip-ruby-${InstallSteps.platform()}", binary)
    }

    fun version(): String = VERSION

    fun isInstalled(): Boolean = Files.isExecutable(binary)

    /** Run in the project's root, which scip-ruby indexes. */
    fun indexCommand(output: Path): List<String> = listOf(binary.toString(), "--index-file", output.toString())

    companion object {
        private const val VERSION = "0.4.7"
        const val DEFAULT_BASE_URL = "https://github.com/sourcegraph/scip-ruby/releases/download/scip-ruby-v$VERSION"
    }
}
