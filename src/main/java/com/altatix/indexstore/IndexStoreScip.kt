/*
 * Turns a Swift index store into one SCIP file in three passes. First it lists the units, then it
 * maps each unit's record dependencies from record name to source path, and finally it reads every
 * record's occurrences into a document for its file under root. Store and reader handles are
 * disposed in finally blocks, so an exception thrown inside a callback still releases them.
 * Symbols become global SCIP symbols built from the USR. Callable kinds get a suffix that
 * Workspace counts as calls.
 */
package com.altatix.indexstore

import com.sourcegraph.Scip
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.pathString

/** Converts a compiler's index store into a SCIP index. */
object IndexStoreScip {
    private const val DEPENDENCY_RECORD = 2
    private const val ROLE_DEFINITION = 1L shl 1
    private const val KIND_FUNCTION = 12
    private const val KIND_CONSTRUCTOR = 22
    /**
     * Any symbol kind from 16 to 18 inclusive counts as a method.
     */
    private val METHOD_KINDS = 16..18

    /** Reads every occurrence in [store] and writes, at [output], a document for each source file
     *  under [root] with its occurrences. */
    fun convert(library: IndexStoreLibrary, store: Path, root: Path, output: Path) {
        val api = library.api
        val handle = api.indexstore_store_create(store.toString(), null)
            ?: error("The index store at $store could not be opened.")
        val base = root.toAbsolutePath().normalize()
        // Keyed by relative path and kept in insertion order, so documents are written in the
        // order their files were first met.
        val documents = LinkedHashMap<String, Scip.Document.Builder>()
        try {
            // A unit is one compilation; its record dependencies hold the occurrences of each file.
            val records = LinkedHashMap<String, String>()
            val units = mutableListOf<String>()
            // All unit names are collected before any unit reader is opened, so no reader is
            // created inside the store's callback.
            api.indexstore_store_units_apply_f(handle, 1, null) { _, name -> units.add(name.text()); true }
            for (unit in units) {
                // A unit that can't be opened is skipped instead of ending the conversion.
                val reader = api.indexstore_unit_reader_create(handle, unit, null) ?: continue
                try {
                    api.indexstore_unit_reader_dependencies_apply_f(reader, null) { _, dependency ->
                        if (api.indexstore_unit_dependency_get_kind(dependency) == DEPENDENCY_RECORD) {
                            records[api.indexstore_unit_dependency_get_name(dependency).text()] =
                                api.indexstore_unit_dependency_get_filepath(dependency).text()
                        }
                        true
                    }
                } finally {
                    api.indexstore_unit_reader_dispose(reader)
                }
            }
            for ((record, file) in records) {
                val path = Path.of(file).toAbsolutePath().normalize()
                // The path is normalized before this check, so a ".." segment can't make an
                // outside file pass as one under base.
                if (!path.startsWith(base)) continue
                val relative = base.relativize(path).pathString.replace('\\', '/')
                // The document is created before its record is opened, so a file whose record
                // can't be read still appears, with no occurrences.
                val document = documents.getOrPut(relative) {
                    Scip.Document.newBuilder().setRelativePath(relative).setLanguage("swift")
                }
                val reader = api.indexstore_record_reader_create(handle, record, null) ?: continue
                try {
                    api.indexstore_record_reader_occurrences_apply_f(reader, null) { _, occurrence ->
                        document.addOccurrences(occurrence(api, occurrence))
                        true
                    }
                } finally {
                    api.indexstore_record_reader_dispose(reader)
                }
            }
        } finally {
            api.indexstore_store_dispose(handle)
        }
        // The index is built only after the store is disposed, so a failure while writing the
        // output can't leave the handle open.
        val index = Scip.Index.newBuilder()
            .setMetadata(
                Scip.Metadata.newBuilder()
                    .setToolInfo(Scip.ToolInfo.newBuilder().setName("indexstore-scip"))
                    .setProjectRoot(base.toUri().toString())
            )
        documents.values.forEach { index.addDocuments(it) }
        Files.newOutputStream(output).use { index.build().writeTo(it) }
    }

    private fun occurrence(api: IndexStoreLibrary.Api, occurrence: Pointer): Scip.Occurrence {
        val symbol = api.indexstore_occurrence_get_symbol(occurrence)
        val name = api.indexstore_symbol_get_name(symbol).text()
        val line = IntByReference()
        val column = IntByReference()
        api.indexstore_occurrence_get_line_col(occurrence, line, column)
        // Only the definition bit is checked. Every other role is written as a plain reference.
        val definition = api.indexstore_occurrence_get_roles(occurrence) and ROLE_DEFINITION != 0L
        // Index store lines and columns count from 1, SCIP's from 0.
        return Scip.Occurrence.newBuilder()
            .addRange(line.value - 1).addRange(column.value - 1).addRange(column.value - 1 + name.length)
            .setSymbol(scipSymbol(api.indexstore_symbol_get_usr(symbol).text(), api.indexstore_symbol_get_kind(symbol)))
            .setSymbolRoles(if (definition) Scip.SymbolRole.Definition_VALUE else 0)
            .build()
    }

    /** One global SCIP symbol per USR; functions and methods get the "()." descriptor by which
     *  calls are counted. */
    private fun scipSymbol(usr: String, kind: Int): String {
        val callable = kind == KIND_FUNCTION || kind == KIND_CONSTRUCTOR || kind in METHOD_KINDS
        // Backticks in the USR are doubled so that it stays one backticked descriptor. A function
        // whose USR is "u" gives "swift . . . `u`().", while a non-callable symbol ends in "`u`.".
        return "swift . . . `${usr.replace("`", "``")}`" + if (callable) "()." else "."
    }
}
