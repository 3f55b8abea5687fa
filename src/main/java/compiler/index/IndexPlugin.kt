package compiler.index

import java.nio.file.Path
import kotlin.time.Duration

interface IndexPlugin {
    val id: String
    val language: String
    val tool: String
    val markers: List<String>
    val timeout: Duration
    fun isInstalled(): Boolean
    suspend fun install()
    fun prepareCommand(root: Path, output: Path): List<String>? = null
    fun indexCommand(root: Path, output: Path): List<String>
    fun afterIndex(root: Path, output: Path) {}
    fun workingDir(root: Path, output: Path): Path = root
    fun getEnvironment(): Map<String, String> = emptyMap()
}
