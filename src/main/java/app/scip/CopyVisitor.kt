package app.scip

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

internal class CopyVisitor(
    private val source: Path,
    private val normalizedTarget: Path,
    private val target: Path,
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(path: Path, attributes: BasicFileAttributes): FileVisitResult {
        // A root path has no file name, and the empty fallback matches no skip rule.
        val name = path.fileName?.toString() ?: ""
        val absolute = path.toAbsolutePath().normalize()

        // The source root is always entered, even if its own name would be filtered.
        if (path != source && (
                absolute == normalizedTarget ||
                    name in ProjectCopier.ignoredDirNames ||
                    (name.startsWith(".") && name !in ProjectCopier.hiddenDirsAllowed)
                )
        ) {
            return FileVisitResult.SKIP_SUBTREE
        }

        val relative = source.relativize(path)
        // Resolving by string lets a path from another file system provider map onto the target.
        val mapped = target.resolve(relative.toString())

        Files.createDirectories(mapped)
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(path: Path, attributes: BasicFileAttributes): FileVisitResult {
        val relative = source.relativize(path)
        val mapped = target.resolve(relative.toString())

        // Symbolic links are copied as links, not followed, and existing files are overwritten.
        Files.copy(path, mapped, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS)
        return FileVisitResult.CONTINUE
    }

    /**
     * Unreadable entries are skipped so one failure does not abort the whole copy.
     */
    override fun visitFileFailed(path: Path, error: IOException): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
