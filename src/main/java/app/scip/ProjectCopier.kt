package app.scip

import java.nio.file.Files
import java.nio.file.Path

object ProjectCopier {
    internal val ignoredDirNames: Set<String> = setOf(
        "target",
        "build",
        "out",
        "dist",
        "node_modules",
        "vendor",
        "venv",
        "__pycache__",
        "bin",
        "obj",
    )

    /**
     * Hidden directories are skipped unless their name is listed here.
     */
    internal val hiddenDirsAllowed: Set<String> = setOf(
        ".mvn",
    )

    fun copyTree(rawSource: Path, rawTarget: Path) {
        // Normalized so the visitor can spot the target inside the source tree and skip it, rather
        // than copying into itself.
        val normalizedTarget = rawTarget.toAbsolutePath().normalize()

        Files.walkFileTree(rawSource, CopyVisitor(rawSource, normalizedTarget, rawTarget))
    }
}
