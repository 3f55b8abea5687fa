/*
 * Indexes Swift packages in two steps. indexCommand runs swift build, which writes a compiler
 * index store next to the output file. afterIndex then loads libIndexStore and converts that store
 * into the SCIP output, so it must run after the build has finished. install installs nothing; it
 * only checks for a toolchain. The timeout is double that of the other indexers shown here.
 */
package app.scip

import com.altatix.indexstore.IndexStoreLibrary
import com.altatix.indexstore.IndexStoreScip
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/**
 * By default it uses a toolchain built with fresh ProcessLimits.
 */
internal class SwiftScipIndexer(private val toolchain: SwiftToolchain = SwiftToolchain(ProcessLimits())) : ToolPlugin {

    override val id = "swift-index-store"

    override val language = "Swift"

    override val tool = "Swift compiler index store"

    override val markers = listOf("Package.swift")

    override val timeout = 40.minutes

    override fun isAvailable() = toolchain.libIndexStore() != null

    override suspend fun install() {
        // Availability depends only on libIndexStore; without it install throws, with code 409.
        if (!isAvailable()) {
            throw IndexerException(
                409,
                "There is no Swift toolchain on this machine. Install Xcode or its " +
                    "Command Line Tools (xcode-select --install), or a toolchain from swift.org.",
                "COMPILER_INDEX"
            )
        }
    }

    override fun indexCommand(root: Path, output: Path): List<String>? {
        // Returns null when the toolchain has no swift executable.
        val swift = toolchain.swiftExecutable() ?: return null
        // The build writes its index to "<output>.store", the same directory afterIndex reads, so both
        // must use the same suffix.
        return listOf(
            swift.toString(),
            "build",
            "--build-tests",
            "--scratch-path",
            siblingPath(output, "build").toString(),
            "--disable-index-store",
            "-Xswiftc",
            "-index-store-path",
            "-Xswiftc",
            siblingPath(output, "store").toString()
        )
    }

    override fun afterIndex(root: Path, output: Path) {
        // Throws IllegalStateException if libIndexStore is missing when conversion starts.
        val library = toolchain.libIndexStore() ?: error("The Swift toolchain has no libIndexStore.")
        IndexStoreScip.convert(
            IndexStoreLibrary.load(library),
            siblingPath(output, "store"),
            root,
            output
        )
    }

    // Path next to [path], named after it with ".<suffix>" appended.
    private fun siblingPath(path: Path, suffix: String): Path {
        // For example, "index.scip" with suffix "store" gives "index.scip.store" in the same
        // directory.
        return path.resolveSibling("${path.fileName}.$suffix")
    }
}
