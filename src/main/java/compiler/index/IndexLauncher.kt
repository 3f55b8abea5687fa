package compiler.index

suspend fun launchIndex(job: IndexJob): Unit {
    try {
        job.execute()
    } catch (e: IndexJobError) {
        throw CompilerIndexException(e.errorCode(), e.message, "COMPILER_INDEX")
    }
}
