/*
 * Picks the entry file that scip-dotnet indexes and builds its command line, while version,
 * install state, environment and the final command all come from the install object. indexCommand
 * lists the regular files at the root sorted by name, then tries the extensions in the order
 * .slnx, .sln, .csproj, so a .slnx beats a .sln and both beat a .csproj.
 */
package app.scip

import com.altatix.languagehost.scip.ScipDotnetInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Indexes C# through `scip-dotnet`, driven against one solution or project file found at the repository root.
 */
class DotnetIndexer(private val install: ScipDotnetInstall) : ToolPlugin {
    override val id: String = "scip-dotnet"
    override val language: String = "C#"
    override val tool: String
        get() = "scip-dotnet ${install.version()}"

    override val markers: List<String> = listOf("*.sln", "*.slnx", "*.csproj")
    override val timeout: Duration = 30.toDuration(DurationUnit.MINUTES)

    override fun isAvailable(): Boolean = install.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(install)
    }

    override fun getEnvironment(): Map<String, String> = install.dotnetEnvironment()

    override fun indexCommand(sourceRoot: Path, output: Path): List<String>? {
        // A root that cannot be listed counts as having no files, so the method returns null
        // rather than throwing.
        val names = runCatching {
            Files.list(sourceRoot).use { it.filter(Files::isRegularFile).toList() }
                .sortedWith(compareBy { it.name })
        }.getOrDefault(emptyList())
        val solution = solutionExtensions
            .firstNotNullOfOrNull { extension ->
                names.firstOrNull { file ->
                    file.name.let { name -> name.length > extension.length && name.endsWith(extension, ignoreCase = true) }
                }
            } ?: return null
        return install.dotnetCommand(solution, output)
    }

    private companion object {
        val solutionExtensions: List<String> = listOf(".slnx", ".sln", ".csproj")
    }
}
