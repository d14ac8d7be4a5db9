package com.github.evmera.perfect_presentation.client;

import com.github.evmera.perfect_presentation.internal.D3D11Native;
import com.github.evmera.perfect_presentation.internal.D3DCompiler;
import com.github.evmera.perfect_presentation.internal.DeviceContext;
import com.github.evmera.perfect_presentation.internal.DxgiFactory;
import com.github.evmera.perfect_presentation.internal.DxgiFactoryLoader;
import com.github.evmera.perfect_presentation.internal.DxgiSwapChainDesc;
import com.github.evmera.perfect_presentation.internal.SampleDesc;
import com.github.evmera.perfect_presentation.internal.SwapChain1;
import com.github.evmera.perfect_presentation.internal.SwapChain2;
import com.github.evmera.perfect_presentation.internal.Texture2DDescLayout;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWNativeWin32;

import static java.lang.foreign.MemorySegment.NULL;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the mod does through the GL backend as the game makes it; what reaches D3D is read from the Windows stand-ins' trace.
 */
class SwapChainPresentationTest {

    /**
     * If WINDOWS_STANDIN_TRACE is unset, getenv gives null and Path.of throws while the class
     * initializes, so no test here can run.
     */
    private static final Path TRACE = Path.of(System.getenv("WINDOWS_STANDIN_TRACE"));

    /**
     * Builds a new GpuDevice on a new GlDevice for window handle 1, which is the same handle the
     * bindings test gives glfwGetWin32Window.
     */
    private static GpuDeviceBackendExtensions glBackend() {
        return PerfectPresentationClient.getBackendExtensions(new GpuDevice(new GlDevice(1L, null, null)));
    }

    /**
     * A trace file that does not exist yet counts as empty, so the later read starts at its
     * beginning.
     */
    private static long traceMark() throws IOException {
        return Files.exists(TRACE) ? Files.size(TRACE) : 0;
    }

    /** The trace lines written since the mark. */
    private static List<String> traceSince(long mark) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(TRACE.toFile(), "r")) {
            // This is the number of bytes appended since the mark: a mark of 1200 on a 1450-byte
            // file reads 250 bytes.
            byte[] bytes = new byte[(int) (file.length() - mark)];
            file.seek(mark);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8).lines().toList();
        }
    }

    /** Asserts that the lines hold each expected line, in this order. */
    private static void assertInOrder(List<String> lines, String... expected) {
        // at is the index just past the previous match, so each expected line must come after it,
        // and an expected line listed twice needs a second occurrence.
        int at = 0;
        for (String line : expected) {
            // The sublist index counts from at, hence at += found + 1. Expecting A then B in [A,
            // x, B] finds A at 0 (at = 1), then B at 1 of [x, B] (at = 3).
            int found = lines.subList(at, lines.size()).indexOf(line);
            assertTrue(found >= 0, "no \"" + line + "\" in order in " + lines);
            at += found + 1;
        }
    }

    @Test
    void makingTheGlBackendMakesThePresentationForItsWindow() throws IOException {
        // The mark is taken before glBackend(), so the slice holds everything that making the
        // backend traces: the D3D device and its GL interop device first, then the swap chain.
        long mark = traceMark();
        glBackend();
        // In the swap chain line, format 87 is DXGI's B8G8R8A8_UNORM, and flags 0x840 combine
        // FRAME_LATENCY_WAITABLE_OBJECT (0x40) with ALLOW_TEARING (0x800). The QueryInterface that
        // follows reaches the swap chain interface that SetMaximumFrameLatency needs.
        assertInOrder(traceSince(mark),
                "glfwGetWin32Window window",
                "D3D11CreateDevice driver=1 flags=0x22 levels=0 sdk=7", // BGRA support, and the debug layer in development
                "wglDXOpenDeviceNV Device",
                "CreateSwapChainForHwnd 854x480 format=87 buffers=2 scaling=1 swap_effect=4 flags=0x840",
                "QueryInterface SwapChain -> S_OK",
                "SetMaximumFrameLatency 1",
                "CreateVertexShader vs_5_0 vs_main",
                "CreatePixelShader ps_5_0 ps_main",
                "CreateRasterizerState fill=3 cull=1",
                "CreateSamplerState filter=0 address=3,3,3",
                "IASetPrimitiveTopology 4");
    }

    @Test
    void sharedTexturesAreD3DTexturesRegisteredWithGl() throws IOException {
        GpuDeviceBackendExtensions backend = glBackend();
        long mark = traceMark();
        // Three label forms are tried: a plain String, a Supplier of the label, and a null
        // Supplier. Its cast picks the Supplier overload, since a bare null would match both
        // overloads.
        GpuTexture named = backend.perfect_presentation$createSharedTexture("Main / Color", 0, TextureFormat.RGBA8, 320, 240);
        GpuTexture supplied = backend.perfect_presentation$createSharedTexture(() -> "Supplied", 0, TextureFormat.RGBA8, 64, 32);
        GpuTexture unnamed = backend.perfect_presentation$createSharedTexture((java.util.function.Supplier<String>) null, 0, TextureFormat.RGBA8, 16, 16);

        assertEquals("Main / Color", named.getLabel());
        assertEquals(TextureFormat.RGBA8, named.getFormat());
        assertEquals(320, named.getWidth(0));
        assertEquals(240, named.getHeight(0));
        assertEquals("Supplied", supplied.getLabel());
        assertEquals(64, supplied.getWidth(0));
        assertNull(unnamed.getLabel());
        int name = ((SharedGlTexture) named).glId();
        // Format 28 is DXGI's R8G8B8A8_UNORM, and bind 0x28 is shader resource (0x8) plus render
        // target (0x20). The texture ends registered with GL and locked, the state in which GL may
        // render into it under WGL_NV_DX_interop.
        assertInOrder(traceSince(mark),
                "CreateTexture2D 320x240 format=28 bind=0x28",
                "CreateShaderResourceView of 320x240",
                "wglDXRegisterObjectNV name=" + name + " type=0xde1 access=0x2 320x240",
                "wglDXLockObjectsNV name=" + name,
                "CreateTexture2D 64x32 format=28 bind=0x28");
    }

    @Test
    void aBlitDrawsTheUnlockedTextureIntoTheBackBuffer() throws IOException {
        GpuDeviceBackendExtensions backend = glBackend();
        SharedGlTexture texture = (SharedGlTexture) backend.perfect_presentation$createSharedTexture("Main / Color", 0, TextureFormat.RGBA8, 854, 480);
        long mark = traceMark();
        backend.perfect_presentation$blitSharedTextureToSwapChain(texture);
        // D3D may use a shared object only while GL has it unlocked. So the blit unlocks the
        // texture, takes back buffer 0, draws 3 vertices with a viewport the size of that buffer,
        // and then locks the texture again for GL.
        assertInOrder(traceSince(mark),
                "wglDXUnlockObjectsNV name=" + texture.glId(),
                "GetBuffer 0 854x480 format=87",
                "RSSetViewports count=1 854x480 at 0,0 depth 0..1",
                "Draw 3 from 0 topology=4 shaders=bound target=854x480 viewport=854x480 source=854x480",
                "wglDXLockObjectsNV name=" + texture.glId());
    }

    @Test
    void presentTearsOnlyWithoutVsync() throws IOException {
        GpuDeviceBackendExtensions backend = glBackend();
        long mark = traceMark();
        // The slice must equal the two Present lines exactly, so setSwapInterval itself traces
        // nothing. Interval 1 presents with sync 1 and no flags; interval 0 presents with sync 0
        // and 0x200, DXGI's PRESENT_ALLOW_TEARING.
        backend.perfect_presentation$setSwapInterval(1);
        backend.perfect_presentation$swapChainPresent();
        backend.perfect_presentation$setSwapInterval(0);
        backend.perfect_presentation$swapChainPresent();
        assertEquals(List.of("Present sync=1 flags=0x0", "Present sync=0 flags=0x200"), traceSince(mark));
    }

    @Test
    void afterAResizeTheNextBlitDrawsAtTheNewSize() throws IOException {
        GpuDeviceBackendExtensions backend = glBackend();
        SharedGlTexture texture = (SharedGlTexture) backend.perfect_presentation$createSharedTexture("Main / Color", 0, TextureFormat.RGBA8, 854, 480);
        backend.perfect_presentation$blitSharedTextureToSwapChain(texture);
        // The mark follows the first blit, so the GetBuffer and Draw lines checked below come from
        // the blit after the resize.
        long mark = traceMark();
        backend.perfect_presentation$resizeSwapChain(1280, 720);
        backend.perfect_presentation$blitSharedTextureToSwapChain(texture);
        // ResizeBuffers keeps the buffer count, format and flags the swap chain was created with.
        // The target and viewport take the new 1280x720, while the source stays the texture's
        // 854x480.
        assertInOrder(traceSince(mark),
                "ResizeBuffers 1280x720 count=2 format=87 flags=0x840",
                "GetBuffer 0 1280x720 format=87",
                "Draw 3 from 0 topology=4 shaders=bound target=1280x720 viewport=1280x720 source=854x480");
    }

    @Test
    void aShaderWithoutItsEntryPointThrowsWithTheCompilersText() {
        // Renaming every ps_main in the source to main leaves no function of that name. Compiling
        // with ps_main as the entry point therefore fails, and the exception's message carries the
        // compiler's error text.
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> SwapChainPresentation.compile(SwapChainPresentation.BLIT_SHADER.replace("ps_main", "main"), "ps_main", "ps_5_0"));
        assertTrue(failure.getMessage().contains("error X3501: 'ps_main': entrypoint not found"), failure.getMessage());
    }

    @Test
    void theD3DBindingsPassOnWhatTheyAreGiven() throws IOException {
        // The bindings are called directly, with values unlike those the backend uses (driver 5,
        // topology 5, latency 3). That way each trace line shows an argument passed on unchanged.
        long mark = traceMark();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment pp = arena.allocate(ADDRESS);
            MemorySegment ppContext = arena.allocate(ADDRESS);
            MemorySegment level = arena.allocate(JAVA_INT);
            assertEquals(0, D3D11Native.createDevice(NULL, 5, NULL, 0, arena.allocateFrom(JAVA_INT, 0xa000), 1, 7, pp, level, ppContext));
            assertEquals(0xa000, level.get(JAVA_INT, 0));
            MemorySegment device = pp.get(ADDRESS, 0);
            DeviceContext.DeviceContextImpl context = DeviceContext.wrap(ppContext.get(ADDRESS, 0));
            // No shaders or render target are bound on this bare context, which is why the
            // expected Draw line reads shaders=missing and target=0x0.
            context.setPrimitiveTopology(5); // TRIANGLESTRIP
            context.draw(4, 2);
            context.flush();

            MemorySegment source = arena.allocateFrom(SwapChainPresentation.BLIT_SHADER);
            // The length is byteSize() - 1 because allocateFrom(String) appends a NUL terminator
            // that is not part of the shader source. The compile result is checked only through
            // its trace line.
            D3DCompiler.compile(source, source.byteSize() - 1, NULL, NULL, NULL, arena.allocateFrom("vs_main"),
                    arena.allocateFrom("vs_5_0"), 0x5, 0x0, pp, arena.allocate(ADDRESS));

            // pp is reused as the out slot for each new interface, so every pp.get reads the
            // pointer that the call just before it wrote.
            assertEquals(0, DxgiFactoryLoader.createFactory(DxgiFactory.iid(), pp));
            MemorySegment desc = DxgiSwapChainDesc.allocate(arena);
            DxgiSwapChainDesc.setBufferCount(desc, 2);
            SampleDesc.setCount(DxgiSwapChainDesc.getSampleDesc(desc), 1);
            DxgiSwapChainDesc.setFlags(desc, 0x40); // FRAME_LATENCY_WAITABLE_OBJECT
            MemorySegment hwnd = MemorySegment.ofAddress(GLFWNativeWin32.glfwGetWin32Window(1L));
            assertEquals(0, DxgiFactory.wrap(pp.get(ADDRESS, 0)).createSwapChain(device, hwnd, desc, NULL, NULL, pp));
            assertEquals(0, SwapChain1.wrap(pp.get(ADDRESS, 0)).queryInterface(SwapChain2.iid(), pp));
            assertEquals(0, SwapChain2.wrap(pp.get(ADDRESS, 0)).setMaximumFrameLatency(3));

            MemorySegment texture = Texture2DDescLayout.allocateDesc(arena);
            Texture2DDescLayout.setMipLevels(texture, 4);
            Texture2DDescLayout.setArraySize(texture, 2);
            Texture2DDescLayout.setUsage(texture, 3); // STAGING
            Texture2DDescLayout.setCpuAccessFlags(texture, 0x20000); // READ
            Texture2DDescLayout.setMiscFlags(texture, 0x2); // SHARED
            // Offsets 8, 12, 28, 36 and 40 are MipLevels, ArraySize, Usage, CPUAccessFlags and
            // MiscFlags in D3D11_TEXTURE2D_DESC. The raw reads prove that each setter writes where
            // the struct expects it.
            assertArrayEquals(new int[] {4, 2, 3, 0x20000, 0x2},
                    new int[] {texture.get(JAVA_INT, 8), texture.get(JAVA_INT, 12), texture.get(JAVA_INT, 28), texture.get(JAVA_INT, 36), texture.get(JAVA_INT, 40)});
        }
        List<String> trace = traceSince(mark);
        assertInOrder(trace,
                "D3D11CreateDevice driver=5 flags=0x0 levels=1 sdk=7",
                "IASetPrimitiveTopology 5",
                "Draw 4 from 2 topology=5 shaders=missing target=0x0 viewport=0x0 source=0x0",
                "Flush",
                "D3DCompile entry=vs_main target=vs_5_0 flags=0x5,0x0 -> S_OK",
                "SetMaximumFrameLatency 3");
        assertFalse(trace.contains("ClearState"), "a flush clears no state");
    }

}
