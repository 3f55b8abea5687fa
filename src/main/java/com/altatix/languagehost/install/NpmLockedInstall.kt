package com.altatix.languagehost.install

import app.scip.InstallSteps
import app.scip.Installable
import app.scip.ToolLocator
import app.scip.WorkerError
import java.nio.file.Files
import java.nio.file.Path

/**
 * Installs the npm package of [tool] at the exact version that its lock file, shipped with this
 * program under tools/<tool>, pins, in its own folder under [toolsDir], and starts it.
 */
class NpmLockedInstall(
    private val tool: String,
    toolsDir: Path,
    private val locator: ToolLocator = ToolLocator(),
) : Installable {
    private val dir: Path = toolsDir.resolve(tool)
    private val bin: Path = dir.resolve("node_modules/.bin/$tool")

    override suspend fun install() {
        val npm = locator.find("npm")
            ?: throw WorkerError(409, "npm is not on this machine. Install Node.js (https://nodejs.org) and run again.")
        InstallSteps.copyResources(tool, listOf("package.json", "package-lock.json"), dir)
        InstallSteps.run(tool, listOf(npm.toString(), "ci", "--no-audit", "--no-fund"), dir)
    }

    fun isInstalled(): Boolean = Files.exists(bin)

    /** node and the package's bin script, or null when either is missing. */
    fun launchCommand(root: Path): List<String>? {
        val node = locator.find("node") ?: return null
        return if (isInstalled()) listOf(node.toString(), bin.toString()) else null
    }
}
