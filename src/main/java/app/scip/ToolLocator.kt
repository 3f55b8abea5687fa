package app.scip

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds the programs the indexers run. */
class ToolLocator {
    /** The first executable file named [name] on PATH or in [fallbackDirs], or null. */
    fun find(name: String): Path? =
        directories().map { it.resolve(name) }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    /** PATH followed by [fallbackDirs], as one PATH value. */
    fun searchPath(): String = directories().joinToString(File.pathSeparator)

    private fun directories(): List<Path> =
        (System.getenv("PATH") ?: "").split(File.pathSeparator).filter { it.isNotEmpty() }.map { Path.of(it) } +
            fallbackDirs()

    /** Where a desktop machine's tools are installed when a program started from the desktop gets
     *  a PATH without them. */
    private fun fallbackDirs(): List<Path> {
        val home = Path.of(System.getProperty("user.home"))
        return listOf(home.resolve(".cargo/bin"), home.resolve("go/bin"), Path.of("/usr/local/bin"), Path.of("/opt/homebrew/bin"))
    }
}
