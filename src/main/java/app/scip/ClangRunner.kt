/*
 * Downloads the scip-clang release binary through ReleaseBinaryInstall and builds the command that
 * indexes a compilation database into a SCIP file.
 */
package app.scip

import java.nio.file.Path

/** scip-clang's release binary for this machine, downloaded from [baseUrl]. */
class ClangRunner(
    toolsDir: Path,
    baseUrl: String = DEFAULT_BASE_URL,
) : ReleaseBinaryInstall("scip-clang", toolsDir, baseUrl) {
    fun version(): String = VERSION

    /**
     * Each path goes in as a single argument. The binary must already be installed when the
     * command runs.
     */
    fun clangCommand(compileCommands: Path, output: Path): List<String> =
        listOf(binary.toString(), "--compdb-path=$compileCommands", "--index-output-path=$output")

    companion object {
        private const val VERSION = "0.3.2"
        const val DEFAULT_BASE_URL = "https://github.com/sourcegraph/scip-clang/releases/download/v$VERSION"
    }
}
