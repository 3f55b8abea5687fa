package app.scip

import java.nio.file.Path
import kotlin.time.Duration

interface ToolPlugin {
    val id: String
    val language: String
    val tool: String
    val markers: List<String>
    val timeout: Duration

    fun isAvailable(): Boolean

    suspend fun execute()

    fun setUp(projectRoot: Path, workingRoot: Path) { }

    /**
     * Defaults to projectRoot, ignoring workingRoot.
     */
    fun mapPath(projectRoot: Path, workingRoot: Path): Path = projectRoot

    fun getEnvironment(): Map<String, String> = emptyMap()

    /**
     * Null by default, which is distinct from an empty list.
     */
    fun collectOutputs(projectRoot: Path, workingRoot: Path): List<String>? = null

    fun findIssues(projectRoot: Path, workingRoot: Path): List<String>?
}
