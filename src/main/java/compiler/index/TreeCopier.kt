package compiler.index

import java.nio.file.Files
import java.nio.file.Path

object TreeCopier {
    internal val ignoredDirs: Set<String> = setOf(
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

    internal val allowedHiddenDirs: Set<String> = setOf(".mvn")

    fun copyTree(source: Path, target: Path) {
        val normalizedTarget = target.toAbsolutePath().normalize()
        Files.walkFileTree(source, TreeCopyVisitor(source, normalizedTarget, target))
    }
}
