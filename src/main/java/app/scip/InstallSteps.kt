package app.scip

import com.altatix.process.ProcessSpec
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The steps the installers share. */
internal object InstallSteps {
    /** Runs [command] in [dir]. A failure is a [WorkerError] (502) with the last lines it printed. */
    suspend fun run(tool: String, command: List<String>, dir: Path, env: Map<String, String> = emptyMap()) {
        runInterruptible(Dispatchers.IO) { Files.createDirectories(dir) }
        val result = SubprocessRunner().run(ProcessSpec(command, dir, env), 30.minutes)
        if (!result.ok) {
            val detail = (result.output + "\n" + result.errors).lines().filter { it.isNotBlank() }.takeLast(20)
            throw WorkerError(502, "$tool could not be installed:\n${detail.joinToString("\n")}")
        }
    }

    /** Lays the files this program ships under tools/<tool> into [dir]. */
    fun copyResources(tool: String, names: List<String>, dir: Path) {
        Files.createDirectories(dir)
        for (name in names) {
            val resource = javaClass.getResourceAsStream("/tools/$tool/$name") ?: error("tools/$tool/$name is missing.")
            resource.use { Files.copy(it, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    /** Downloads [asset] from [baseUrl] into [target] and makes it executable. */
    suspend fun download(tool: String, baseUrl: String, asset: String, target: Path) = runInterruptible(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/$asset"
        try {
            Files.createDirectories(target.parent)
            val partial = target.resolveSibling("${target.fileName}.part")
            URI(url).toURL().openStream().use { Files.copy(it, partial, StandardCopyOption.REPLACE_EXISTING) }
            partial.toFile().setExecutable(true)
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            throw WorkerError(502, "$tool could not be downloaded from $url: $e")
        }
    }

    /** "x86_64-linux" or "aarch64-darwin": how the tools' releases name this machine. */
    fun platform(): String {
        val arch = when (val name = System.getProperty("os.arch")) {
            "amd64", "x86_64" -> "x86_64"
            "aarch64", "arm64" -> "aarch64"
            else -> name
        }
        val os = if (System.getProperty("os.name").startsWith("Mac")) "darwin" else "linux"
        return "$arch-$os"
    }
}

/** A tool shipped as one release binary per platform, named "<tool>-<platform>" under [baseUrl] and
 *  downloaded into its folder under [toolsDir]. */
open class ReleaseBinaryInstall(
    private val tool: String,
    toolsDir: Path,
    private val baseUrl: String,
) : Installable {
    protected val binary: Path = toolsDir.resolve("$tool/$tool")

    override suspend fun install() {
        InstallSteps.download(tool, baseUrl, "$tool-${InstallSteps.platform()}", binary)
    }

    fun isInstalled(): Boolean = Files.isExecutable(binary)
}
