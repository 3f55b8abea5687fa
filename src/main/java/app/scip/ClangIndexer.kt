package app.scip

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Indexes C and C++ through clang-based `scip-clang`.
 *
 * The binary needs a compile_commands.json naming every translation unit. This indexer uses one
 * found at the project root, or one level down in a non-hidden directory, and generates one through
 * CMake's export flag only when neither exists and the project is CMake. A project whose build is
 * anything but CMake has to supply a compile_commands.json of its build.
 */
class ClangIndexer(
    private val runner: ClangRunner,
    private val locator: ToolLocator = ToolLocator()
) : ToolPlugin {
    override val id: String = "scip-clang"
    override val language: String = "C and C++"
    override val tool: String
        get() = "scip-clang ${runner.version()}"

    override val markers: List<String> = listOf("compile_commands.json", "CMakeLists.txt")

    override val timeout: Duration = 40.toDuration(DurationUnit.MINUTES)

    override fun isAvailable(): Boolean = runner.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(runner)
    }

    override fun prepareCommand(sourceRoot: Path, output: Path): List<String>? {
        // A project that already has a compilation database needs no generation step, so null
        // means nothing runs before indexing.
        if (findCompileCommands(sourceRoot) != null) return null

        // Generation is only possible through CMake, so any other build without a database stops
        // here with a 409 rather than indexing nothing.
        if (!Files.isRegularFile(sourceRoot.resolve("CMakeLists.txt"))) {
            throw IndexerException(
                409,
                "${sourceRoot.name} has no compile_commands.json, and its build is not CMake. " +
                    "Write one with its build (bear -- make) and run again.",
                "COMPILER_INDEX"
            )
        }

        val cmake = locator.find("cmake") ?: throw IndexerException(
            409,
            "CMake is needed to list ${sourceRoot.name}'s files for the " +
                "compiler index. Install it (brew install cmake) and run again.",
            "COMPILER_INDEX"
        )
        // The export flag makes CMake write compile_commands.json into the build directory, which
        // is where indexCommand looks when the project has none of its own.
        return listOf(
            cmake.toString(),
            "-S", sourceRoot.toString(),
            "-B", buildDirectory(output).toString(),
            "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON"
        )
    }

    override fun indexCommand(sourceRoot: Path, output: Path): List<String>? {
        // When no project database exists, this relies on the CMake step having written one under
        // the build directory.
        val compileCommands = findCompileCommands(sourceRoot) ?: buildDirectory(output)
            .resolve("compile_commands.json")
        return runner.clangCommand(compileCommands, output)
    }

    /**
     * The project's own compilation database when one exists: the one at the root, else the first
     * one found, in sorted order, directly inside a non-hidden subdirectory. Null when there is
     * none or the directory cannot be listed.
     */
    private fun findCompileCommands(sourceRoot: Path): Path? =
        sourceRoot.resolve("compile_commands.json").takeIf { Files.isRegularFile(it) }
            ?: runCatching {
                // Sorting makes the choice stable when several subdirectories each hold a
                // database. A listing failure becomes null instead of throwing.
                Files.list(sourceRoot).use { entries ->
                    entries.filter { Files.isDirectory(it) && !it.name.startsWith(".") }
                        .sorted()
                        .map { it.resolve("compile_commands.json") }
                        .filter { Files.isRegularFile(it) }
                        .findFirst()
                        .orElse(null)
                }
            }.getOrNull()

    /**
     * Called with output, so /tmp/out maps to /tmp/out.cmake and CMake's files stay out of the
     * index output.
     */
    private fun buildDirectory(output: Path): Path = output
        // Next to the given path, not inside it.
        .resolveSibling("${output.fileName}.cmake")
}
