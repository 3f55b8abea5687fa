/*
 * Checks the manager's rules with a fake ToolPlugin and a fake ProcessRunner in place of real
 * tools. The indexer puts the project's directory name first in each command, and the runner
 * branches on that name, so naming a project decides whether it fails, exits 0 without output, or
 * is refused before running. A successful run writes a SCIP index holding one definition and one
 * reference of the same symbol, so each good project adds exactly one linked call. The
 * ProgressTracker appends each task's final summary to summaries, which tests read to check
 * messages, and gate lets a test hold the runner mid-run to observe the lock.
 */
package app.scip

import com.altatix.notification.Work
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import com.sourcegraph.Scip
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The manager's rules, with an indexer and processes written here: a project named bad* fails,
 *  one named empty* exits 0 without output, one named refused* has its preparation refused. */
class ManagerRulesTest {
    @TempDir
    lateinit var folder: Path

    @TempDir
    lateinit var data: Path

    /**
     * Kept in order, so last() is the outcome of the most recent task.
     */
    private val summaries = mutableListOf<String>()
    /**
     * While null, processes run straight through; once set, every run suspends at await until the
     * test completes it, keeping the index job running.
     */
    private var gate: CompletableDeferred<Unit>? = null

    private val indexer = object : ToolPlugin {
        override val id = "fake"
        override val language = "Fake"
        override val tool = "fake-tool"
        override val markers = listOf("marker")
        override val timeout: Duration = 1.minutes
        // Tests flip this to model a missing tool; isAvailable reads it on each call.
        var installed = true

        override fun isAvailable() = installed

        // Installing always throws WorkerError 502 inside runSafely, so tests can check the code
        // that reaches the caller and the failure summary.
        override suspend fun install() = CoroutineRunner.runSafely(object : Installable {
            override suspend fun install() = throw WorkerError(502, "The download failed.")
        })

        // Returning null means no preparation step; only a project whose name starts with refused
        // throws, with status 409.
        override fun prepareCommand(projectRoot: Path, output: Path): List<String>? =
            if (projectRoot.name.startsWith("refused")) throw IndexerException(409, "Refused.", "COMPILER_INDEX") else null

        // The command is exactly the project name and then the output path, which the runner
        // destructures in that order.
        override fun indexCommand(projectRoot: Path, output: Path) = listOf(projectRoot.name, output.toString())
    }

    private val processes = object : ProcessRunner {
        override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult {
            gate?.await()
            val (project, output) = spec.command
            if (project.startsWith("bad")) return ProcessResult(1, "", "It failed.")
            if (!project.startsWith("empty")) {
                // Role 1 is the SCIP definition role; the second occurrence carries no role, so it
                // is a reference to the same symbol and counts as one linked call.
                val definition = Scip.Occurrence.newBuilder().setSymbol("t . . . f().").setSymbolRoles(1)
                val call = Scip.Occurrence.newBuilder().setSymbol("t . . . f().")
                val document = Scip.Document.newBuilder().setRelativePath("a.x").addOccurrences(definition).addOccurrences(call)
                // The index is written at the output path taken from the command; an empty*
                // project skips this, so it exits 0 yet leaves no index.
                Files.write(Path.of(output), Scip.Index.newBuilder().addDocuments(document).build().toByteArray())
            }
            return ProcessResult(0, "", "")
        }
    }

    private val progress = ProgressTracker { work: Work ->
        object : ProgressTracker.Task {
            // A null summary is recorded as done.
            override fun finish(summary: String?) { summaries.add("${work.title}: ${summary ?: "done"}") }
            override fun fail(message: String) { summaries.add("${work.title} failed: $message") }
        }
    }

    /**
     * Passing null for open models a workspace with no folder open.
     */
    private fun manager(open: Path? = folder) =
        CompilerIndexManager(Workspace(open, data.resolve("runs")), listOf(indexer), data.resolve("scratch"), progress, processes)

    /**
     * Each project directory gets a file named marker, matching the fake indexer's markers.
     */
    private fun projects(vararg names: String) = names.forEach {
        Files.createDirectories(folder.resolve(it))
        Files.writeString(folder.resolve(it).resolve("marker"), "")
    }

    /**
     * The block must throw BridgeException; its status and message are returned as a pair.
     */
    private fun statusOf(block: suspend () -> Unit): Pair<Int, String> =
        assertThrows<BridgeException> { runBlocking { block() } }.let { it.status to it.message }

    @Test
    fun `index refuses a closed folder, an unknown indexer, a missing tool and a folder without projects`() {
        // Each refusal is checked in turn: closed folder 404, unknown id 404, missing tool 409
        // with its message, then no projects 404 whose message names the marker.
        assertEquals(404, statusOf { manager(open = null).index("fake") }.first)
        assertEquals(404, statusOf { manager().index("other") }.first)
        indexer.installed = false
        assertEquals(409 to "Install fake-tool first.", statusOf { manager().index("fake") })
        // Reset so the last check reaches the project search instead of stopping at the tool
        // check.
        indexer.installed = true
        val (status, message) = statusOf { manager().index("fake") }
        assertEquals(404, status)
        assertTrue("no marker" in message, message)
    }

    @Test
    fun `a second index or an uninstall is refused while one runs, and the lock is free again after a failure`() = runBlocking {
        projects("bad")
        val manager = manager()
        gate = CompletableDeferred()
        val first = async { runCatching { manager.index("fake") } }
        // Yields until statuses report running, by which time the first index is parked at the
        // gate inside the runner.
        while (manager.statuses().none { it.running }) yield()
        assertEquals(409, statusOf { manager.index("fake") }.first)
        assertEquals(409, statusOf { manager.uninstall("fake") }.first)
        gate!!.complete(Unit)
        // The only project is bad, so the first index fails with 502; the lock must be released
        // for the next index to run.
        assertEquals(502, (first.await().exceptionOrNull() as BridgeException).status)
        // Adding good lets the next index store one linked call while bad is skipped.
        projects("good")
        assertEquals(1, manager.index("fake").linked)
    }

    @Test
    fun `failing projects are skipped and named, and the scratch directory goes`() = runBlocking {
        // bad fails and empty leaves no index, so both are named in the summary in that order,
        // while good's single linked call is kept.
        projects("bad", "empty", "good")
        val run = manager().index("fake")
        assertEquals(1, run.linked)
        assertTrue(summaries.last().endsWith("bad, empty could not be indexed."), summaries.last())
        // The scratch directory must be left empty after the run.
        assertEquals(emptyList<Path>(), Files.list(data.resolve("scratch")).use { it.toList() })
    }

    @Test
    fun `when every project fails the first refusal's status is kept, else it is 502 naming them`() {
        projects("bad", "empty")
        // Neither project is refused, so the failure is 502 naming both.
        assertEquals(502 to "fake-tool could not index bad, empty. A project that does not type-check or build cannot be indexed.", statusOf { manager().index("fake") })
        projects("refused")
        // With refused present, its 409 and message are reported in place of the 502.
        assertEquals(409 to "Refused.", statusOf { manager().index("fake") })
    }

    @Test
    fun `install failures reach the caller with their code, and uninstall drops the run`() = runBlocking {
        // The WorkerError's 502 reaches the caller and the progress summary carries its message.
        assertEquals(502, statusOf { manager().install("fake") }.first)
        assertEquals("Installing fake-tool failed: The download failed.", summaries.last())
        projects("good")
        // Each manager() is new, but they share data/runs on disk, so uninstall removes the run
        // stored by an earlier manager; a fresh Workspace confirms it.
        manager().index("fake")
        manager().uninstall("fake")
        assertEquals(emptyList<Any>(), Workspace(folder, data.resolve("runs")).listRuns())
    }
}
