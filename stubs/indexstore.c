/*
 * Stand-in for the Swift toolchain's libIndexStore, which these machines can't have. It implements
 * only the functions of indexstore.h that IndexStoreLibrary binds, over the plain-text store that
 * the stand-in swift (scip-stub) writes:
 *   <store>/v5/units/<unit>      a line per record dependency: record name, source path
 *   <store>/v5/records/<record>  a line per occurrence: line, column, roles, kind, USR, name
 * with tabs between the fields. Build it with `make -C stubs`.
 */
#include <dirent.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *data;
    size_t length;
} indexstore_string_ref_t;

/* A unit or record reader: the file's text, cut in place into lines of `width` fields. */
typedef struct {
    char *text;
    size_t count;
    char **fields;
} reader_t;

static indexstore_string_ref_t ref(const char *text) {
    indexstore_string_ref_t result = {text, strlen(text)};
    return result;
}

static void no_error(void **error) {
    if (error) *error = NULL;
}

static reader_t *read_table(const char *store, const char *kind, const char *name, int width) {
    char path[4096];
    snprintf(path, sizeof path, "%s/v5/%s/%s", store, kind, name);
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    reader_t *reader = calloc(1, sizeof *reader);
    reader->text = calloc(1, size + 1);
    size_t got = fread(reader->text, 1, size, file);
    fclose(file);
    reader->text[got] = '\0';
    size_t lines = 1;
    for (char *c = reader->text; *c; c++) lines += *c == '\n';
    reader->fields = calloc(lines * width, sizeof(char *));
    for (char *line = strtok(reader->text, "\n"); line; line = strtok(NULL, "\n")) {
        char **row = reader->fields + reader->count * width;
        int n = 0;
        for (char *field = line; field && n < width; n++) {
            row[n] = field;
            char *tab = strchr(field, '\t');
            if (tab) *tab++ = '\0';
            field = tab;
        }
        if (n == width) reader->count++; /* A short line is left out. */
    }
    return reader;
}

static void dispose_table(void *reader) {
    reader_t *table = reader;
    free(table->fields);
    free(table->text);
    free(table);
}

void *indexstore_store_create(const char *path, void **error) {
    no_error(error);
    char units[4096];
    snprintf(units, sizeof units, "%s/v5/units", path);
    DIR *dir = opendir(units);
    if (!dir) return NULL;
    closedir(dir);
    return strdup(path);
}

void indexstore_store_dispose(void *store) { free(store); }

static int visible(const struct dirent *entry) { return entry->d_name[0] != '.'; }

bool indexstore_store_units_apply_f(void *store, unsigned sorted, void *context,
                                    bool (*applier)(void *, indexstore_string_ref_t)) {
    char units[4096];
    snprintf(units, sizeof units, "%s/v5/units", (char *)store);
    struct dirent **entries;
    int count = scandir(units, &entries, visible, sorted ? alphasort : NULL);
    bool going = count >= 0;
    for (int i = 0; i < count; i++) {
        if (going) going = applier(context, ref(entries[i]->d_name));
        free(entries[i]);
    }
    if (count >= 0) free(entries);
    return going;
}

void *indexstore_unit_reader_create(void *store, const char *name, void **error) {
    no_error(error);
    return read_table(store, "units", name, 2);
}

void indexstore_unit_reader_dispose(void *reader) { dispose_table(reader); }

static bool apply_rows(reader_t *table, int width, void *context, bool (*applier)(void *, void *)) {
    for (size_t i = 0; i < table->count; i++) {
        if (!applier(context, table->fields + i * width)) return false;
    }
    return true;
}

bool indexstore_unit_reader_dependencies_apply_f(void *reader, void *context, bool (*applier)(void *, void *)) {
    return apply_rows(reader, 2, context, applier);
}

/* Every dependency this store lists is a record: INDEXSTORE_UNIT_DEPENDENCY_RECORD. */
unsigned indexstore_unit_dependency_get_kind(void *dependency) { (void)dependency; return 2; }

indexstore_string_ref_t indexstore_unit_dependency_get_name(void *dependency) { return ref(((char **)dependency)[0]); }

indexstore_string_ref_t indexstore_unit_dependency_get_filepath(void *dependency) { return ref(((char **)dependency)[1]); }

void *indexstore_record_reader_create(void *store, const char *name, void **error) {
    no_error(error);
    return read_table(store, "records", name, 6);
}

void indexstore_record_reader_dispose(void *reader) { dispose_table(reader); }

bool indexstore_record_reader_occurrences_apply_f(void *reader, void *context, bool (*applier)(void *, void *)) {
    return apply_rows(reader, 6, context, applier);
}

/* An occurrence's row holds its symbol's fields too, so the row serves as the symbol. */
void *indexstore_occurrence_get_symbol(void *occurrence) { return occurrence; }

uint64_t indexstore_occurrence_get_roles(void *occurrence) { return strtoull(((char **)occurrence)[2], NULL, 10); }

void indexstore_occurrence_get_line_col(void *occurrence, unsigned *line, unsigned *column) {
    *line = (unsigned)strtoul(((char **)occurrence)[0], NULL, 10);
    *column = (unsigned)strtoul(((char **)occurrence)[1], NULL, 10);
}

int indexstore_symbol_get_kind(void *symbol) { return atoi(((char **)symbol)[3]); }

indexstore_string_ref_t indexstore_symbol_get_usr(void *symbol) { return ref(((char **)symbol)[4]); }

indexstore_string_ref_t indexstore_symbol_get_name(void *symbol) { return ref(((char **)symbol)[5]); }
