/*
 * Answers whether a path under root matches the root folder's .gitignore. The file is parsed once,
 * with JGit, when the object is built.
 */
package app.scip

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.ignore.IgnoreNode

/** The .gitignore rules of [root]. Without a .gitignore nothing is ignored. */
class IgnoreRules(private val root: Path) {
    private val node: IgnoreNode? = root.resolve(".gitignore").takeIf { Files.isRegularFile(it) }?.let { file ->
        IgnoreNode().apply { Files.newInputStream(file).use { parse(it) } }
    }

    fun isIgnored(path: Path, isDirectory: Boolean): Boolean {
        val rules = node ?: return false
        val relative = root.relativize(path).toString().replace('\\', '/')
        // Root itself and paths outside it (their relative form starts with "..") are never
        // ignored. JGit matches forward-slash paths, hence the replace above.
        if (relative.isEmpty() || relative.startsWith("..")) return false
        return rules.checkIgnored(relative, isDirectory) == true
    }
}
