/*
 * Unit checks of the helpers below the manager, with no tool run: ProjectFinder's search for
 * marker files, ProjectCopier's copy, Workspace's counting and storage of SCIP runs, and the
 * commands ClangIndexer, DotnetIndexer and JavaIndexer choose. Each test lays out empty files
 * under a fresh root with files and compares results as paths relative to root.
 */
package app.scip

import com.altatix.languagehost.scip.ScipDotnetInstall
import com.altatix.languagehost.scip.ScipJavaInstall
import com.altatix.workspace.FolderState
import com.sourcegraph.Scip
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules the jobs rest on: project detection, the copy, the workspace's counts and the
 *  indexers' choices. */
class RulesTest {
    @TempDir
    lateinit var root: Path

    /**
     * Files are created empty because only their presence matters to the code under test.
     */
    private fun files(vararg paths: String) = paths.forEach {
        Files.createDirectories(root.resolve(it).parent)
        Files.writeString(root.resolve(it), "")
    }

    private fun relative(paths: List<Path>) = paths.map { root.relativize(it).toString() }

    @Test
    fun `ProjectFinder stops at depth five, and a match stops the descent for its own marker only`() {
        // a/b/c/d/e sits five levels down and is found, while e/f below it is not; p/q has no
        // go.mod result because p matched go.mod, but p/q/package.json is still found for js.
        files("a/b/c/d/e/go.mod", "a/b/c/d/e/f/package.json", "p/go.mod", "p/q/go.mod", "p/q/package.json")
        assertEquals(listOf("a/b/c/d/e", "p"), relative(ProjectFinder.findMarkerDirs(root, listOf("go.mod"))))
        val grouped = ProjectFinder.groupMarkerDirs(root, mapOf("go" to listOf("go.mod"), "js" to listOf("package.json")))
        assertEquals(listOf("a/b/c/d/e", "p"), relative(grouped.getValue("go")))
        assertEquals(listOf("p/q"), relative(grouped.getValue("js")))
    }

    @Test
    fun `ProjectFinder skips hidden, generated and ignored folders, and matches extensions without case`() {
        // .hidden is dot-prefixed, node_modules is generated and ignored is listed in .gitignore,
        // so only kept is expected; .gitignore is rewritten with content after files created it
        // empty.
        files(".hidden/go.mod", "node_modules/go.mod", "ignored/go.mod", "kept/go.mod", ".gitignore")
        Files.writeString(root.resolve(".gitignore"), "ignored/\n")
        assertEquals(listOf("kept"), relative(ProjectFinder.findMarkerDirs(root, listOf("go.mod"))))
        // The *.csproj pattern must match App.CSPROJ despite case, and bare/.csproj, a name that
        // is only the extension, must not match.
        files("cs/App.CSPROJ", "bare/.csproj")
        assertEquals(listOf("cs"), relative(ProjectFinder.findMarkerDirs(root, listOf("*.csproj"))))
        // groupMarkerDirs accepts any key type, here an Int.
        assertEquals(listOf("cs"), relative(ProjectFinder.groupMarkerDirs(root, mapOf(1 to listOf("*.csproj"))).getValue(1)))
    }

    @Test
    fun `ProjectCopier leaves out the target inside the source and generated and hidden folders but keeps mvn`() {
        files("src/A.java", "target/A.class", "node_modules/x.js", ".git/HEAD", ".mvn/wrapper/maven-wrapper.properties")
        // The destination out.maven lies inside the source root, so the copy must skip it; target,
        // node_modules and .git are expected to be left out while .mvn is kept.
        ProjectCopier.copyTree(root, root.resolve("out.maven"))
        val copied = Files.walk(root.resolve("out.maven")).use { paths -> paths.filter(Files::isRegularFile).toList() }
        assertEquals(
            listOf(".mvn/wrapper/maven-wrapper.properties", "src/A.java"),
            copied.map { root.resolve("out.maven").relativize(it).toString() }.sorted(),
        )
    }

    @Test
    fun `Workspace counts calls to functions as linked or external, rebases paths and keeps its runs`() {
        // Role 1 marks a definition; the default 0 makes a plain reference.
        fun occurrence(symbol: String, roles: Int = 0) = Scip.Occurrence.newBuilder().setSymbol(symbol).setSymbolRoles(roles)
        // f is defined and called here, so the expected counts are 1 linked for f and 1 external
        // for log, with the local symbol, the type Type# and g's definition adding no calls.
        val document = Scip.Document.newBuilder().setRelativePath("src/a.ts")
            .addOccurrences(occurrence("p . . . f().", roles = 1))
            .addOccurrences(occurrence("p . . . f()."))
            .addOccurrences(occurrence("lib . . . log()."))
            .addOccurrences(occurrence("local 1()."))
            .addOccurrences(occurrence("p . . . Type#"))
            .addOccurrences(occurrence("p . . . g().", roles = 1))
        val file = root.resolve("0.scip")
        Files.write(file, Scip.Index.newBuilder().addDocuments(document).build().toByteArray())
        val folder = Files.createDirectories(root.resolve("folder"))
        // The index file maps to folder/web, so stored paths are rebased from src/a.ts to
        // web/src/a.ts and the run is saved as runs/x.scip.
        val run = Workspace(folder, root.resolve("runs")).saveRuns("x", mapOf(file to folder.resolve("web")), FolderState("f", 1))
        assertEquals(1 to 1, run.linked to run.external)
        val stored = Files.newInputStream(root.resolve("runs/x.scip")).use { Scip.Index.parseFrom(it) }
        assertEquals("web/src/a.ts", stored.getDocuments(0).relativePath)
        // A new Workspace over the same runs directory must read back an equal run, showing the
        // run persists on disk.
        val again = Workspace(folder, root.resolve("runs"))
        assertEquals(listOf(run), again.listRuns())
        again.removeIndex("x")
        assertEquals(emptyList<Any>(), again.listRuns())
    }

    @Test
    fun `ClangIndexer takes the root's compilation database, else the first one a level down, else CMake's`() {
        val clang = ClangIndexer(ClangRunner(root.resolve("tools")))
        val out = root.resolve("out/0.scip")
        // Of the databases one level down, p/a is expected over p/b and the hidden p/.h is passed
        // over; the compdb argument is the second element of the command.
        files("p/CMakeLists.txt", "p/b/compile_commands.json", "p/a/compile_commands.json", "p/.h/compile_commands.json")
        assertEquals("--compdb-path=${root.resolve("p/a/compile_commands.json")}", clang.indexCommand(root.resolve("p"), out)!![1])
        files("p/compile_commands.json")
        // A database at the project root wins over those a level down.
        assertEquals("--compdb-path=${root.resolve("p/compile_commands.json")}", clang.indexCommand(root.resolve("p"), out)!![1])
        files("c/CMakeLists.txt")
        // With only CMakeLists.txt, preparation runs CMake with its build directory set to the
        // output path plus .cmake, at arguments 3 and 4.
        assertEquals(listOf("-B", "${out}.cmake"), clang.prepareCommand(root.resolve("c"), out)!!.subList(3, 5))
        files("m/Makefile")
        // A Makefile alone gives neither a database nor CMake, so preparation is refused with 409.
        assertEquals(409, assertThrows<IndexerException> { clang.prepareCommand(root.resolve("m"), out) }.status)
    }

    @Test
    fun `DotnetIndexer prefers slnx to sln to csproj, and JavaIndexer builds only a Gradle-free pom in a copy`() {
        val dotnet = DotnetIndexer(ScipDotnetInstall(root.resolve("tools")))
        // C.slnx is expected first, then A.sln once it is gone; the bare .sln name and B.csproj
        // are not chosen, and the chosen file is the third command element.
        files("cs/.sln", "cs/B.csproj", "cs/A.sln", "cs/C.slnx")
        assertEquals(root.resolve("cs/C.slnx").toString(), dotnet.indexCommand(root.resolve("cs"), root)!![2])
        Files.delete(root.resolve("cs/C.slnx"))
        assertEquals(root.resolve("cs/A.sln").toString(), dotnet.indexCommand(root.resolve("cs"), root)!![2])
        val java = JavaIndexer(ScipJavaInstall(root.resolve("tools")))
        files("mvn/pom.xml", "both/pom.xml", "both/build.gradle")
        // A pom.xml alone is built in a sibling of the output named out.maven, while a project
        // that also has build.gradle keeps its own directory.
        assertEquals(root.resolve("out.maven"), java.workingDir(root.resolve("mvn"), root.resolve("out")))
        assertEquals(root.resolve("both"), java.workingDir(root.resolve("both"), root.resolve("out")))
    }
}
