/*
 * Builds the scip-java command for Gradle, Maven or neither. A root with any Gradle file, or with
 * neither Gradle nor pom.xml, gets install.defaultCommand. Only a root with pom.xml and no Gradle
 * file counts as Maven; it is copied next to the output and indexed there with the maven build
 * tool. workingDir applies the same test, so the copy and the reported directory agree.
 */
package app.scip

import com.altatix.languagehost.scip.ScipJavaInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Indexes Java and Kotlin through `scip-java`.
 */
class JavaIndexer(
    private val install: ScipJavaInstall,
    private val locator: ToolLocator = ToolLocator()
) : ToolPlugin {
    override val id: String = "scip-java"
    override val language: String = "Java and Kotlin"
    override val tool: String
        get() = "scip-java ${install.version()}"

    override val markers: List<String> = buildFileNames + "pom.xml"
    override val timeout: Duration = 40.toDuration(DurationUnit.MINUTES)

    override fun isAvailable(): Boolean = install.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(install)
    }

    override fun indexCommand(sourceRoot: Path, output: Path): List<String>? {
        val maven = isMavenProject(sourceRoot)
        // The work directory sits beside the output, so /tmp/out gets /tmp/out.work.
        if (!maven) return install.defaultCommand(output, output.resolveSibling("${output.fileName}.work"))
        // When baseCommand gives null, no index command is returned.
        val buildTool = install.baseCommand(sourceRoot) ?: return null
        // Same path workingDir reports, out.maven for output out, so callers look at the copy rather
        // than the source tree.
        val root = workingDir(sourceRoot, output)
        // The copy happens before the command is returned, so the tree already exists when the
        // command runs in workingDir.
        ProjectCopier.copyTree(sourceRoot, root)
        return buildTool + listOf("--output", output.toString(), "--build-tool", "maven")
    }

    override fun workingDir(sourceRoot: Path, output: Path): Path =
        if (isMavenProject(sourceRoot)) output.resolveSibling("${output.fileName}.maven") else sourceRoot

    /**
     * PATH is set to the locator's search path for the tools that scip-java starts.
     */
    override fun getEnvironment(): Map<String, String> = mapOf("PATH" to locator.searchPath())

    /**
     * Gradle files take precedence, so a pom.xml next to any of them does not make the project
     * Maven.
     */
    private fun isMavenProject(root: Path): Boolean =
        buildFileNames.none { Files.isRegularFile(root.resolve(it)) } && Files.isRegularFile(root.resolve("pom.xml"))

    private companion object {
        val buildFileNames: List<String> = listOf("settings.gradle.kts", "settings.gradle", "build.gradle.kts", "build.gradle")
    }
}
