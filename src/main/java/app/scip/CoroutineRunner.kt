package app.scip

object CoroutineRunner {
    // Runs the installation and reports a worker failure as a compiler-index error.
    suspend fun runSafely(installable: Installable) {
        try {
            installable.install()
        } catch (e: WorkerError) {
            // Keeps the worker's code and message under COMPILER_INDEX; other exceptions pass through
            // unchanged.
            throw IndexerException(e.code, e.message, "COMPILER_INDEX")
        }
    }
}
