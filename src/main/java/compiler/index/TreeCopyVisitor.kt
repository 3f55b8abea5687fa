package compiler.index

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

class TreeCopyVisitor internal constructor(
    private val source: Path,
    private val normalizedTarget: Path,
    private val target: Path,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        createDirOrSkip(dir, attrs)

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
        copyFile(file, attrs)

    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
        onFileFailed(file, exc)

    // Skips the target itself, build/dependency output and hidden directories other than the allowed ones.
    private fun createDirOrSkip(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        val baseName = dir.fileName?.toString().orEmpty()
        return if (dir == source ||
            dir.toAbsolutePath().normalize() != normalizedTarget &&
            !TreeCopier.ignoredDirs.contains(baseName) &&
            (!baseName.startsWith(".") || TreeCopier.allowedHiddenDirs.contains(baseName))
        ) {
            Files.createDirectories(target.resolve(source.relativize(dir).toString()))
            FileVisitResult.CONTINUE
        } else {
            FileVisitResult.SKIP_SUBTREE
        }
    }

    private fun copyFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        Files.copy(
            file,
            target.resolve(source.relativize(file).toString()),
            StandardCopyOption.REPLACE_EXISTING,
            LinkOption.NOFOLLOW_LINKS,
        )
        return FileVisitResult.CONTINUE
    }

    private fun onFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
}
