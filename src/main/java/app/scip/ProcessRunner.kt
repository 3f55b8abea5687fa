package app.scip

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** How the manager starts the indexers' commands. */
interface ProcessRunner {
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** Starts real processes. */
class SubprocessRunner : ProcessRunner {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = coroutineScope {
        val builder = ProcessBuilder(spec.command).directory(spec.dir.toFile())
        builder.environment().putAll(spec.env)
        // A command that can't start is a failed result like any other, so one project's missing
        // tool doesn't end the whole index.
        val process = try {
            builder.start()
        } catch (e: IOException) {
            return@coroutineScope ProcessResult(-1, "", e.message ?: "${spec.command.first()} could not start.")
        }
        process.outputStream.close()
        // Both pipes are drained while the process runs, so a full pipe never blocks it.
        val output = async(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }
        val errors = async(Dispatchers.IO) { process.errorStream.bufferedReader().readText() }
        try {
            val finished = runInterruptible(Dispatchers.IO) {
                process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            }
            if (!finished) {
                destroy(process)
                return@coroutineScope ProcessResult(
                    -1, output.await(), errors.await() + "\n${spec.command.first()} timed out after $timeout.",
                )
            }
            ProcessResult(process.exitValue(), output.await(), errors.await())
        } finally {
            // Reached with the process still alive only when the caller was cancelled.
            destroy(process)
        }
    }

    /** The children go too: a build tool's workers would otherwise hold the pipes open. */
    private fun destroy(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
