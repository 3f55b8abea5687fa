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
    suspend fun prepare()
    fun scanProjects(root: Path, output: Path): List<String>? = null
    fun collectSymbols(root: Path, output: Path): List<String>
    fun afterIndex(root: Path, output: Path) {}
    fun resolveOutput(root: Path, output: Path): Path = root
    fun getEnvironment(): Map<String, String> = emptyMap()
}
