/*
 * Makes Python projects indexable with scip-python, run through the injected installer.
 * isAvailable and install both go through that installer. indexCommand appends the index arguments
 * to the installer's launch command. It returns null when the installer offers no launch command.
 * getEnvironment raises Node's heap limit to 8192 MB for the run.
 */
package app.scip

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

internal class PythonScipIndexer(private val installer: NpmLockedInstall) : ToolPlugin {

    override val id = "scip-python"

    override val language = "Python"

    override val tool = "scip-python 0.6.8"

    override val markers = listOf("pyproject.toml", "setup.py", "requirements.txt")

    override val timeout = 20.minutes

    override fun isAvailable() = installer.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(installer)
    }

    override fun indexCommand(root: Path, output: Path): List<String>? {
        // A null launch command means the tool cannot be started, so no index command is produced.
        val command = installer.launchCommand(root) ?: return null
        return command + listOf(
            "index",
            "--cwd",
            root.toString(),
            "--project-name",
            root.fileName?.toString() ?: "project",
            "--project-version",
            "0",
            "--output",
            output.toString(),
            "--quiet"
        )
    }

    override fun getEnvironment(): Map<String, String> = mapOf("NODE_OPTIONS" to "--max-old-space-size=8192")
}
