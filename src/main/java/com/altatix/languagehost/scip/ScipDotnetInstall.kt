/*
 * Installs the pinned scip-dotnet with the SDK's tool command and builds the command that indexes
 * a solution into a SCIP file. The install step passes the environment from dotnetEnvironment; a
 * caller running dotnetCommand must pass that environment itself.
 */
package com.altatix.languagehost.scip

import app.scip.InstallSteps
import app.scip.Installable
import app.scip.ToolLocator
import app.scip.WorkerError
import java.nio.file.Files
import java.nio.file.Path

/** Installs scip-dotnet as a .NET tool into its folder under [toolsDir]. */
class ScipDotnetInstall(
    toolsDir: Path,
    private val locator: ToolLocator = ToolLocator(),
) : Installable {
    private val dir: Path = toolsDir.resolve("scip-dotnet")

    override suspend fun install() {
        // A missing SDK is reported as 409, apart from the 502 that InstallSteps.run throws when
        // the install command itself fails.
        val dotnet = locator.find("dotnet") ?: throw WorkerError(
            409, "The .NET SDK is not on this machine. Install it (https://dot.net/download) and run again.",
        )
        InstallSteps.run(
            "scip-dotnet",
            listOf(dotnet.toString(), "tool", "install", "scip-dotnet", "--tool-path", dir.toString(), "--version", VERSION),
            dir,
            dotnetEnvironment(),
        )
    }

    fun version(): String = VERSION

    /**
     * Checks for the executable that --tool-path places directly in dir.
     */
    fun isInstalled(): Boolean = Files.isExecutable(dir.resolve("scip-dotnet"))

    /** scip-dotnet finds the SDK through DOTNET_ROOT; telemetry and the first-run banner stay off. */
    fun dotnetEnvironment(): Map<String, String> {
        val quiet = mapOf("DOTNET_CLI_TELEMETRY_OPTOUT" to "1", "DOTNET_NOLOGO" to "1")
        val dotnet = locator.find("dotnet") ?: return quiet
        // toRealPath follows symlinks, so DOTNET_ROOT is the folder holding the real dotnet
        // executable rather than a directory on PATH that only links to it.
        return quiet + ("DOTNET_ROOT" to dotnet.toRealPath().parent.toString())
    }

    fun dotnetCommand(solution: Path, output: Path): List<String> =
        listOf(dir.resolve("scip-dotnet").toString(), "index", solution.toString(), "--output", output.toString())

    private companion object {
        const val VERSION = "0.2.12"
    }
}
