package app.scip

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object ProjectFinder {

    private val ignoredDirs = setOf(
        "node_modules", "build", "dist", "out", "target", "vendor",
        "venv", "__pycache__", "bin", "obj",
    )

    /**
     * Finds directories under [root] that contain any of the [markers], searching
     * breadth-first up to 5 levels below [root].
     * Markers can be:
     * - Regular file names (e.g., "package.json"):
     *   the file must exist directly in the directory.
     * - Extension patterns (e.g., "*.csproj"):
     *   some regular file in the directory must end with the extension.
     *
     * A matching directory is not searched further. Hidden, commonly generated and
     * ignored directories are skipped. Returns an empty list if nothing matches.
     */
    fun findMarkerDirs(root: Path, markers: List<String>): List<Path> {
        val rules = IgnoreRules(root)
        val result = mutableListOf<Path>()
        var current = listOf(root)

        // Pass 0 checks root itself, so six passes reach five levels below it. return@repeat only
        // skips a pass; once current is empty, every later pass skips too.
        repeat(6) {
            if (current.isEmpty()) return@repeat
            val next = mutableListOf<Path>()
            for (path in current) {
                // A matched directory is recorded and its subtree is never queued, so projects
                // nested under a match are not reported.
                if (hasMarker(path, markers)) {
                    result.add(path)
                    continue
                }
                // On the last pass markers are still checked, but children are not listed.
                if (it == 5) continue

                val children = listDirs(path)
                children.forEach { dir ->
                    val name = dir.fileName.toString()
                    if (name !in ignoredDirs && !name.startsWith(".") && !rules.isIgnored(dir, isDirectory = true)) next.add(dir)
                }
            }
            current = next
        }

        // Sorted so the result does not depend on directory listing order.
        return result.sorted()
    }

    /**
     * Walks the directory tree once and reports which marker directories contain each
     * requested plugin's markers. [markers] maps an opaque [K] (e.g. plugin id) to its
     * project marker patterns; the result maps each [K] to the directories that matched
     * any of its markers, in the same fashion as [findMarkerDirs] (one level deep,
     * shallowest match wins, then repeats until we hit 5 levels deep, skipping hidden,
     * generated and ignored folders).
     *
     * A plugin with no matches gets an empty list.
     */
    fun <K> groupMarkerDirs(root: Path, markers: Map<K, List<String>>): Map<K, List<Path>> {
        if (markers.isEmpty()) return emptyMap()
        val rules = IgnoreRules(root)
        val result = markers.keys.associateWith { mutableListOf<Path>() }
        // Each queued directory carries only the keys not yet matched on its path, so a key that
        // matched in an ancestor stops there while other keys keep descending.
        var current = listOf(root to markers.keys)

        repeat(6) {
            if (current.isEmpty()) return@repeat
            val next = mutableListOf<Pair<Path, Set<K>>>()
            for ((path, remaining) in current) {
                val stillUnresolved = mutableSetOf<K>()
                // Listed only when a wildcard rule needs file names or when descending; one
                // listing then serves both.
                val children = lazy(LazyThreadSafetyMode.NONE) { listChildren(path) }
                val hasWildcards = remaining.any { key -> markers.getValue(key).any { it.startsWith("*.") } }
                val fileNames = if (hasWildcards) children.value.filter { Files.isRegularFile(it) }.map { it.fileName.toString() } else emptyList()

                for (key in remaining) {
                    val patterns = markers.getValue(key)
                    val matches = patterns.any { rule -> !rule.startsWith("*") && Files.isRegularFile(path.resolve(rule)) } ||
                            (hasWildcards && patterns.any { rule ->
                                rule.startsWith("*.") && fileNames.any { fileName ->
                                    fileName.nameEndsWith(rule.removePrefix("*"))
                                }
                            })
                    if (matches) {
                        result[key]!!.add(path)
                    } else {
                        stillUnresolved.add(key)
                    }
                }

                if (stillUnresolved.isNotEmpty() && it != 5) {
                    // Symbolic links to directories are not followed, which keeps link cycles out
                    // of the walk.
                    val dirChildren = if (children.isInitialized()) children.value.filter { it.isDirNoFollow() } else listDirs(path)
                    dirChildren.forEach { dir ->
                        val name = dir.fileName.toString()
                        if (name !in ignoredDirs && !name.startsWith(".") && !rules.isIgnored(dir, isDirectory = true)) {
                            next.add(dir to stillUnresolved)
                        }
                    }
                }
            }
            current = next
        }

        return result.mapValues { it.value.sorted() }
    }

    fun hasMarker(path: Path, markers: List<String>): Boolean {
        // Exact names are checked first because they need no directory listing.
        if (markers.any { !it.startsWith("*") && Files.isRegularFile(path.resolve(it)) }) return true
        val suffixes = markers.filter { it.startsWith("*.") }.map { it.removePrefix("*") }
            .ifEmpty { return false }
        // An unreadable directory counts as having no marker.
        return runCatching {
            Files.list(path).use { stream ->
                stream.anyMatch { file ->
                    matchesNameSuffix(suffixes, file)
                }
            }
        }.getOrDefault(false)
    }

    private fun matchesNameSuffix(
        suffixes: List<String>,
        file: Path
    ) = suffixes.any { file.fileName.toString().nameEndsWith(it) } && Files.isRegularFile(file)

    private fun String.nameEndsWith(suffix: String): Boolean {
        // The name must be longer than the suffix, so a file named just ".csproj" does not match;
        // case is ignored, so "App.CSPROJ" matches "*.csproj".
        return length > suffix.length && endsWith(suffix, ignoreCase = true)
    }

    private fun Path.isDirNoFollow(): Boolean = Files.isDirectory(this, LinkOption.NOFOLLOW_LINKS)

    private fun listChildren(path: Path): List<Path> {
        // Listing errors yield an empty list, so unreadable directories are skipped rather than
        // failing the walk.
        return runCatching {
            Files.list(path).use { it.toList() }
        }.getOrElse { emptyList() }
    }

    private fun listDirs(path: Path): List<Path> {
        return runCatching {
            Files.list(path).use { stream ->
                stream.filter { it.isDirNoFollow() }
                    .toList()
            }
        }.getOrElse { emptyList() }
    }
}
