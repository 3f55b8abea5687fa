package app.scip

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/** How long the toolchain's probe command may take. */
data class ProcessLimits(val probeTimeout: Duration = 30.seconds)

/** The Swift toolchain on this machine, found with [locator]. */
class SwiftToolchain(
    private val limits: ProcessLimits,
    private val locator: ToolLocator = ToolLocator(),
) {
    fun swiftExecutable(): Path? = locator.find("swift")

    /** libIndexStore in the lib folder above the runtime resource path that swift reports, or null
     *  when swift, its answer or the library is missing. */
    fun libIndexStore(): Path? {
        val swift = swiftExecutable() ?: return null
        val result = runBlocking {
            SubprocessRunner().run(
                ProcessSpec(listOf(swift.toString(), "-print-target-info"), swift.parent),
                limits.probeTimeout,
            )
        }
        if (!result.ok) return null
        val resources = Regex("\"runtimeResourcePath\"\\s*:\\s*\"([^\"]+)\"").find(result.output)?.groupValues?.get(1)
            ?: return null
        val name = if (System.getProperty("os.name").startsWith("Mac")) "libIndexStore.dylib" else "libIndexStore.so"
        return Path.of(resources).parent?.resolve(name)?.takeIf { Files.isRegularFile(it) }
    }
}
