package app.scip

import java.nio.file.Files
import java.nio.file.Path

/**
 * Installs scip-go with `go install` into its folder under [toolsDir].
 *
 * GoIndexer names v0.2.10, which the Go module proxy doesn't serve; v0.2.9 is the nearest it does,
 * published under the module's new path.
 */
class GoRunner(
    toolsDir: Path,
    private val locator: ToolLocator = ToolLocator(),
) : Installable {
    private val dir: Path = toolsDir.resolve("scip-go")
    private val binary: Path = dir.resolve("scip-go")

    override suspend fun install() {
        val go = locator.find("go")
            ?: throw WorkerError(409, "Go is not on this machine. Install it (https://go.dev/dl) and run again.")
        InstallSteps.run(
            "scip-go",
            listOf(go.toString(), "install", "$MODULE/cmd/scip-go@$VERSION"),
            dir,
            mapOf("GOBIN" to dir.toAbsolutePath().toString()),
        )
    }

    fun isInstalled(): Boolean = Files.isExecutable(binary)

    /** scip-go indexing the module at [root]; null without go, which scip-go runs while it works. */
    fun goCommand(root: Path): List<String>? {
        locator.find("go") ?: return null
        return listOf(binary.toString(), "index", "--module-root", root.toString(), "--quiet")
    }

    private companion object {
        const val MODULE = "github.com/scip-code/scip-go"
        const val VERSION = "v0.2.9"
    }
}
