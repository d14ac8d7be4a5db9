/*
 * Owns one window's D3D11 side. The constructor makes the device and immediate context and opens
 * the WGL interop device on it. It also builds a two-buffer flip-discard swap chain with a frame
 * latency of one and binds a fixed blit pipeline once. blitSharedTextureToSwapChain unlocks a
 * shared texture and draws it over the whole back buffer through a lazily built render target
 * view. It then locks the texture again, and present shows the result. resizeSwapChain drops that
 * view so the next blit rebuilds it, and every failed HRESULT becomes an IllegalStateException
 * carrying the system's text.
 */
package com.github.evmera.perfect_presentation.client;

import com.github.evmera.perfect_presentation.internal.Blob;
import com.github.evmera.perfect_presentation.internal.D3D11Native;
import com.github.evmera.perfect_presentation.internal.D3DCompiler;
import com.github.evmera.perfect_presentation.internal.Device;
import com.github.evmera.perfect_presentation.internal.DeviceContext;
import com.github.evmera.perfect_presentation.internal.DxgiFactory;
import com.github.evmera.perfect_presentation.internal.DxgiFactoryLoader;
import com.github.evmera.perfect_presentation.internal.DxgiSwapChainDesc;
import com.github.evmera.perfect_presentation.internal.ErrorMessageFormatter;
import com.github.evmera.perfect_presentation.internal.RasterizerDesc;
import com.github.evmera.perfect_presentation.internal.RasterizerState;
import com.github.evmera.perfect_presentation.internal.RenderTargetView;
import com.github.evmera.perfect_presentation.internal.SampleDesc;
import com.github.evmera.perfect_presentation.internal.SamplerDesc;
import com.github.evmera.perfect_presentation.internal.SamplerState;
import com.github.evmera.perfect_presentation.internal.Shader;
import com.github.evmera.perfect_presentation.internal.SwapChain1;
import com.github.evmera.perfect_presentation.internal.SwapChain2;
import com.github.evmera.perfect_presentation.internal.Texture2D;
import com.github.evmera.perfect_presentation.internal.Texture2DDescLayout;
import com.github.evmera.perfect_presentation.internal.ViewportDesc;
import com.github.evmera.perfect_presentation.internal.WglDxInterop;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.textures.TextureFormat;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import windows.win32.foundation.Apis;
import windows.win32.foundation.WAIT_EVENT;

import static java.lang.foreign.MemorySegment.NULL;
import static java.lang.foreign.ValueLayout.ADDRESS;

/**
 * The presentation of one window: a D3D11 device, a DXGI flip-model swap chain for the window, and the pipeline that
 * draws a shared texture into the swap chain's back buffer.
 */
public final class SwapChainPresentation {

    private static final Logger LOGGER = LoggerFactory.getLogger("perfect_presentation");

    private static final int D3D11_CREATE_DEVICE_DEBUG = 0x2;
    private static final int D3D11_CREATE_DEVICE_BGRA_SUPPORT = 0x20;
    private static final int D3D_DRIVER_TYPE_HARDWARE = 1;
    private static final int D3D11_SDK_VERSION = 7;
    private static final int DXGI_FORMAT_R8G8B8A8_UNORM = 28;
    private static final int DXGI_FORMAT_B8G8R8A8_UNORM = 87;
    private static final int D3D11_BIND_SHADER_RESOURCE_AND_RENDER_TARGET = 0x28;
    private static final int DXGI_USAGE_RENDER_TARGET_OUTPUT = 0x20;
    private static final int DXGI_SCALING_NONE = 1;
    private static final int DXGI_SWAP_EFFECT_FLIP_DISCARD = 4;
    private static final int SWAP_CHAIN_FLAGS = 0x840; // ALLOW_TEARING | FRAME_LATENCY_WAITABLE_OBJECT
    private static final int DXGI_PRESENT_ALLOW_TEARING = 0x200;
    private static final int D3D11_PRIMITIVE_TOPOLOGY_TRIANGLELIST = 4;
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int WGL_ACCESS_WRITE_DISCARD_NV = 0x2;
    private static final int FORMAT_MESSAGE_FLAGS = 0x100 | 0x1000 | 0x200; // ALLOCATE_BUFFER | FROM_SYSTEM | IGNORE_INSERTS

    /**
     * A full-screen triangle from SV_VertexID; v is flipped, as GL's rows run bottom to top.
     */
    static final String BLIT_SHADER = """
            Texture2D source : register(t0);
            SamplerState sourceSampler : register(s0);

            struct Vertex {
                float4 position : SV_Position;
                float2 uv : TEXCOORD0;
            };

            Vertex vs_main(uint id : SV_VertexID) {
                Vertex vertex;
                float2 corner = float2((id << 1) & 2, id & 2);
                vertex.position = float4(corner * float2(2, -2) + float2(-1, 1), 0, 1);
                vertex.uv = float2(corner.x, 1 - corner.y);
                return vertex;
            }

            float4 ps_main(Vertex vertex) : SV_Target {
                return source.Sample(sourceSampler, vertex.uv);
            }
            """;

    private final Device.DeviceImpl device;
    private final DeviceContext.DeviceContextImpl context;
    /**
     * WGL interop handle opened on this device; every shared texture registers with it, and close
     * closes it.
     */
    private final MemorySegment interopDevice;
    private final SwapChain2 swapChain;
    /**
     * Signalled by DXGI when the swap chain can take a new frame; waited on in
     * waitForSwapChainSignal and closed in close.
     */
    private final MemorySegment waitableObject;
    /**
     * View of back buffer 0; null after construction, after a resize and after close, and built
     * again by the next blit.
     */
    private @Nullable MemorySegment renderTargetView;
    /**
     * Sync interval for the next present; 0 until set, and 0 also requests tearing.
     */
    private int swapInterval;

    /**
     * hwnd is the native window; opening the interop device resolves WGL functions through
     * wglGetProcAddress, which needs the GL context current on this thread.
     */
    public SwapChainPresentation(long hwnd) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment ppDevice = arena.allocate(ADDRESS);
            MemorySegment ppContext = arena.allocate(ADDRESS);
            int flags = D3D11_CREATE_DEVICE_BGRA_SUPPORT
                    | (PerfectPresentationClient.config.useDxDebugLayer() ? D3D11_CREATE_DEVICE_DEBUG : 0);
            // With no adapter and no feature-level list, D3D11CreateDevice takes the default
            // adapter and its default levels; the chosen level is not asked for.
            check(D3D11Native.createDevice(NULL, D3D_DRIVER_TYPE_HARDWARE, NULL, flags, NULL, 0, D3D11_SDK_VERSION,
                    ppDevice, NULL, ppContext));
            device = Device.wrap(ppDevice.get(ADDRESS, 0));
            context = DeviceContext.wrap(ppContext.get(ADDRESS, 0));
            interopDevice = WglDxInterop.openDevice(device.comObject);

            MemorySegment pp = arena.allocate(ADDRESS);
            check(DxgiFactoryLoader.createFactory(DxgiFactory.iid(), pp));
            DxgiFactory factory = DxgiFactory.wrap(pp.get(ADDRESS, 0));
            // Arena memory starts zeroed, so width and height stay 0 and the swap chain takes the
            // window's client size.
            MemorySegment desc = DxgiSwapChainDesc.allocate(arena);
            // The back buffers are BGRA while shared textures are RGBA; the shader samples and
            // writes colours, so the hardware handles the channel order.
            DxgiSwapChainDesc.setFormat(desc, DXGI_FORMAT_B8G8R8A8_UNORM);
            SampleDesc.setCount(DxgiSwapChainDesc.getSampleDesc(desc), 1);
            SampleDesc.setQuality(DxgiSwapChainDesc.getSampleDesc(desc), 0);
            DxgiSwapChainDesc.setBufferUsage(desc, DXGI_USAGE_RENDER_TARGET_OUTPUT);
            // A flip-model swap chain needs at least two buffers and one sample per pixel.
            DxgiSwapChainDesc.setBufferCount(desc, 2);
            DxgiSwapChainDesc.setScaling(desc, DXGI_SCALING_NONE);
            DxgiSwapChainDesc.setSwapEffect(desc, DXGI_SWAP_EFFECT_FLIP_DISCARD);
            DxgiSwapChainDesc.setAlphaMode(desc, 0);
            // The same flags must be passed again to ResizeBuffers, which resizeSwapChain does
            // through this constant.
            DxgiSwapChainDesc.setFlags(desc, SWAP_CHAIN_FLAGS);
            check(factory.createSwapChain(device.comObject, MemorySegment.ofAddress(hwnd), desc, NULL, NULL, pp));
            SwapChain1 swapChain1 = SwapChain1.wrap(pp.get(ADDRESS, 0));
            // SwapChain2 gives the frame latency setting and the waitable object, which SwapChain1
            // lacks.
            check(swapChain1.queryInterface(SwapChain2.iid(), pp));
            swapChain = SwapChain2.wrap(pp.get(ADDRESS, 0));
            check(swapChain.setMaximumFrameLatency(1));
            waitableObject = swapChain.getFrameLatencyWaitableObject();
            // The factory and the SwapChain1 interface are no longer needed; the SwapChain2
            // reference from QueryInterface keeps the swap chain alive.
            factory.release();
            swapChain1.release();

            createBlitPipeline(arena);
        }
    }

    /**
     * Binds the whole fixed pipeline once on the immediate context; nothing else here rebinds
     * shaders, states or samplers, so every blit relies on these bindings.
     */
    private void createBlitPipeline(Arena arena) {
        // One out slot serves each created object; each pointer is read out right after its call,
        // before the slot is reused.
        MemorySegment pp = arena.allocate(ADDRESS);
        Blob vertexCode = compile(BLIT_SHADER, "vs_main", "vs_5_0");
        check(device.createVertexShader(vertexCode.getBufferPointer(), vertexCode.getBufferSize(), NULL, pp));
        vertexCode.release();
        MemorySegment vertexShader = pp.get(ADDRESS, 0);
        Blob pixelCode = compile(BLIT_SHADER, "ps_main", "ps_5_0");
        check(device.createPixelShader(pixelCode.getBufferPointer(), pixelCode.getBufferSize(), NULL, pp));
        pixelCode.release();
        MemorySegment pixelShader = pp.get(ADDRESS, 0);

        MemorySegment rasterizerDesc = RasterizerDesc.allocate(arena);
        RasterizerDesc.setFillMode(rasterizerDesc, 3); // D3D11_FILL_SOLID
        RasterizerDesc.setCullMode(rasterizerDesc, 1); // D3D11_CULL_NONE
        check(device.createRasterizerState(rasterizerDesc, pp));
        MemorySegment rasterizerState = pp.get(ADDRESS, 0);
        MemorySegment samplerDesc = SamplerDesc.allocate(arena);
        // Point sampling with clamping: when texture and back buffer are the same size, each pixel
        // copies one texel unchanged.
        SamplerDesc.setFilter(samplerDesc, 0); // D3D11_FILTER_MIN_MAG_MIP_POINT
        SamplerDesc.setAddressU(samplerDesc, 3); // D3D11_TEXTURE_ADDRESS_CLAMP
        SamplerDesc.setAddressV(samplerDesc, 3);
        SamplerDesc.setAddressW(samplerDesc, 3);
        check(device.createSamplerState(samplerDesc, pp));
        MemorySegment samplerState = pp.get(ADDRESS, 0);

        context.setPrimitiveTopology(D3D11_PRIMITIVE_TOPOLOGY_TRIANGLELIST);
        context.setVertexShader(vertexShader, NULL, 0);
        context.setRasterizerState(rasterizerState);
        context.setPixelShader(pixelShader, NULL, 0);
        // Sampler slot 0 matches register(s0); the blit puts the source view in slot 0, matching
        // register(t0).
        context.setSamplers(0, 1, arena.allocateFrom(ADDRESS, samplerState));
        // the context keeps what is bound to it
        Shader.wrap(vertexShader).release();
        Shader.wrap(pixelShader).release();
        RasterizerState.wrap(rasterizerState).release();
        SamplerState.wrap(samplerState).release();
    }

    /**
     * Compiles one entry point of an HLSL source; a source that does not compile throws with the compiler's message.
     */
    static Blob compile(String source, String entryPoint, String target) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment sourceData = arena.allocateFrom(source);
            MemorySegment ppCode = arena.allocate(ADDRESS);
            MemorySegment ppErrors = arena.allocate(ADDRESS);
            // The length leaves out the terminator that allocateFrom appends; no source name,
            // defines or include handler are given, and both flag words are 0.
            int hresult = D3DCompiler.compile(sourceData, sourceData.byteSize() - 1, NULL, NULL, NULL,
                    arena.allocateFrom(entryPoint), arena.allocateFrom(target), 0, 0, ppCode, ppErrors);
            MemorySegment errors = ppErrors.get(ADDRESS, 0);
            // The error blob may also hold warnings after a success, so it is read and released
            // either way; the method throws only when the HRESULT is negative.
            if (!errors.equals(NULL)) {
                Blob errorBlob = Blob.wrap(errors);
                // The blob's pointer has zero length, so it is resized to the blob's size before
                // the text is read up to its first NUL.
                String message = errorBlob.getBufferPointer().reinterpret(errorBlob.getBufferSize()).getString(0);
                errorBlob.release();
                if (hresult < 0) {
                    throw new IllegalStateException("The shader " + entryPoint + " (" + target + ") does not compile: " + message);
                }
            }
            check(hresult);
            // The caller owns the returned code blob and must release it.
            return Blob.wrap(ppCode.get(ADDRESS, 0));
        }
    }

    /**
     * Makes a one-mip, one-layer D3D texture with a view, registers it with a fresh GL texture
     * name and returns it locked for GL.
     */
    public SharedGlTexture createSharedTexture(@Nullable String label, int usage, TextureFormat format, int width, int height) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment desc = Texture2DDescLayout.allocateDesc(arena);
            Texture2DDescLayout.setWidth(desc, width);
            Texture2DDescLayout.setHeight(desc, height);
            Texture2DDescLayout.setMipLevels(desc, 1);
            Texture2DDescLayout.setArraySize(desc, 1);
            Texture2DDescLayout.setFormat(desc, dxgiFormat(format));
            SampleDesc.setCount(Texture2DDescLayout.getSampleDesc(desc), 1);
            SampleDesc.setQuality(Texture2DDescLayout.getSampleDesc(desc), 0);
            Texture2DDescLayout.setUsage(desc, 0); // D3D11_USAGE_DEFAULT
            // The shader-resource binding lets the view made below exist, and with it the blit's
            // sampling.
            Texture2DDescLayout.setBindFlags(desc, D3D11_BIND_SHADER_RESOURCE_AND_RENDER_TARGET);
            Texture2DDescLayout.setCpuAccessFlags(desc, 0);
            Texture2DDescLayout.setMiscFlags(desc, 0);
            MemorySegment pp = arena.allocate(ADDRESS);
            check(device.createTexture2D(desc, NULL, pp));
            MemorySegment texture = pp.get(ADDRESS, 0);
            check(device.createShaderResourceView(texture, NULL, pp));
            MemorySegment shaderResourceView = pp.get(ADDRESS, 0);
            // Registration below gives this new name the D3D texture as its storage.
            int name = GlStateManager._genTexture();
            // Write-discard access lets GL overwrite the texture without keeping earlier contents;
            // the returned handle serves lock, unlock and close.
            MemorySegment interopObject = WglDxInterop.registerObject(interopDevice, texture, name, GL_TEXTURE_2D,
                    WGL_ACCESS_WRITE_DISCARD_NV);
            // the view and the registration keep the texture
            Texture2D.wrap(texture).release();
            // One layer and one mip level, matching the D3D description above.
            SharedGlTexture shared = new SharedGlTexture(usage, label, format, width, height, 1, 1, name,
                    interopDevice, interopObject, shaderResourceView);
            // Registered objects start unlocked, that is with D3D, so the texture is locked once
            // before GL may use it.
            shared.lock();
            return shared;
        }
    }

    /**
     * For example, RGBA8 gives 28 (DXGI_FORMAT_R8G8B8A8_UNORM); any other format throws before any
     * D3D object is made.
     */
    private static int dxgiFormat(TextureFormat format) {
        return switch (format) {
            case RGBA8 -> DXGI_FORMAT_R8G8B8A8_UNORM;
            default -> throw new IllegalArgumentException("No DXGI format for " + format);
        };
    }

    public void blitSharedTextureToSwapChain(SharedGlTexture src) {
        // src must be locked for GL on entry; once this unlock succeeds, the finally block locks
        // it again even when a later call throws.
        src.unlock();
        try (Arena arena = Arena.ofConfined()) {
            // In a D3D11 flip-model swap chain, buffer 0 always refers to the current back buffer,
            // so one view serves every frame until a resize.
            if (renderTargetView == null) {
                MemorySegment pp = arena.allocate(ADDRESS);
                check(swapChain.getBuffer(0, Texture2D.iid(), pp));
                MemorySegment backBuffer = pp.get(ADDRESS, 0);
                check(device.createRenderTargetView(backBuffer, NULL, pp));
                renderTargetView = pp.get(ADDRESS, 0);
                MemorySegment desc = Texture2DDescLayout.allocateDesc(arena);
                Texture2D buffer = Texture2D.wrap(backBuffer);
                buffer.getDesc(desc);
                MemorySegment viewport = ViewportDesc.allocate(arena);
                // The viewport takes the back buffer's real size, e.g. 1280x720 after
                // resizeSwapChain(1280, 720); the source size does not matter, as the uvs span the
                // whole texture.
                ViewportDesc.setWidth(viewport, Texture2DDescLayout.getWidth(desc));
                ViewportDesc.setHeight(viewport, Texture2DDescLayout.getHeight(desc));
                ViewportDesc.setMaxDepth(viewport, 1.0F);
                context.setViewports(1, viewport);
                // The render target view keeps its own reference, so the one from GetBuffer is
                // released.
                buffer.release();
            }
            context.setShaderResources(0, 1, arena.allocateFrom(ADDRESS, src.shaderResourceView()));
            // Rebound on every blit, because releaseRenderTargetView unbinds it; no depth-stencil
            // view is used.
            context.setRenderTargets(1, arena.allocateFrom(ADDRESS, renderTargetView), NULL);
            // Three vertices and no vertex buffer: ids 0, 1 and 2 give corners (0,0), (2,0) and
            // (0,2). These become clip positions (-1,1), (3,1) and (-1,-3), with uvs (0,1), (2,1)
            // and (0,-1). The triangle's on-screen part covers the viewport exactly, with uv from
            // 0 to 1.
            context.draw(3, 0);
        } finally {
            src.lock();
        }
    }

    public void setSwapInterval(int interval) {
        swapInterval = interval;
    }

    public void present() {
        // DXGI accepts the tearing flag only with sync interval 0, so 1 gives present(1, 0) and 0
        // gives present(0, DXGI_PRESENT_ALLOW_TEARING).
        check(swapChain.present(swapInterval, swapInterval == 0 ? DXGI_PRESENT_ALLOW_TEARING : 0));
    }

    public void resizeSwapChain(int width, int height) {
        releaseRenderTargetView();
        // Buffer count 0 and format 0 keep the current ones; the view must be gone before this
        // call, or the resize fails.
        check(swapChain.resizeBuffers(0, width, height, 0, SWAP_CHAIN_FLAGS));
    }

    /**
     * Unbinds and releases the view of the back buffer: DXGI resizes no buffer that a view or a binding still holds.
     */
    private void releaseRenderTargetView() {
        if (renderTargetView != null) {
            try (Arena arena = Arena.ofConfined()) {
                // A one-element array holding NULL unbinds the render target, so no binding still
                // holds the old buffer.
                context.setRenderTargets(1, arena.allocateFrom(ADDRESS, NULL), NULL);
            }
            RenderTargetView.wrap(renderTargetView).release();
            renderTargetView = null;
        }
    }

    /**
     * Waits up to a second for the swap chain to take a new frame (KERNEL32: Windows only).
     */
    public void waitForSwapChainSignal() {
        try (Arena arena = Arena.ofConfined()) {
            // Space in which the call records GetLastError right after it returns, before other
            // code can change it.
            MemorySegment lastErrorState = arena.allocate(Linker.Option.captureStateLayout());
            int result = windows.win32.system.threading.Apis.WaitForSingleObject(lastErrorState, waitableObject, 1000);
            // Only WAIT_FAILED throws; a timeout after 1000 ms or an abandoned wait only logs, so
            // the caller goes on rendering.
            if (result == WAIT_EVENT.WAIT_FAILED) {
                int error = lastError(lastErrorState);
                throw new IllegalStateException(String.format("Waiting for the swap chain failed: 0x%08X %s", error, systemMessage(error)));
            } else if (result == WAIT_EVENT.WAIT_TIMEOUT || result == WAIT_EVENT.WAIT_ABANDONED) {
                LOGGER.warn("Waiting for the swap chain ended without its signal: {}", result == WAIT_EVENT.WAIT_TIMEOUT ? "timed out" : "abandoned");
            }
        }
    }

    /**
     * Releases the presentation (KERNEL32: Windows only).
     */
    public void close() {
        // Pending commands are flushed first. Then the view, the waitable handle, the swap chain
        // and the interop device are freed, then the context, and the device last.
        context.flush();
        releaseRenderTargetView();
        try (Arena arena = Arena.ofConfined()) {
            Apis.CloseHandle(arena.allocate(Linker.Option.captureStateLayout()), waitableObject);
        }
        swapChain.release();
        WglDxInterop.closeDevice(interopDevice);
        context.release();
        device.release();
    }

    /**
     * Throws for a failed HRESULT, with its code and the system's text for it.
     */
    private static void check(int hresult) {
        // A set sign bit marks failure, so S_OK and other success codes pass silently.
        if (hresult < 0) {
            throw new IllegalStateException(String.format("HRESULT 0x%08X: %s", hresult, systemMessage(hresult)));
        }
    }

    private static int lastError(MemorySegment lastErrorState) {
        // The layout names GetLastError on Windows only, so the handle is made where it is read.
        return (int) Linker.Option.captureStateLayout()
                .varHandle(MemoryLayout.PathElement.groupElement("GetLastError"))
                .get(lastErrorState, 0L);
    }

    private static String systemMessage(int code) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment lastErrorState = arena.allocate(Linker.Option.captureStateLayout());
            MemorySegment ppBuffer = arena.allocate(ADDRESS);
            // FORMAT_MESSAGE_ALLOCATE_BUFFER makes the system write a pointer to a buffer it
            // allocates into ppBuffer; language 0 lets the system choose.
            int length = ErrorMessageFormatter.formatMessage(lastErrorState, FORMAT_MESSAGE_FLAGS, NULL, code, 0,
                    ppBuffer, 0, NULL);
            if (length == 0) {
                // A length of 0 means the system has no text; the error that formatting itself
                // recorded is shown instead.
                return "(no text for it: 0x" + Integer.toHexString(lastError(lastErrorState)) + ")";
            }
            MemorySegment buffer = ppBuffer.get(ADDRESS, 0);
            // The pointer arrives with zero size, so it is widened to length + 1 UTF-16 units of
            // two bytes each, e.g. 20 characters give 42 bytes; strip drops the trailing line
            // break.
            String message = buffer.reinterpret((length + 1) * 2L).getString(0, StandardCharsets.UTF_16LE).strip();
            // The system allocated this buffer, so it is freed with LocalFree once the string is
            // copied out.
            Apis.LocalFree(lastErrorState, buffer);
            return message;
        }
    }

}
