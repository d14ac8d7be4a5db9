/* Stand-in for Windows' d3d11.dll: D3D11CreateDevice, and the ID3D11Device, ID3D11DeviceContext, ID3D11Texture2D,
 * view, shader and state objects, with the calls the mod's bindings make. Nothing is drawn: each call keeps the plain
 * state it leaves (descriptions, what is bound) and traces it. */
#include "standin.h"

#include <string.h>

#define BIND_SHADER_RESOURCE 0x8u
#define BIND_RENDER_TARGET 0x20u

static const GUID IID_ID3D11Resource = {0xdc8e63f3, 0xd12b, 0x4952, {0xb4, 0x7b, 0x5e, 0x45, 0x02, 0x6a, 0x86, 0x2d}};
static const GUID IID_ID3D11Texture2D = {0x6f15aaf2, 0xd208, 0x4e89, {0x9a, 0xb4, 0x48, 0x95, 0x35, 0xd3, 0x4f, 0x9c}};
static const GUID *const texture_iids[] = {&IID_ID3D11Resource, &IID_ID3D11Texture2D, NULL};

typedef struct {
    Object base;
    Object *resource;
} View;

typedef struct {
    Object base;
    Object *vertex_shader, *pixel_shader, *sampler, *shader_resource, *render_target, *rasterizer;
    UINT topology;
    float viewport[6];
} Context;

/* what D3DCompile's code blobs begin with, so a shader can be told to come from the stand-in compiler */
static const char BYTECODE_MARK[] = "STANDIN-DXBC ";

/* ID3D11Texture2D */

static void GetDesc(Texture2D *self, uint32_t *desc) {
    memcpy(desc, self->desc, sizeof self->desc);
    trace("GetDesc %ux%u format=%u", self->desc[DESC_WIDTH], self->desc[DESC_HEIGHT], self->desc[DESC_FORMAT]);
}

static void *texture_vtable[11] = {IUNKNOWN, [10] = (void *) GetDesc};

Texture2D *texture_new(const uint32_t desc[11]) {
    Texture2D *texture = (Texture2D *) object_new(sizeof(Texture2D), texture_vtable, "Texture2D", texture_iids);
    memcpy(texture->desc, desc, sizeof texture->desc);
    return texture;
}

static const Texture2D *texture_of(const Object *view) {
    return view ? (const Texture2D *) ((const View *) view)->resource : NULL;
}

/* views, shaders and states: IUnknown and the size of their interface's vtable */

static void *view_vtable[9] = {IUNKNOWN};
static void *shader_vtable[7] = {IUNKNOWN};
static void *state_vtable[8] = {IUNKNOWN};

static void view_destroy(Object *self) {
    object_hold(&((View *) self)->resource, NULL);
}

/* ID3D11Device */

static HRESULT CreateTexture2D(Object *self, const uint32_t *desc, const void *initial_data, Object **texture) {
    if (!desc || !texture) {
        return E_INVALIDARG;
    }
    trace("CreateTexture2D %ux%u format=%u bind=0x%x", desc[DESC_WIDTH], desc[DESC_HEIGHT], desc[DESC_FORMAT],
          desc[DESC_BIND_FLAGS]);
    *texture = &texture_new(desc)->base;
    return S_OK;
}

static HRESULT create_view(const char *kind, uint32_t bind_flag, Object *resource, Object **view) {
    if (!resource || !view || !(((Texture2D *) resource)->desc[DESC_BIND_FLAGS] & bind_flag)) {
        trace("Create%s -> E_INVALIDARG", kind);
        return E_INVALIDARG;
    }
    View *created = (View *) object_new(sizeof(View), view_vtable, kind, NULL);
    created->base.destroy = view_destroy;
    object_hold(&created->resource, resource);
    trace("Create%s of %ux%u", kind, texture_of(&created->base)->desc[DESC_WIDTH],
          texture_of(&created->base)->desc[DESC_HEIGHT]);
    *view = &created->base;
    return S_OK;
}

static HRESULT CreateShaderResourceView(Object *self, Object *resource, const void *desc, Object **view) {
    return create_view("ShaderResourceView", BIND_SHADER_RESOURCE, resource, view);
}

static HRESULT CreateRenderTargetView(Object *self, Object *resource, const void *desc, Object **view) {
    return create_view("RenderTargetView", BIND_RENDER_TARGET, resource, view);
}

static HRESULT create_shader(const char *kind, const char *target_prefix, const char *bytecode, size_t length,
                             Object **shader) {
    size_t mark = sizeof BYTECODE_MARK - 1;
    if (!bytecode || !shader || length <= mark + 3 || memcmp(bytecode, BYTECODE_MARK, mark) != 0
        || memcmp(bytecode + mark, target_prefix, 3) != 0) {
        trace("Create%s -> E_INVALIDARG", kind);
        return E_INVALIDARG;
    }
    trace("Create%s %.*s", kind, (int) (length - mark), bytecode + mark);
    *shader = object_new(sizeof(Object), shader_vtable, kind, NULL);
    return S_OK;
}

static HRESULT CreateVertexShader(Object *self, const char *bytecode, size_t length, void *linkage, Object **shader) {
    return create_shader("VertexShader", "vs_", bytecode, length, shader);
}

static HRESULT CreatePixelShader(Object *self, const char *bytecode, size_t length, void *linkage, Object **shader) {
    return create_shader("PixelShader", "ps_", bytecode, length, shader);
}

static HRESULT CreateRasterizerState(Object *self, const int32_t *desc, Object **state) {
    /* D3D11_FILL_WIREFRAME 2 or SOLID 3; D3D11_CULL_NONE 1, FRONT 2 or BACK 3 */
    if (!desc || !state || desc[0] < 2 || desc[0] > 3 || desc[1] < 1 || desc[1] > 3) {
        trace("CreateRasterizerState -> E_INVALIDARG");
        return E_INVALIDARG;
    }
    trace("CreateRasterizerState fill=%d cull=%d", desc[0], desc[1]);
    *state = object_new(sizeof(Object), state_vtable, "RasterizerState", NULL);
    return S_OK;
}

static HRESULT CreateSamplerState(Object *self, const int32_t *desc, Object **state) {
    if (!desc || !state) {
        return E_INVALIDARG;
    }
    trace("CreateSamplerState filter=%d address=%d,%d,%d", desc[0], desc[1], desc[2], desc[3]);
    *state = object_new(sizeof(Object), state_vtable, "SamplerState", NULL);
    return S_OK;
}

static void *device_vtable[43] = {
    IUNKNOWN,
    [5] = (void *) CreateTexture2D,
    [7] = (void *) CreateShaderResourceView,
    [9] = (void *) CreateRenderTargetView,
    [12] = (void *) CreateVertexShader,
    [15] = (void *) CreatePixelShader,
    [22] = (void *) CreateRasterizerState,
    [23] = (void *) CreateSamplerState,
};

/* ID3D11DeviceContext */

static void PSSetShaderResources(Context *self, UINT start, UINT count, Object *const *views) {
    trace("PSSetShaderResources start=%u count=%u", start, count);
    if (start == 0 && count > 0) {
        object_hold(&self->shader_resource, views ? views[0] : NULL);
    }
}

static void PSSetShader(Context *self, Object *shader, void *instances, UINT instance_count) {
    trace("PSSetShader %s", shader ? shader->kind : "NULL");
    object_hold(&self->pixel_shader, shader);
}

static void PSSetSamplers(Context *self, UINT start, UINT count, Object *const *samplers) {
    trace("PSSetSamplers start=%u count=%u", start, count);
    if (start == 0 && count > 0) {
        object_hold(&self->sampler, samplers ? samplers[0] : NULL);
    }
}

static void VSSetShader(Context *self, Object *shader, void *instances, UINT instance_count) {
    trace("VSSetShader %s", shader ? shader->kind : "NULL");
    object_hold(&self->vertex_shader, shader);
}

static void Draw(Context *self, UINT vertex_count, UINT start) {
    const Texture2D *target = texture_of(self->render_target);
    const Texture2D *source = texture_of(self->shader_resource);
    trace("Draw %u from %u topology=%u shaders=%s target=%ux%u viewport=%gx%g source=%ux%u%s", vertex_count, start,
          self->topology, self->vertex_shader && self->pixel_shader && self->sampler ? "bound" : "missing",
          target ? target->desc[DESC_WIDTH] : 0, target ? target->desc[DESC_HEIGHT] : 0,
          self->viewport[2], self->viewport[3], source ? source->desc[DESC_WIDTH] : 0,
          source ? source->desc[DESC_HEIGHT] : 0, source && source->gl_locked ? " locked-by-GL" : "");
}

static void IASetPrimitiveTopology(Context *self, UINT topology) {
    trace("IASetPrimitiveTopology %u", topology);
    self->topology = topology;
}

static void OMSetRenderTargets(Context *self, UINT count, Object *const *views, Object *depth_stencil) {
    trace("OMSetRenderTargets count=%u", count);
    object_hold(&self->render_target, count > 0 && views ? views[0] : NULL);
}

static void RSSetState(Context *self, Object *state) {
    trace("RSSetState %s", state ? state->kind : "NULL");
    object_hold(&self->rasterizer, state);
}

static void RSSetViewports(Context *self, UINT count, const float *viewports) {
    if (count > 0 && viewports) {
        memcpy(self->viewport, viewports, sizeof self->viewport);
    }
    trace("RSSetViewports count=%u %gx%g at %g,%g depth %g..%g", count, self->viewport[2], self->viewport[3],
          self->viewport[0], self->viewport[1], self->viewport[4], self->viewport[5]);
}

static void clear_state(Context *self) {
    Object **bound[] = {&self->vertex_shader, &self->pixel_shader, &self->sampler, &self->shader_resource,
                        &self->render_target, &self->rasterizer};
    for (size_t i = 0; i < sizeof bound / sizeof bound[0]; i++) {
        object_hold(bound[i], NULL);
    }
    self->topology = 0;
    memset(self->viewport, 0, sizeof self->viewport);
}

static void ClearState(Context *self) {
    trace("ClearState");
    clear_state(self);
}

static void Flush(Context *self) {
    trace("Flush");
}

static void context_destroy(Object *self) {
    clear_state((Context *) self);
}

static void *context_vtable[115] = {
    IUNKNOWN,
    [8] = (void *) PSSetShaderResources,
    [9] = (void *) PSSetShader,
    [10] = (void *) PSSetSamplers,
    [11] = (void *) VSSetShader,
    [13] = (void *) Draw,
    [24] = (void *) IASetPrimitiveTopology,
    [33] = (void *) OMSetRenderTargets,
    [43] = (void *) RSSetState,
    [44] = (void *) RSSetViewports,
    [110] = (void *) ClearState,
    [111] = (void *) Flush,
};

HRESULT D3D11CreateDevice(void *adapter, int driver_type, void *software, UINT flags, const int *feature_levels,
                          UINT feature_level_count, UINT sdk_version, Object **device, int *feature_level,
                          Object **context) {
    trace("D3D11CreateDevice driver=%d flags=0x%x levels=%u sdk=%u", driver_type, flags, feature_level_count,
          sdk_version);
    if (device) {
        *device = object_new(sizeof(Object), device_vtable, "Device", NULL);
    }
    if (feature_level) {
        /* the first level asked for, else D3D_FEATURE_LEVEL_11_0 */
        *feature_level = feature_level_count > 0 ? feature_levels[0] : 0xb000;
    }
    if (context) {
        *context = object_new(sizeof(Context), context_vtable, "DeviceContext", NULL);
        (*context)->destroy = context_destroy;
    }
    return S_OK;
}
