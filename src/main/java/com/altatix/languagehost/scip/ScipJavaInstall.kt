package com.altatix.languagehost.scip

import app.scip.InstallSteps
import app.scip.Installable
import app.scip.ToolLocator
import app.scip.WorkerError
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile

/** Fetches scip-java with its dependencies from Maven Central into its folder under [toolsDir]. */
class ScipJavaInstall(
    toolsDir: Path,
    private val locator: ToolLocator = ToolLocator(),
) : Installable {
    private val dir: Path = toolsDir.resolve("scip-java")
    private val lib: Path = dir.resolve("lib")

    override suspend fun install() {
        val mvn = locator.find("mvn")
            ?: throw WorkerError(409, "Maven is not on this machine. Install it (brew install maven) and run again.")
        InstallSteps.copyResources("scip-java", listOf("pom.xml"), dir)
        InstallSteps.run(
            "scip-java",
            listOf(mvn.toString(), "-B", "-q", "-Dscip-java.version=$VERSION", "dependency:copy-dependencies"),
            dir,
        )
    }

    fun version(): String = VERSION

    fun isInstalled(): Boolean = Files.isRegularFile(mainJar())

    /** java with the fetched jars on its class path, running scip-java's `index`; null when java or
     *  the install is missing. */
    fun baseCommand(root: Path): List<String>? {
        val java = locator.find("java") ?: return null
        if (!isInstalled()) return null
        val jars = Files.list(lib).use { files -> files.map { it.toString() }.sorted().toList() }
        val mainClass = JarFile(mainJar().toFile()).use { it.manifest.mainAttributes.getValue("Main-Class") }
        return listOf(java.toString(), "-cp", jars.joinToString(File.pathSeparator), mainClass, "index")
    }

    /** For builds other than Maven, run in place: the index goes to [output] and the compiler's
     *  intermediate files to [workDir]. */
    fun defaultCommand(output: Path, workDir: Path): List<String>? =
        baseCommand(workDir)?.plus(listOf("--output", output.toString(), "--targetroot", workDir.toString()))

    private fun mainJar(): Path = lib.resolve("scip-java_2.13-$VERSION.jar")

    private companion object {
        const val VERSION = "0.10.3"
    }
}
