/* Stand-in for what the Windows libraries share: COM's IUnknown (reference counts, QueryInterface) and the trace. */
#include "standin.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const GUID IID_IUnknown = {0x00000000, 0x0000, 0x0000, {0xC0, 0, 0, 0, 0, 0, 0, 0x46}};

void trace(const char *format, ...) {
    const char *path = getenv("WINDOWS_STANDIN_TRACE");
    FILE *file = path && *path ? fopen(path, "a") : NULL;
    FILE *out = file ? file : stderr;
    va_list args;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (file) {
        fclose(file);
    }
}

Object *object_new(size_t size, void **vtable, const char *kind, const GUID *const *iids) {
    Object *object = calloc(1, size);
    object->vtable = vtable;
    object->refs = 1;
    object->kind = kind;
    object->iids = iids;
    return object;
}

uint32_t object_add_ref(Object *object) {
    return ++object->refs;
}

uint32_t object_release(Object *object) {
    uint32_t refs = --object->refs;
    if (refs == 0) {
        if (object->destroy) {
            object->destroy(object);
        }
        free(object);
    }
    return refs;
}

/* keeps a reference to value in slot, as a context keeps what is bound to it */
void object_hold(Object **slot, Object *value) {
    if (value) {
        object_add_ref(value);
    }
    if (*slot) {
        object_release(*slot);
    }
    *slot = value;
}

int guid_equal(const GUID *a, const GUID *b) {
    return a && memcmp(a, b, sizeof(GUID)) == 0;
}

HRESULT QueryInterface(Object *self, const GUID *riid, void **object) {
    int known = guid_equal(riid, &IID_IUnknown);
    for (const GUID *const *iid = self->iids; iid && *iid && !known; iid++) {
        known = guid_equal(riid, *iid);
    }
    trace("QueryInterface %s -> %s", self->kind, known ? "S_OK" : "E_NOINTERFACE");
    if (!object) {
        return E_INVALIDARG;
    }
    *object = known ? self : NULL;
    if (!known) {
        return E_NOINTERFACE;
    }
    object_add_ref(self);
    return S_OK;
}

uint32_t AddRef(Object *self) {
    uint32_t refs = object_add_ref(self);
    trace("AddRef %s refs=%u", self->kind, refs);
    return refs;
}

uint32_t Release(Object *self) {
    const char *kind = self->kind;
    uint32_t refs = object_release(self);
    trace("Release %s refs=%u", kind, refs);
    return refs;
}
