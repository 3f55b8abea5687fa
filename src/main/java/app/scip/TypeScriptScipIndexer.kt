/*
 * Makes TypeScript and JavaScript projects indexable with scip-typescript, run through the
 * injected installer. indexCommand appends the index arguments to the installer's launch command,
 * or returns null when there is none. getEnvironment gives Node an 8192 MB heap for the run.
 */
package app.scip

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

internal class TypeScriptScipIndexer(private val installer: NpmLockedInstall) : ToolPlugin {

    override val id = "scip-typescript"

    override val language = "TypeScript and JavaScript"

    override val tool = "scip-typescript 0.6.2"

    override val markers = listOf("tsconfig.json", "jsconfig.json")

    override val timeout = 20.minutes

    override fun isAvailable() = installer.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(installer)
    }

    override fun indexCommand(root: Path, output: Path): List<String>? {
        // With no launch command the tool cannot start, so the caller gets null instead of a
        // command.
        val command = installer.launchCommand(root) ?: return null
        return command + listOf(
            "index",
            "--cwd",
            root.toString(),
            "--infer-tsconfig",
            "--output",
            output.toString(),
            "--no-progress-bar"
        )
    }

    /**
     * Node's old-generation heap limit is set in megabytes, here 8192 MB, which is 8 GB.
     */
    override fun getEnvironment(): Map<String, String> = mapOf("NODE_OPTIONS" to "--max-old-space-size=8192")
}
