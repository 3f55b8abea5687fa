/*
 * Runs rust-analyzer's scip subcommand on Cargo.toml projects with a 20-minute limit; both the
 * availability check and the executable path come from the locator's lookup of "rust-analyzer".
 */
package app.scip

import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

class RustIndexer(
    private val locator: ToolLocator = ToolLocator()
) : ToolPlugin {
    override val id get() = "rust-analyzer"
    override val language get() = "Rust"
    override val tool get() = "rust-analyzer scip"
    override val markers = listOf("Cargo.toml")
    override val timeout = 20.minutes

    override fun isAvailable() = locator.find("rust-analyzer") != null

    /**
     * Installs nothing: when the locator cannot find the tool, it throws a 409 with rustup
     * instructions.
     */
    override suspend fun install() {
        if (!isAvailable()) {
            throw IndexerException(
                status = 409,
                message = "rust-analyzer is not on this machine. Install it with rustup: rustup component add rust-analyzer.",
                code = "COMPILER_INDEX",
            )
        }
    }

    override fun indexCommand(root: Path, output: Path): List<String>? {
        // A missing tool yields null instead of a command.
        val rustAnalyzer = locator.find("rust-analyzer") ?: return null

        return listOf(rustAnalyzer.toString(), "scip", root.toString(), "--output", output.toString())
    }
}
