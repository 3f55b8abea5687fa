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

    suspend fun install()

    fun afterIndex(projectRoot: Path, output: Path) { }

    /**
     * Defaults to projectRoot, ignoring output.
     */
    fun workingDir(projectRoot: Path, output: Path): Path = projectRoot

    fun getEnvironment(): Map<String, String> = emptyMap()

    /**
     * Null by default, which is distinct from an empty list.
     */
    fun prepareCommand(projectRoot: Path, output: Path): List<String>? = null

    fun indexCommand(projectRoot: Path, output: Path): List<String>?
}
