package app.scip

import com.altatix.workspace.CompilerIndexRun
import com.altatix.workspace.FolderState
import com.sourcegraph.Scip
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.pathString

/** The open [folder] (or none) and the runs of its indexers, kept in [dataDir]: for each indexer a
 *  merged SCIP index and a small properties file. */
class Workspace(private val folder: Path?, private val dataDir: Path) {

    fun currentFolder(): Path? = folder

    fun folderState(): FolderState = FolderState(folder?.toString(), System.currentTimeMillis())

    /** Merges [indexes] (each SCIP file with the project directory it came from) into one index whose
     *  paths are relative to the folder, and stores it with its counts under [indexerId]. */
    fun saveRuns(indexerId: String, indexes: Map<Path, Path>, state: FolderState): CompilerIndexRun {
        val base = folder ?: throw BridgeException(404, "No folder is open.", "COMPILER_INDEX")
        val merged = Scip.Index.newBuilder()
        for ((file, projectDir) in indexes) {
            val index = Files.newInputStream(file).use { Scip.Index.parseFrom(it) }
            if (!merged.hasMetadata()) {
                merged.metadata = index.metadata.toBuilder().setProjectRoot(base.toUri().toString()).build()
            }
            for (document in index.documentsList) {
                val path = base.relativize(projectDir.resolve(document.relativePath).normalize())
                merged.addDocuments(document.toBuilder().setRelativePath(path.pathString.replace('\\', '/')))
            }
        }
        val (linked, external) = countCalls(merged.documentsList)
        val run = CompilerIndexRun(indexerId, linked, external, state)
        Files.createDirectories(dataDir)
        Files.newOutputStream(dataDir.resolve("$indexerId.scip")).use { merged.build().writeTo(it) }
        val properties = Properties().apply {
            setProperty("indexer", indexerId)
            setProperty("linked", linked.toString())
            setProperty("external", external.toString())
            state.folder?.let { setProperty("folder", it) }
            setProperty("startedAt", state.startedAt.toString())
        }
        Files.newOutputStream(dataDir.resolve("$indexerId.run")).use { properties.store(it, null) }
        return run
    }

    fun listRuns(): List<CompilerIndexRun> {
        if (!Files.isDirectory(dataDir)) return emptyList()
        return Files.list(dataDir).use { files -> files.filter { it.fileName.toString().endsWith(".run") }.sorted().toList() }
            .map { file ->
                val properties = Properties().apply { Files.newInputStream(file).use { load(it) } }
                CompilerIndexRun(
                    indexer = properties.getProperty("indexer"),
                    linked = properties.getProperty("linked").toInt(),
                    external = properties.getProperty("external").toInt(),
                    state = FolderState(properties.getProperty("folder"), properties.getProperty("startedAt").toLong()),
                )
            }
    }

    fun removeIndex(indexerId: String) {
        Files.deleteIfExists(dataDir.resolve("$indexerId.run"))
        Files.deleteIfExists(dataDir.resolve("$indexerId.scip"))
    }

    /** A call is a reference, not a definition, to a method or function; local symbols don't count.
     *  It is linked when a document of the run defines its symbol, else it leads into a library. */
    private fun countCalls(documents: List<Scip.Document>): Pair<Int, Int> {
        val occurrences = documents.flatMap { it.occurrencesList }
        val defined = occurrences.filter { it.symbolRoles and DEFINITION != 0 }.map { it.symbol }.toSet()
        val calls = occurrences.filter {
            it.symbolRoles and DEFINITION == 0 && !it.symbol.startsWith("local ") && it.symbol.endsWith(").")
        }
        val linked = calls.count { it.symbol in defined }
        return linked to calls.size - linked
    }

    private companion object {
        const val DEFINITION = 1
    }
}
