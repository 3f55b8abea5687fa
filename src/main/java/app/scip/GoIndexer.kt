/*
 * Wraps GoRunner for scip-go, passing availability and install through to it. indexCommand takes
 * the command GoRunner builds for the source root and appends the output flag.
 */
package app.scip

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Indexes Go with `scip-go`.
 */
class GoIndexer(private val install: GoRunner) : ToolPlugin {
    override val id: String = "scip-go"
    override val language: String = "Go"
    override val tool: String = "scip-go v0.2.10"

    override val markers: List<String> = listOf("go.mod")
    override val timeout: Duration = 20.toDuration(DurationUnit.MINUTES)

    override fun isAvailable(): Boolean = install.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(install)
    }

    override fun indexCommand(sourceRoot: Path, output: Path): List<String>? {
        // A null from goCommand means there is nothing to run, and it is passed on as null.
        val command = install.goCommand(sourceRoot) ?: return null
        return command + listOf("--output", output.toString())
    }
}
