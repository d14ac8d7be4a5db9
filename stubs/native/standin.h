/* Shared by the stand-ins of Windows' d3d11.dll, dxgi.dll, D3DCOMPILER_47.dll, opengl32.dll and GLFW's Win32
 * natives (a renderer and a device, not rebuilt). A COM object is a struct whose first field points at a vtable laid
 * out as the real interface: the slots the mod's bindings call are filled, the rest are NULL. Every call the mod makes
 * appends one line to the file named by WINDOWS_STANDIN_TRACE, else to stderr. */
#ifndef STANDIN_H
#define STANDIN_H

#include <stddef.h>
#include <stdint.h>

typedef int32_t HRESULT;
typedef int32_t BOOL;
typedef uint32_t UINT;
typedef struct { uint32_t data1; uint16_t data2, data3; uint8_t data4[8]; } GUID;

#define S_OK ((HRESULT) 0)
#define E_FAIL ((HRESULT) 0x80004005)
#define E_NOINTERFACE ((HRESULT) 0x80004002)
#define E_INVALIDARG ((HRESULT) 0x80070057)
#define DXGI_ERROR_INVALID_CALL ((HRESULT) 0x887A0001)

typedef struct Object Object;
struct Object {
    void **vtable;
    uint32_t refs;
    const char *kind;
    const GUID *const *iids;        /* what QueryInterface answers besides IUnknown, NULL-terminated */
    void (*destroy)(Object *self);  /* lets go of what the object holds */
};

/* ID3D11Texture2D: its D3D11_TEXTURE2D_DESC, and whether WGL_NV_DX_interop has it locked for GL */
typedef struct {
    Object base;
    uint32_t desc[11];
    int gl_locked;
} Texture2D;

enum { DESC_WIDTH = 0, DESC_HEIGHT = 1, DESC_FORMAT = 4, DESC_BIND_FLAGS = 8 };

/* what glfwGetWin32Window hands out as the HWND: the stand-in window and its client size */
typedef struct { uint32_t width, height; } Window;

void trace(const char *format, ...) __attribute__((format(printf, 1, 2)));
Object *object_new(size_t size, void **vtable, const char *kind, const GUID *const *iids);
uint32_t object_add_ref(Object *object);
uint32_t object_release(Object *object);
void object_hold(Object **slot, Object *value);
int guid_equal(const GUID *a, const GUID *b);
Texture2D *texture_new(const uint32_t desc[11]);

/* the IUnknown slots, 0 to 2, of every vtable */
HRESULT QueryInterface(Object *self, const GUID *riid, void **object);
uint32_t AddRef(Object *self);
uint32_t Release(Object *self);
#define IUNKNOWN [0] = (void *) QueryInterface, [1] = (void *) AddRef, [2] = (void *) Release

#endif
