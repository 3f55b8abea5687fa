/*
 * Drives each indexer end to end through CompilerIndexManager against small projects written into
 * a temporary folder, then checks how many calls the stored run counts as linked to the project's
 * own definitions and how many as external. Each test writes marker and source files with write,
 * then installAndIndex builds a manager holding only that one indexer, installs its tool and
 * indexes, in that order, because index refuses a tool that is not installed. Runs and scratch
 * output live under the per-test data directory. Some tools are installed into the shared
 * target/test-tools and others into data.
 */
package app.scip

import com.altatix.languagehost.install.NpmLockedInstall
import com.altatix.languagehost.scip.ScipDotnetInstall
import com.altatix.languagehost.scip.ScipJavaInstall
import com.altatix.languagehost.scip.ScipRubyInstall
import com.altatix.workspace.CompilerIndexRun
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each job through the manager, with the real indexers and installers (stubs/bin is first on PATH). */
class JobsTest {
    /**
     * The open folder that the indexers search for projects; JUnit gives each test a fresh one.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Holds the stored runs, the scratch space and, for some tests, a per-test tools directory,
     * apart from the folder being indexed.
     */
    @TempDir
    lateinit var data: Path

    /** Kept between runs, so that a second run installs over an earlier install. */
    private val tools = Path.of("target/test-tools").toAbsolutePath()
    /**
     * A file URI to a local release directory, passed as the base URL to ScipRubyInstall and
     * ClangRunner in place of their default, so those installs read from disk.
     */
    private val releases = Path.of("stubs/releases").toUri().toString()

    /**
     * Runs are stored in data/runs and temporary output goes to data/scratch; only the indexers
     * passed here are registered, so any other id is unknown to this manager.
     */
    private fun manager(vararg indexers: ToolPlugin) =
        CompilerIndexManager(Workspace(folder, data.resolve("runs")), indexers.toList(), data.resolve("scratch"))

    /**
     * Missing parent directories are created first, so a nested path such as
     * jv/src/main/java/t/App.java needs one call; an existing file is overwritten.
     */
    private fun write(path: String, text: String) {
        val file = folder.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /**
     * Both manager calls are suspend functions, hence runBlocking; install must come first or
     * index fails with 409.
     */
    private fun installAndIndex(indexer: ToolPlugin): CompilerIndexRun = runBlocking {
        val manager = manager(indexer)
        manager.install(indexer.id)
        manager.index(indexer.id)
    }

    /**
     * Comparing the two counts as one pair makes a failure show both numbers together.
     */
    private fun assertCounts(linked: Int, external: Int, run: CompilerIndexRun) {
        assertEquals(linked to external, run.linked to run.external)
    }

    /**
     * main calls the crate's own add once and std::cmp::max and println! from the standard
     * library, which the Rust test expects to count as 1 linked and 2 external.
     */
    private fun writeRustCrate() {
        write("rs/Cargo.toml", "[package]\nname = \"rs\"\nversion = \"0.1.0\"\n")
        write("rs/src/main.rs", "fn add(a: i32, b: i32) -> i32 { a + b }\n\nfn main() {\n    println!(\"{}\", std::cmp::max(add(1, 2), 0));\n}\n")
    }

    @Test
    fun `statuses lists each indexer's projects, whether it is installed, and its run`() = runBlocking {
        // Only rust-analyzer is indexed, with no install call, yet it is expected to report
        // installed; scip-go reports not installed because data/tools starts empty.
        write("web/tsconfig.json", "{}")
        write("svc/go.mod", "module svc\n")
        writeRustCrate()
        val manager = manager(
            TypeScriptScipIndexer(NpmLockedInstall("scip-typescript", data.resolve("tools"))),
            GoIndexer(GoRunner(data.resolve("tools"))),
            RustIndexer(),
        )
        manager.index("rust-analyzer")
        val statuses = manager.statuses().associateBy { it.id }
        // Projects are listed relative to the open folder: web holds tsconfig.json and svc holds
        // go.mod.
        assertEquals(listOf("web"), statuses.getValue("scip-typescript").projects)
        assertEquals(listOf("svc"), statuses.getValue("scip-go").projects)
        assertFalse(statuses.getValue("scip-go").installed)
        assertTrue(statuses.getValue("rust-analyzer").installed)
        assertEquals(1, statuses.getValue("rust-analyzer").run?.linked)
        assertEquals(null, statuses.getValue("scip-typescript").run)
    }

    @Test
    fun `rust-analyzer links the crate's own call and not the std ones`() {
        writeRustCrate()
        assertCounts(1, 2, installAndIndex(RustIndexer()))
    }

    @Test
    fun `scip-typescript indexes a TypeScript project`() {
        write("web/tsconfig.json", "{}")
        write(
            "web/index.ts",
            "export function add(a: number, b: number) { return a + b }\n" +
                "export function twice(x: number) { return add(x, x) }\n" +
                "console.log(twice(3).toFixed(1))\n",
        )
        // The calls add(x, x) and twice(3) resolve to the file's own functions, giving 2 linked;
        // console.log and toFixed are the 2 expected external calls.
        assertCounts(2, 2, installAndIndex(TypeScriptScipIndexer(NpmLockedInstall("scip-typescript", tools))))
    }

    @Test
    fun `scip-python indexes a Python project`() {
        write("py/requirements.txt", "")
        write(
            "py/app.py",
            "import os\n\ndef add(a, b):\n    return a + b\n\ndef twice(x):\n    return add(x, x)\n\n" +
                "print(os.path.join(\"a\", str(twice(2))))\n",
        )
        // The two linked calls are add inside twice and twice itself; the test expects 2 external
        // calls from the library and builtin calls on the last line.
        assertCounts(2, 2, installAndIndex(PythonScipIndexer(NpmLockedInstall("scip-python", tools))))
    }

    @Test
    fun `scip-java indexes a copy of a Maven project`() {
        write(
            "jv/pom.xml",
            "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>jv</artifactId>" +
                "<version>1</version><properties><maven.compiler.source>17</maven.compiler.source>" +
                "<maven.compiler.target>17</maven.compiler.target></properties></project>\n",
        )
        write(
            "jv/src/main/java/t/App.java",
            "package t;\n\npublic class App {\n    static int add(int a, int b) { return a + b; }\n\n" +
                "    public static void main(String[] args) {\n        System.out.println(Math.max(add(1, 2), 0));\n    }\n}\n",
        )
        // add is the one linked call; Math.max and println are the 2 external ones.
        assertCounts(1, 2, installAndIndex(JavaIndexer(ScipJavaInstall(tools))))
        // No jv/target in the source folder shows the Maven build happened in a copy and not in
        // the project itself.
        assertFalse(Files.exists(folder.resolve("jv/target")))
    }

    @Test
    fun `scip-go indexes a Go module`() {
        write("svc/go.mod", "module example.com/svc\n\ngo 1.22\n")
        write("svc/main.go", "package main\n\nimport \"fmt\"\n\nfunc add(a, b int) int { return a + b }\n\nfunc main() {\n\tfmt.Println(add(1, 2))\n}\n")
        // add is the one linked call and fmt.Println the one external call.
        assertCounts(1, 1, installAndIndex(GoIndexer(GoRunner(tools))))
    }

    @Test
    fun `scip-ruby installs from its release location and indexes a Ruby project`() {
        write("rb/Gemfile", "")
        write("rb/app.rb", "def add(a, b)\n  a + b\nend\n\ndef twice(x)\n  add(x, x)\nend\n\nputs(twice(3))\n")
        // The install goes to the per-test data/tools from the local releases directory, so each
        // run installs fresh; add and twice are linked, puts is external.
        assertCounts(2, 1, installAndIndex(RubyScipIndexer(ScipRubyInstall(data.resolve("tools"), releases))))
    }

    @Test
    fun `scip-clang indexes a CMake project and one with its own compilation database`() {
        // The same source is used by both projects, so each contributes one add call and one
        // printf call, for 2 linked and 2 external in total.
        val main = "#include <stdio.h>\n\nstatic int add(int a, int b) {\n    return a + b;\n}\n\nint main(void)\n{\n    printf(\"%d\\n\", add(1, 2));\n}\n"
        write("cm/CMakeLists.txt", "cmake_minimum_required(VERSION 3.10)\nproject(cm C)\nadd_executable(cm main.c)\n")
        write("cm/main.c", main)
        // CMake isn't run here: the project's own database, one level down, is used.
        write("db/CMakeLists.txt", "project(db C)\n")
        // The compilation database names the absolute db directory, because each entry's file is
        // resolved against its directory.
        write("db/build/compile_commands.json", "[{\"directory\": \"${folder.resolve("db")}\", \"file\": \"main.c\", \"command\": \"cc -c main.c\"}]")
        write("db/main.c", main)
        assertCounts(2, 2, installAndIndex(ClangIndexer(ClangRunner(data.resolve("tools"), releases))))
    }

    @Test
    fun `scip-dotnet indexes the solution of a C# project`() {
        // The solution file is empty; only its presence next to the csproj matters.
        write("cs/App.sln", "")
        write("cs/App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"></Project>\n")
        write(
            "cs/Program.cs",
            "class Program\n{\n    static int Add(int a, int b)\n    {\n        return a + b;\n    }\n\n" +
                "    static void Main()\n    {\n        System.Console.WriteLine(Add(1, 2));\n    }\n}\n",
        )
        // Add is linked and System.Console.WriteLine is external.
        assertCounts(1, 1, installAndIndex(DotnetIndexer(ScipDotnetInstall(data.resolve("tools")))))
    }

    @Test
    fun `the Swift indexer converts the package's index store`() {
        // SwiftScipIndexer takes no installer; twice and add are linked, max and print are
        // expected as external.
        write("sw/Package.swift", "// swift-tools-version:5.9\nimport PackageDescription\nlet package = Package(name: \"G\")\n")
        write("sw/Sources/G/main.swift", "func add(_ a: Int, _ b: Int) -> Int { a + b }\n\nfunc twice(_ x: Int) -> Int { add(x, x) }\n\nprint(max(twice(2), 1))\n")
        assertCounts(2, 2, installAndIndex(SwiftScipIndexer()))
    }
}
