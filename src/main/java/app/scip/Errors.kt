package app.scip

/** What the manager's callers get: an HTTP-like [status], a message to show, and an error [code]. */
open class BridgeException(
    val status: Int,
    override val message: String,
    val code: String,
) : Exception(message)

/** Thrown by the indexers. It is a [BridgeException] so that its status reaches the caller. */
class IndexerException(status: Int, message: String, code: String) : BridgeException(status, message, code)

/** What an install throws when its tool is missing (409) or fails (502). */
class WorkerError(val code: Int, override val message: String) : Exception(message)

/** Something an indexer installs before it can run. */
interface Installable {
    suspend fun install()
}

object ErrorMessages {
    /** The text a failed task shows. A [BridgeException] was written for the user already; anything
     *  else gets [fallback] in front of its own message. */
    fun wrap(e: Throwable, fallback: String): String =
        if (e is BridgeException) e.message else "$fallback ${e.message ?: e.javaClass.simpleName}"
}
