/* Stand-in for Windows' dxgi.dll: CreateDXGIFactory1, IDXGIFactory2's CreateSwapChainForHwnd and the flip-model
 * IDXGISwapChain2, with the calls the mod's bindings make and DXGI's rules for them. Nothing reaches a screen. */
#include "standin.h"

#include <string.h>

#define ALLOW_TEARING_FLAG 0x800u
#define WAITABLE_OBJECT_FLAG 0x40u
#define PRESENT_ALLOW_TEARING 0x200u

static const GUID IID_IDXGIFactory2 = {0x50c83a1c, 0xe072, 0x4c48, {0x87, 0xb0, 0x36, 0x30, 0xfa, 0x36, 0xa6, 0xd0}};
static const GUID IID_IDXGISwapChain = {0x310d36a0, 0xd2e7, 0x4c0a, {0xaa, 0x04, 0x6a, 0x9d, 0x23, 0xb8, 0x88, 0x6a}};
static const GUID IID_IDXGISwapChain1 = {0x790a45f7, 0x0d42, 0x4876, {0x98, 0x3a, 0x0a, 0x55, 0xcf, 0xe6, 0xf4, 0xaa}};
static const GUID IID_IDXGISwapChain2 = {0xa8be2ac4, 0x199f, 0x4946, {0xb3, 0x31, 0x79, 0x59, 0x9f, 0xb9, 0x8d, 0xe7}};
static const GUID IID_ID3D11Texture2D = {0x6f15aaf2, 0xd208, 0x4e89, {0x9a, 0xb4, 0x48, 0x95, 0x35, 0xd3, 0x4f, 0x9c}};
static const GUID *const factory_iids[] = {&IID_IDXGIFactory2, NULL};
static const GUID *const swap_chain_iids[] = {&IID_IDXGISwapChain, &IID_IDXGISwapChain1, &IID_IDXGISwapChain2, NULL};

/* DXGI_SWAP_CHAIN_DESC1, as 32-bit fields */
enum { WIDTH, HEIGHT, FORMAT, STEREO, SAMPLE_COUNT, SAMPLE_QUALITY, BUFFER_USAGE, BUFFER_COUNT, SCALING, SWAP_EFFECT,
       ALPHA_MODE, FLAGS, DESC_FIELDS };

typedef struct {
    Object base;
    uint32_t desc[DESC_FIELDS];
    const Window *window;
    Object *device;
    Texture2D *buffer;
    UINT maximum_frame_latency;
} SwapChain;

static void size_to_window(SwapChain *self) {
    if (self->desc[WIDTH] == 0 || self->desc[HEIGHT] == 0) {
        self->desc[WIDTH] = self->window->width;
        self->desc[HEIGHT] = self->window->height;
    }
}

/* IDXGISwapChain2 */

static HRESULT Present(SwapChain *self, UINT sync_interval, UINT flags) {
    int invalid = (flags & PRESENT_ALLOW_TEARING)
                  && (sync_interval != 0 || !(self->desc[FLAGS] & ALLOW_TEARING_FLAG));
    trace("Present sync=%u flags=0x%x%s", sync_interval, flags, invalid ? " -> DXGI_ERROR_INVALID_CALL" : "");
    return invalid ? DXGI_ERROR_INVALID_CALL : S_OK;
}

static HRESULT GetBuffer(SwapChain *self, UINT index, const GUID *riid, Object **surface) {
    if (!guid_equal(riid, &IID_ID3D11Texture2D) || index != 0 || !surface) {
        trace("GetBuffer %u -> failed", index);
        return guid_equal(riid, &IID_ID3D11Texture2D) ? DXGI_ERROR_INVALID_CALL : E_NOINTERFACE;
    }
    if (!self->buffer) {
        uint32_t desc[11] = {self->desc[WIDTH], self->desc[HEIGHT], 1, 1, self->desc[FORMAT], 1, 0, 0, 0x20};
        self->buffer = texture_new(desc);
    }
    trace("GetBuffer %u %ux%u format=%u", index, self->desc[WIDTH], self->desc[HEIGHT], self->desc[FORMAT]);
    object_add_ref(&self->buffer->base);
    *surface = &self->buffer->base;
    return S_OK;
}

static HRESULT ResizeBuffers(SwapChain *self, UINT count, UINT width, UINT height, UINT format, UINT flags) {
    /* DXGI refuses while anything still holds a back buffer, a render-target view on it among them */
    if (self->buffer && self->buffer->base.refs > 1) {
        trace("ResizeBuffers %ux%u -> DXGI_ERROR_INVALID_CALL (the back buffer is still referenced)", width, height);
        return DXGI_ERROR_INVALID_CALL;
    }
    if (self->buffer) {
        object_release(&self->buffer->base);
        self->buffer = NULL;
    }
    self->desc[BUFFER_COUNT] = count ? count : self->desc[BUFFER_COUNT];
    self->desc[FORMAT] = format ? format : self->desc[FORMAT];
    self->desc[WIDTH] = width;
    self->desc[HEIGHT] = height;
    self->desc[FLAGS] = flags;
    size_to_window(self);
    trace("ResizeBuffers %ux%u count=%u format=%u flags=0x%x", self->desc[WIDTH], self->desc[HEIGHT],
          self->desc[BUFFER_COUNT], self->desc[FORMAT], flags);
    return S_OK;
}

static HRESULT SetMaximumFrameLatency(SwapChain *self, UINT latency) {
    int invalid = !(self->desc[FLAGS] & WAITABLE_OBJECT_FLAG) || latency < 1 || latency > 16;
    trace("SetMaximumFrameLatency %u%s", latency, invalid ? " -> DXGI_ERROR_INVALID_CALL" : "");
    if (invalid) {
        return DXGI_ERROR_INVALID_CALL;
    }
    self->maximum_frame_latency = latency;
    return S_OK;
}

static void *GetFrameLatencyWaitableObject(SwapChain *self) {
    trace("GetFrameLatencyWaitableObject");
    return self->desc[FLAGS] & WAITABLE_OBJECT_FLAG ? &self->maximum_frame_latency : NULL;
}

static void swap_chain_destroy(Object *object) {
    SwapChain *self = (SwapChain *) object;
    if (self->buffer) {
        object_release(&self->buffer->base);
    }
    object_hold(&self->device, NULL);
}

static void *swap_chain_vtable[36] = {
    IUNKNOWN,
    [8] = (void *) Present,
    [9] = (void *) GetBuffer,
    [13] = (void *) ResizeBuffers,
    [31] = (void *) SetMaximumFrameLatency,
    [33] = (void *) GetFrameLatencyWaitableObject,
};

/* IDXGIFactory2 */

static HRESULT CreateSwapChainForHwnd(Object *self, Object *device, const Window *window, const uint32_t *desc,
                                      const void *fullscreen_desc, void *restrict_to_output, Object **swap_chain) {
    /* a flip-model swap chain needs two buffers or more and no multisampling */
    if (!device || !window || !desc || !swap_chain || desc[BUFFER_COUNT] < 2 || desc[SAMPLE_COUNT] != 1) {
        trace("CreateSwapChainForHwnd -> DXGI_ERROR_INVALID_CALL");
        return DXGI_ERROR_INVALID_CALL;
    }
    SwapChain *created = (SwapChain *) object_new(sizeof(SwapChain), swap_chain_vtable, "SwapChain", swap_chain_iids);
    created->base.destroy = swap_chain_destroy;
    memcpy(created->desc, desc, sizeof created->desc);
    created->window = window;
    size_to_window(created);
    object_hold(&created->device, device);
    trace("CreateSwapChainForHwnd %ux%u format=%u buffers=%u scaling=%u swap_effect=%u flags=0x%x",
          created->desc[WIDTH], created->desc[HEIGHT], created->desc[FORMAT], created->desc[BUFFER_COUNT],
          created->desc[SCALING], created->desc[SWAP_EFFECT], created->desc[FLAGS]);
    *swap_chain = &created->base;
    return S_OK;
}

static void *factory_vtable[25] = {IUNKNOWN, [15] = (void *) CreateSwapChainForHwnd};

HRESULT CreateDXGIFactory1(const GUID *riid, Object **factory) {
    int known = guid_equal(riid, &IID_IDXGIFactory2);
    trace("CreateDXGIFactory1 -> %s", known ? "S_OK" : "E_NOINTERFACE");
    if (!known || !factory) {
        return known ? E_INVALIDARG : E_NOINTERFACE;
    }
    *factory = object_new(sizeof(Object), factory_vtable, "DxgiFactory", factory_iids);
    return S_OK;
}
