/* Stand-in for Windows' opengl32.dll: wglGetProcAddress and the six functions of WGL_NV_DX_interop it hands out. No
 * GL runs: an interop object keeps the D3D texture it shares and whether GL has it locked. */
#include "standin.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
    Object *device;
} InteropDevice;

typedef struct {
    Texture2D *texture;
    UINT name;
} InteropObject;

static InteropDevice *wglDXOpenDeviceNV(Object *dx_device) {
    trace("wglDXOpenDeviceNV %s", dx_device ? dx_device->kind : "NULL");
    if (!dx_device) {
        return NULL;
    }
    InteropDevice *device = calloc(1, sizeof(InteropDevice));
    device->device = dx_device;
    return device;
}

static BOOL wglDXCloseDeviceNV(InteropDevice *device) {
    trace("wglDXCloseDeviceNV");
    free(device);
    return 1;
}

static InteropObject *wglDXRegisterObjectNV(InteropDevice *device, Object *dx_object, UINT name, UINT type,
                                             UINT access) {
    if (!device || !dx_object) {
        trace("wglDXRegisterObjectNV name=%u -> NULL", name);
        return NULL;
    }
    InteropObject *object = calloc(1, sizeof(InteropObject));
    object->texture = (Texture2D *) dx_object;
    object->name = name;
    object_add_ref(dx_object);
    trace("wglDXRegisterObjectNV name=%u type=0x%x access=0x%x %ux%u", name, type, access,
          object->texture->desc[DESC_WIDTH], object->texture->desc[DESC_HEIGHT]);
    return object;
}

static BOOL wglDXUnregisterObjectNV(InteropDevice *device, InteropObject *object) {
    trace("wglDXUnregisterObjectNV name=%u", object ? object->name : 0);
    if (!object) {
        return 0;
    }
    object_release(&object->texture->base);
    free(object);
    return 1;
}

/* locks (1) or unlocks (0) all of the objects for GL, or none when one of them is already so */
static BOOL set_locks(const char *call, int locked, UINT count, InteropObject **objects) {
    for (UINT i = 0; i < count; i++) {
        if (!objects[i] || objects[i]->texture->gl_locked == locked) {
            trace("%s name=%u -> FALSE", call, objects[i] ? objects[i]->name : 0);
            return 0;
        }
    }
    for (UINT i = 0; i < count; i++) {
        objects[i]->texture->gl_locked = locked;
        trace("%s name=%u", call, objects[i]->name);
    }
    return 1;
}

static BOOL wglDXLockObjectsNV(InteropDevice *device, UINT count, InteropObject **objects) {
    return set_locks("wglDXLockObjectsNV", 1, count, objects);
}

static BOOL wglDXUnlockObjectsNV(InteropDevice *device, UINT count, InteropObject **objects) {
    return set_locks("wglDXUnlockObjectsNV", 0, count, objects);
}

void *wglGetProcAddress(const char *name) {
    static const struct { const char *name; void *function; } extension[] = {
        {"wglDXOpenDeviceNV", (void *) wglDXOpenDeviceNV},
        {"wglDXCloseDeviceNV", (void *) wglDXCloseDeviceNV},
        {"wglDXRegisterObjectNV", (void *) wglDXRegisterObjectNV},
        {"wglDXUnregisterObjectNV", (void *) wglDXUnregisterObjectNV},
        {"wglDXLockObjectsNV", (void *) wglDXLockObjectsNV},
        {"wglDXUnlockObjectsNV", (void *) wglDXUnlockObjectsNV},
    };
    for (size_t i = 0; name && i < sizeof extension / sizeof extension[0]; i++) {
        if (strcmp(name, extension[i].name) == 0) {
            trace("wglGetProcAddress %s", name);
            return extension[i].function;
        }
    }
    trace("wglGetProcAddress %s -> NULL", name ? name : "NULL");
    return NULL;
}
