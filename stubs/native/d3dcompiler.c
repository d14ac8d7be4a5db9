/* Stand-in for Windows' D3DCOMPILER_47.dll: D3DCompile as a plain stand-in of a compiler. It translates nothing: it
 * checks that the target is one it knows and that the entry point names a function in the source, and answers with a
 * code blob marked as its own, or E_FAIL and an error blob. Blobs are ID3DBlob (GetBufferPointer, GetBufferSize). */
#include "standin.h"

#include <ctype.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    Object base;
    size_t size;
    char data[];
} Blob;

static void *GetBufferPointer(Blob *self) {
    trace("GetBufferPointer size=%zu", self->size);
    return self->data;
}

static size_t GetBufferSize(Blob *self) {
    trace("GetBufferSize %zu", self->size);
    return self->size;
}

static void *blob_vtable[5] = {IUNKNOWN, [3] = (void *) GetBufferPointer, [4] = (void *) GetBufferSize};

static Object *blob_new(const char *text) {
    size_t size = strlen(text) + 1;
    Blob *blob = (Blob *) object_new(sizeof(Blob) + size, blob_vtable, "Blob", NULL);
    blob->size = size;
    memcpy(blob->data, text, size);
    return &blob->base;
}

static int identifier_char(char c) {
    return isalnum((unsigned char) c) || c == '_';
}

/* whether name stands in the source as a function: a whole identifier followed by '(' */
static int names_function(const char *source, size_t size, const char *name) {
    size_t length = strlen(name);
    for (size_t at = 0; length > 0 && at + length <= size; at++) {
        if (memcmp(source + at, name, length) != 0 || (at > 0 && identifier_char(source[at - 1]))) {
            continue;
        }
        size_t next = at + length;
        while (next < size && isspace((unsigned char) source[next])) {
            next++;
        }
        if (next < size && source[next] == '(') {
            return 1;
        }
    }
    return 0;
}

HRESULT D3DCompile(const char *source, size_t size, const char *source_name, const void *defines, void *include,
                   const char *entry_point, const char *target, UINT flags1, UINT flags2, Object **code,
                   Object **errors) {
    char text[256];
    HRESULT result = S_OK;
    entry_point = entry_point ? entry_point : "";
    target = target ? target : "";
    if (strcmp(target, "vs_5_0") != 0 && strcmp(target, "ps_5_0") != 0) {
        snprintf(text, sizeof text, "error X3523: '%s': invalid target or no target specified", target);
        result = E_FAIL;
    } else if (!source || !names_function(source, size, entry_point)) {
        snprintf(text, sizeof text, "error X3501: '%s': entrypoint not found", entry_point);
        result = E_FAIL;
    } else {
        snprintf(text, sizeof text, "STANDIN-DXBC %s %s", target, entry_point);
    }
    trace("D3DCompile entry=%s target=%s flags=0x%x,0x%x -> %s", entry_point, target, flags1, flags2,
          result == S_OK ? "S_OK" : text);
    if (code) {
        *code = result == S_OK ? blob_new(text) : NULL;
    }
    if (errors) {
        *errors = result == S_OK ? NULL : blob_new(text);
    }
    return result;
}
