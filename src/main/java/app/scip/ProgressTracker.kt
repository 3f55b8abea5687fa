package app.scip

import com.altatix.notification.Work

/** Shows long tasks to the user while they run. */
fun interface ProgressTracker {
    fun begin(work: Work): Task

    interface Task {
        fun finish(summary: String? = null)
        fun fail(message: String)
    }

    companion object {
        /** Shows nothing. */
        fun noop(): ProgressTracker = ProgressTracker {
            object : Task {
                override fun finish(summary: String?) {}
                override fun fail(message: String) {}
            }
        }
    }
}
