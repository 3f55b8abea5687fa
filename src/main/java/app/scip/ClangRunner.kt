package app.scip

import java.nio.file.Files
import java.nio.file.Path

/** Downloads the scip-clang release binary for this machine from [baseUrl] into its folder under
 *  [toolsDir]. */
class ClangRunner(
    toolsDir: Path,
    private val baseUrl: String = DEFAULT_BASE_URL,
) : Installable {
    private val binary: Path = toolsDir.resolve("scip-clang/scip-clang")

    override suspend fun install() {
        InstallSteps.download("scip-clang", baseUrl, "scip-clang-${InstallSteps.platform()}", binary)
    }

    fun clangVersion(): String = VERSION

    fun isInstalled(): Boolean = Files.isExecutable(binary)

    fun clangCommand(compileCommands: Path, outputDir: Path): List<String> =
        listOf(binary.toString(), "--compdb-path=$compileCommands", "--index-output-path=$outputDir")

    companion object {
        private const val VERSION = "0.3.2"
        const val DEFAULT_BASE_URL = "https://github.com/sourcegraph/scip-clang/releases/download/v$VERSION"
    }
}
