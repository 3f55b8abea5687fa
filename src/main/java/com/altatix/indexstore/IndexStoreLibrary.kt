/*
 * Binds libIndexStore's C functions through JNA so IndexStoreScip can walk a store: open it, list
 * its units, read each unit's dependencies, then read each record's occurrences and their symbols.
 * Store and reader handles are raw pointers, each released by its matching dispose function. The
 * apply functions call back into Kotlin once per item, passing a context pointer that the
 * converter leaves null.
 */
package com.altatix.indexstore

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.file.Path

/** libIndexStore of a Swift toolchain, loaded through JNA with the functions of indexstore.h that
 *  [IndexStoreScip] calls. */
class IndexStoreLibrary private constructor(internal val api: Api) {

    /** indexstore_string_ref_t: text that is not NUL-terminated, returned by value. */
    @Structure.FieldOrder("data", "length")
    open class StringRef : Structure(), Structure.ByValue {
        @JvmField var data: Pointer? = null
        @JvmField var length: Long = 0

        /**
         * Copies exactly length bytes and decodes them as UTF-8, since the text has no terminator.
         * Null data gives an empty string.
         */
        fun text(): String = data?.getByteArray(0, length.toInt())?.toString(Charsets.UTF_8) ?: ""
    }

    /**
     * Receives each unit name in turn. The converter returns true every time so that the walk
     * visits all units.
     */
    fun interface UnitApplier : Callback {
        fun apply(context: Pointer?, unitName: StringRef): Boolean
    }

    /**
     * Shared by the dependency walk and the occurrence walk. The handle is a dependency in the
     * first and an occurrence in the second.
     */
    fun interface HandleApplier : Callback {
        fun apply(context: Pointer?, handle: Pointer): Boolean
    }

    @Suppress("FunctionName")
    interface Api : Library {
        fun indexstore_store_create(path: String, error: PointerByReference?): Pointer?
        fun indexstore_store_dispose(store: Pointer)
        /**
         * sorted is an int flag; the converter passes 1.
         */
        fun indexstore_store_units_apply_f(store: Pointer, sorted: Int, context: Pointer?, applier: UnitApplier): Boolean
        fun indexstore_unit_reader_create(store: Pointer, unitName: String, error: PointerByReference?): Pointer?
        fun indexstore_unit_reader_dispose(reader: Pointer)
        fun indexstore_unit_reader_dependencies_apply_f(reader: Pointer, context: Pointer?, applier: HandleApplier): Boolean
        fun indexstore_unit_dependency_get_kind(dependency: Pointer): Int
        fun indexstore_unit_dependency_get_name(dependency: Pointer): StringRef
        fun indexstore_unit_dependency_get_filepath(dependency: Pointer): StringRef
        fun indexstore_record_reader_create(store: Pointer, recordName: String, error: PointerByReference?): Pointer?
        fun indexstore_record_reader_dispose(reader: Pointer)
        fun indexstore_record_reader_occurrences_apply_f(reader: Pointer, context: Pointer?, applier: HandleApplier): Boolean
        fun indexstore_occurrence_get_symbol(occurrence: Pointer): Pointer
        fun indexstore_occurrence_get_roles(occurrence: Pointer): Long
        fun indexstore_occurrence_get_line_col(occurrence: Pointer, line: IntByReference, column: IntByReference)
        fun indexstore_symbol_get_kind(symbol: Pointer): Int
        fun indexstore_symbol_get_usr(symbol: Pointer): StringRef
        fun indexstore_symbol_get_name(symbol: Pointer): StringRef
    }

    companion object {
        /**
         * Loading by full path uses the given toolchain's library file rather than a library found
         * by name.
         */
        fun load(path: Path): IndexStoreLibrary = IndexStoreLibrary(Native.load(path.toString(), Api::class.java))
    }
}
