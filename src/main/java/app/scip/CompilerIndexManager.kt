/*
 * Runs compiler indexers over the open folder: it reports each indexer's status, runs its install
 * step, indexes each detected project into a scratch directory and saves the merged results, and
 * drops stored runs. index takes the mutex with tryLock, so a second concurrent call fails at once
 * with 409 instead of waiting. runningId names the indexer holding the lock, and statuses and
 * uninstall read it. Blocking plugin and filesystem work goes through runInterruptible on the IO
 * dispatcher, while processes go through the ProcessRunner. The top-level private functions are
 * thin wrappers over ToolPlugin and ProjectFinder called inside those blocks.
 */
package app.scip

import com.altatix.compilerlinks.CompilerIndexerStatus
import com.altatix.notification.Work
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import com.altatix.workspace.CompilerIndexRun
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.pathString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Runs compiler indexers on request and keeps their results in the workspace.
 *
 *  A folder is indexed by running one indexer over all of its matching
 *  projects and merging what it finds into one run. Only one index runs at a
 *  time. */
class CompilerIndexManager(
    private val workspace: Workspace,
    private val indexers: List<ToolPlugin>,
    private val scratchRoot: Path,
    private val progress: ProgressTracker = ProgressTracker.noop(),
    private val processRunner: ProcessRunner = SubprocessRunner(),
) {
    // One index at a time.
    private val indexLock = Mutex()

    /**
     * Set only after the lock is taken and cleared before it is released, so it is null when idle.
     * Readers do not take the lock, so what they see is a snapshot.
     */
    private val runningId = AtomicReference<String?>(null)

    /** What each indexer would run against, with runs from the index. Detection
     *  walks the folder once for all indexers. */
    suspend fun statuses(): List<CompilerIndexerStatus> {
        // With no open folder nothing is walked and the list is empty.
        val folder = workspace.currentFolder() ?: return emptyList()
        // If two runs share an indexer id, associateBy keeps the last one.
        val runs = workspace.listRuns().associateBy { it.indexer }
        // The walk blocks, and runInterruptible lets cancelling the caller interrupt it.
        return runInterruptible(Dispatchers.IO) { buildStatuses(folder, runs) }
    }

    /** Run an indexer's install command. */
    suspend fun install(indexerId: String) {
        // An unknown id throws 404 before any progress task is started.
        val indexer = findIndexer(indexerId)
        val folder = workspace.currentFolder()
        val task = progress.begin(
            Work(
                kind = "compiler-index",
                title = "Installing ${indexer.tool}",
                folder = folder?.toString(),
            )
        )
        // Any failure, including cancellation (also an Exception), marks the task failed with a
        // wrapped message and is then rethrown unchanged to the caller.
        try {
            indexer.install()
            task.finish()
        } catch (e: Exception) {
            task.fail(ErrorMessages.wrap(e, "${indexer.tool} could not be installed."))
            throw e
        }
    }

    /** One indexer over the whole current folder: for every project it detects,
     *  run the indexer's commands and merge the results into a single run. */
    suspend fun index(indexerId: String): CompilerIndexRun {
        val indexer = findIndexer(indexerId)
        val folder = workspace.currentFolder()
            ?: throw BridgeException(404, "No folder is open.", "COMPILER_INDEX")
        // Checked before the lock, so a missing tool never holds up another index.
        val installed = runInterruptible(Dispatchers.IO) { isInstalled(indexer) }
        if (!installed) {
            throw BridgeException(409, "Install ${indexer.tool} first.", "COMPILER_INDEX")
        }
        // Non-blocking: if another index holds the lock, this call fails with 409 rather than
        // queueing.
        if (!indexLock.tryLock()) {
            throw BridgeException(
                409, "A compiler index is already running. Wait for it to finish.",
                "COMPILER_INDEX",
            )
        }
        runningId.set(indexerId)
        val task = progress.begin(
            Work(
                kind = "compiler-index",
                title = "Compiler index (${indexer.language})",
                folder = folder.toString(),
            )
        )
        // One scratch directory holds every project's raw index.
        val tempDir = scratchRoot.resolve(UUID.randomUUID().toString())
        // From here the finally block releases the lock, clears runningId and deletes the scratch
        // directory whatever happens.
        try {
            // Find this indexer's projects under the folder.
            val dirs = runInterruptible(Dispatchers.IO) { findProjectDirs(folder, indexer) }
            // No projects gives a 404 naming the markers. For markers [a, b] it reads "This folder
            // has no a or b, ...".
            if (dirs.isEmpty()) {
                throw BridgeException(
                    404, "This folder has no ${indexer.markers.joinToString(" or ")}, " +
                        "so ${indexer.tool} has nothing to index.",
                    "COMPILER_INDEX",
                )
            }
            // The folder state is captured before any indexer runs, and that state is what
            // saveRuns records.
            val folderState = workspace.folderState()
            runInterruptible(Dispatchers.IO) { Files.createDirectories(tempDir) }

            // Maps each output file to its project directory. The insertion order follows
            // detection order.
            val indexes = LinkedHashMap<Path, Path>()
            val skipped = mutableListOf<String>()
            // Only a refused preparation is recorded here, not failed processes.
            var firstFailure: BridgeException? = null
            // The project's position names its output file. Projects 0 and 2 write 0.scip and
            // 2.scip, so names never clash within a run.
            for ((i, dir) in dirs.withIndex()) {
                // A BridgeException from the plugin means it refuses this project, which is
                // skipped. Any other exception escapes and aborts the whole index.
                val prepareCmd = try {
                    runInterruptible(Dispatchers.IO) {
                        buildPrepareCmd(indexer, dir, tempDir.resolve("$i.scip"))
                    }
                } catch (e: BridgeException) {
                    if (firstFailure == null) {
                        firstFailure = e
                    }
                    // Relative path with forward slashes. The folder itself relativizes to "",
                    // which is shown as ".".
                    val rel = folder.relativize(dir).pathString.replace('\\', '/').ifEmpty { "." }
                    skipped.add(rel)
                    System.err.println("Compiler index: preparing ${indexer.tool} on $dir refused: ${e.message}")
                    continue
                }
                // Indexers without a preparation step return no command.
                val prep = prepareCmd?.let {
                    // Preparation runs in the project directory with the indexer's environment and
                    // timeout.
                    processRunner.run(
                        ProcessSpec(it, dir, indexer.getEnvironment()),
                        indexer.timeout,
                    )
                }
                // A failed preparation skips the project without setting firstFailure.
                if (prep != null && !prep.ok) {
                    val rel = folder.relativize(dir).pathString.replace('\\', '/').ifEmpty { "." }
                    skipped.add(rel)
                    logFailure("Compiler index: preparing ", indexer.tool, dir, prep)
                    continue
                }
                // A null index command aborts the whole run with 409, even if earlier projects
                // already succeeded.
                val cmd = runInterruptible(Dispatchers.IO) {
                    buildIndexCmd(indexer, dir, tempDir.resolve("$i.scip"))
                } ?: throw BridgeException(409, "Install ${indexer.tool} first.", "COMPILER_INDEX")
                // The plugin chooses the working directory, which need not be the project
                // directory.
                val workDir = runInterruptible(Dispatchers.IO) {
                    buildWorkingDir(indexer, dir, tempDir.resolve("$i.scip"))
                }
                val result = processRunner.run(
                    ProcessSpec(cmd, workDir, indexer.getEnvironment()),
                    indexer.timeout,
                )
                // A successful exit with empty output counts as a failure.
                var indexed = result.ok
                // The post-index step runs only after a successful exit.
                if (indexed) {
                    try {
                        runInterruptible(Dispatchers.IO) {
                            writeCompilerToCodeIndex(indexer, dir, tempDir.resolve("$i.scip"))
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        System.err.println("Compiler index: reading ${indexer.tool}'s output for $dir failed: $e")
                        indexed = false
                    }
                }
                if (indexed) {
                    // The output must be a regular file larger than zero bytes.
                    indexed = runInterruptible(Dispatchers.IO) { isNonEmptyFile(tempDir.resolve("$i.scip")) }
                }
                if (indexed) {
                    indexes[tempDir.resolve("$i.scip")] = dir
                } else {
                    val rel = folder.relativize(dir).pathString.replace('\\', '/').ifEmpty { "." }
                    skipped.add(rel)
                    // The log shows the index process result, which may have exited successfully
                    // if the failure came from the post-index step or from empty output.
                    logFailure("Compiler index: ", indexer.tool, dir, result)
                }
            }
            // When nothing succeeded, the first preparation refusal is reported in preference to
            // the generic 502 listing skipped projects.
            if (indexes.isEmpty()) {
                firstFailure?.let { throw it }
                throw BridgeException(
                    502, "${indexer.tool} could not index ${skipped.joinToString(", ")}. " +
                        "A project that does not type-check or build cannot be indexed.",
                    "COMPILER_INDEX",
                )
            }
            // Every successful output file is merged into one stored run for this indexer.
            val run = workspace.saveRuns(indexer.id, indexes, folderState)
            // With skipped ["a", "b/c"] the note is " a, b/c could not be indexed.". With none
            // skipped it is empty.
            val note = if (skipped.isEmpty()) "" else " ${skipped.joinToString(", ")} could not be indexed."
            task.finish(
                "${run.linked} calls linked by the compiler, ${run.external} into libraries.$note"
            )
            return run
        } catch (e: Exception) {
            task.fail(ErrorMessages.wrap(e, "${indexer.tool} did not finish."))
            throw e
        } finally {
            // Order matters: runningId is cleared and the lock released first, then the scratch
            // delete runs under NonCancellable so cleanup still happens after cancellation.
            runningId.set(null)
            indexLock.unlock()
            withContext(NonCancellable) {
                runInterruptible(Dispatchers.IO) { tempDir.deleteRecursively() }
            }
        }
    }

    /** Drop an indexer's run. The indexer stays installed. */
    suspend fun uninstall(indexerId: String) {
        val indexer = findIndexer(indexerId)
        // Only an index by this same indexer blocks the removal. A different indexer running does
        // not.
        if (runningId.get() == indexer.id) {
            throw BridgeException(
                409, "A compiler index is already running. Wait for it to finish.",
                "COMPILER_INDEX",
            )
        }
        // Only the stored run is removed. No plugin uninstall is called.
        workspace.removeIndex(indexer.id)
    }

    /**
     * The first indexer with a matching id wins.
     */
    private fun findIndexer(indexerId: String): ToolPlugin =
        indexers.firstOrNull { it.id == indexerId }
            ?: throw BridgeException(404, "There is no compiler index named $indexerId.", "COMPILER_INDEX")

    private fun Path.deleteRecursively() {
        // A missing directory, for example when creation never happened, is a no-op.
        if (!Files.exists(this)) return
        // Reverse order puts children before their parents, so each directory is empty by the time
        // it is deleted. The use block closes the walk stream.
        Files.walk(this).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }

    private fun logFailure(prefix: String, tool: String, dir: Path, result: ProcessResult) {
        // Prefers stderr, falls back to stdout when stderr is blank, and keeps only the last 20
        // lines.
        val detail = result.errors.ifBlank { result.output }
        System.err.println(
            "$prefix$tool on $dir ended with ${result.exitCode}: " +
                detail.lines().takeLast(20).joinToString("\n")
        )
    }

    /** Status of every indexer: the projects found for it in [folder] over one
     *  walk, and its stored run. */
    private fun buildStatuses(
        folder: Path,
        runs: Map<String, CompilerIndexRun>,
    ): List<CompilerIndexerStatus> {
        // One walk of the folder, grouped by indexer id from each indexer's markers.
        val byIndexer = ProjectFinder.groupMarkerDirs(
            folder,
            indexers.associate { it.id to it.markers },
        )
        // An indexer with no group gets no projects. Availability is checked afresh for each
        // indexer on every call.
        return indexers.map { indexer ->
            val dirs = byIndexer[indexer.id] ?: emptyList()
            CompilerIndexerStatus(
                id = indexer.id,
                language = indexer.language,
                tool = indexer.tool,
                installed = indexer.isAvailable(),
                projects = dirs.map { folder.relativize(it).pathString.replace('\\', '/').ifEmpty { "." } },
                run = runs[indexer.id],
                running = runningId.get() == indexer.id,
            )
        }
    }
}

/**
 * Blocking plugin check, called inside runInterruptible.
 */
private fun isInstalled(indexer: ToolPlugin): Boolean = indexer.isAvailable()

/**
 * A null result means the indexer has no preparation step.
 */
private fun buildPrepareCmd(indexer: ToolPlugin, dir: Path, tempOutput: Path): List<String>? =
    indexer.prepareCommand(dir, tempOutput)

/**
 * A null result makes index abort with 409.
 */
private fun buildIndexCmd(indexer: ToolPlugin, dir: Path, tempOutput: Path): List<String>? =
    indexer.indexCommand(dir, tempOutput)

private fun buildWorkingDir(indexer: ToolPlugin, dir: Path, tempOutput: Path): Path =
    indexer.workingDir(dir, tempOutput)

/**
 * Runs the plugin's post-index step on the written output file. Its exceptions reach index, which
 * counts the project as failed.
 */
private fun writeCompilerToCodeIndex(indexer: ToolPlugin, dir: Path, indexFile: Path) {
    indexer.afterIndex(dir, indexFile)
}

/**
 * A missing file short-circuits to false without calling size.
 */
private fun isNonEmptyFile(path: Path): Boolean =
    Files.isRegularFile(path) && Files.size(path) > 0

/**
 * Unlike statuses, this walks the folder for one indexer's markers only.
 */
private fun findProjectDirs(folder: Path, indexer: ToolPlugin): List<Path> =
    ProjectFinder.findMarkerDirs(folder, indexer.markers)
