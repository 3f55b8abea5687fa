/*
 * Command-line entry point that reads a folder and a subcommand, builds every indexer with its
 * install under the user's home, and hands them to a CompilerIndexManager. Each subcommand runs
 * inside runBlocking. statuses prints one line per indexer, index prints the run it made, and
 * install and uninstall show only their progress. A BridgeException from any subcommand, including
 * an unknown command name, is printed as status and message and exits with code 1. A wrong
 * argument count exits with 2.
 */
package app.scip

import com.altatix.languagehost.install.NpmLockedInstall
import com.altatix.languagehost.scip.ScipDotnetInstall
import com.altatix.languagehost.scip.ScipJavaInstall
import com.altatix.languagehost.scip.ScipRubyInstall
import com.altatix.notification.Work
import com.altatix.workspace.CompilerIndexRun
import java.nio.file.Path
import java.time.Instant
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The example start: `<folder> statuses`, `<folder> install <id>`, `<folder> index <id>` or
 * `<folder> uninstall <id>`. Tools are installed, and each folder's runs kept, under
 * ~/.scip-compiler-index.
 */
fun main(args: Array<String>) {
    val command = args.getOrNull(1)
    // statuses takes exactly two arguments and every other command takes three. For example, "proj
    // index <id>" has size 3 and "proj statuses" has size 2.
    if (args.size != (if (command == "statuses") 2 else 3)) {
        System.err.println("Usage: <folder> statuses | <folder> install|index|uninstall <indexer id>")
        exitProcess(2)
    }
    // The path is made absolute and normalized so that the same folder, reached through different
    // relative paths, hashes to the same runs directory below.
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val data = Path.of(System.getProperty("user.home"), ".scip-compiler-index")
    val tools = data.resolve("tools")
    // Runs belong to the folder they were made in, so each folder keeps its own.
    val runs = data.resolve("runs").resolve("${folder.fileName ?: "root"}-${Integer.toHexString(folder.hashCode())}")
    // Two installs take their download base from an environment variable when it is set, and
    // otherwise fall back to that tool's default.
    val indexers = listOf(
        ClangIndexer(ClangRunner(tools, System.getenv("SCIP_CLANG_BASE_URL") ?: ClangRunner.DEFAULT_BASE_URL)),
        DotnetIndexer(ScipDotnetInstall(tools)),
        GoIndexer(GoRunner(tools)),
        JavaIndexer(ScipJavaInstall(tools)),
        PythonScipIndexer(NpmLockedInstall("scip-python", tools)),
        RubyScipIndexer(ScipRubyInstall(tools, System.getenv("SCIP_RUBY_BASE_URL") ?: ScipRubyInstall.DEFAULT_BASE_URL)),
        RustIndexer(),
        SwiftScipIndexer(),
        TypeScriptScipIndexer(NpmLockedInstall("scip-typescript", tools)),
    )
    val manager = CompilerIndexManager(Workspace(folder, runs), indexers, data.resolve("scratch"), PrintedProgress)
    try {
        runBlocking {
            when (command) {
                "statuses" -> manager.statuses().forEach { status ->
                    val projects = status.projects.ifEmpty { listOf("none") }.joinToString(", ")
                    println(
                        "${status.id} | ${status.language} | ${status.tool} | " +
                            "${if (status.installed) "installed" else "not installed"} | projects: $projects | " +
                            "run: ${status.run?.let(::describe) ?: "none"}"
                    )
                }
                "install" -> manager.install(args[2])
                "index" -> println(describe(manager.index(args[2])))
                "uninstall" -> manager.uninstall(args[2])
                else -> throw BridgeException(400, "There is no command named $command.", "USAGE")
            }
        }
    } catch (e: BridgeException) {
        System.err.println("${e.status}: ${e.message}")
        exitProcess(1)
    }
}

/**
 * The time shown is when the run started, stored in the folder state as epoch milliseconds.
 */
private fun describe(run: CompilerIndexRun): String =
    "${run.indexer}: ${run.linked} calls linked, ${run.external} external, indexed ${Instant.ofEpochMilli(run.state.startedAt)}"

/** Prints each task's start and its summary or failure. */
private object PrintedProgress : ProgressTracker {
    /**
     * The title is printed as soon as the task begins. The returned task prints the outcome under
     * the same title, and trimEnd drops the trailing space when there is no summary.
     */
    override fun begin(work: Work): ProgressTracker.Task {
        println("${work.title}...")
        return object : ProgressTracker.Task {
            override fun finish(summary: String?) = println("${work.title}: done. ${summary ?: ""}".trimEnd())
            override fun fail(message: String) = println("${work.title}: failed. $message")
        }
    }
}
