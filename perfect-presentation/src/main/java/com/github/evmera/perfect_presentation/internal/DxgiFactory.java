/*
 * Wraps a native COM factory object so Java code can call its swap-chain creation entry through
 * the Foreign Function and Memory API. wrap narrows the object pointer to its first 8 bytes, which
 * hold the vtable pointer. createSwapChain reads function slot 15 from that 25-entry table and
 * passes it, with the object itself, to one unbound downcall handle. Shared address layouts give
 * native argument pointers fixed target sizes and alignments, and the interface ID lives in a
 * static 16-byte segment.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

import static java.lang.foreign.MemoryLayout.PathElement.dereferenceElement;
import static java.lang.foreign.MemoryLayout.PathElement.groupElement;
import static java.lang.foreign.MemoryLayout.PathElement.sequenceElement;
import static java.lang.foreign.MemoryLayout.sequenceLayout;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * IDXGIFactory2; createSwapChain calls CreateSwapChainForHwnd.
 */
public interface DxgiFactory extends DxgiFactory1 {

	static DxgiFactory wrap(MemorySegment comObject) {
		// Resizing to 8 bytes makes the segment exactly cover the vtable pointer field, which
		// vtableHandle dereferences.
		return new DxgiFactoryImpl(comObject.reinterpret(8L));
	}

	static MemorySegment iid() {
		return Iid.iid;
	}

	/**
	 * Returns the native int result unchanged, so failure codes must be checked by the caller.
	 */
	int createSwapChain(
			MemorySegment pDevice,
			MemorySegment hWnd,
			MemorySegment pDesc,
			MemorySegment pFullscreenDesc,
			MemorySegment pRestrictToOutput,
			MemorySegment ppSwapChain);

	/**
	 * The pointed-to table has 25 address slots, so any index from 0 to 24 passes the bounds
	 * check.
	 */
	StructLayout vtableLayout = MemoryLayout.structLayout(
			ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(25, ADDRESS)).withName("vtable")
	);

	AddressLayout vtablePointer = ADDRESS.withTargetLayout(vtableLayout);

	AddressLayout fullscreenDescPointer = createFullscreenDescPointer();

	private static AddressLayout createFullscreenDescPointer() {
		ADDRESS.withTargetLayout(sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
		ADDRESS.withTargetLayout(sequenceLayout(8, JAVA_BYTE).withByteAlignment(4));
		ADDRESS.withTargetLayout(sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
		// Accesses through this pointer are checked against a 20-byte, 4-aligned block.
		return ADDRESS.withTargetLayout(sequenceLayout(20, JAVA_BYTE).withByteAlignment(4));
	}

	// Builds a pointer layout to a 72-byte, 8-aligned block; the result is not kept.
	private static boolean initLayouts() {
		ADDRESS.withTargetLayout(sequenceLayout(72, JAVA_BYTE).withByteAlignment(8));
		return true;
	}

	final class Iid {

		/**
		 * An automatic arena frees memory only once the segment is unreachable, and the static
		 * field keeps it alive.
		 */
		private static final Arena arena = Arena.ofAuto();
		private static final MemorySegment iid;

		// Interface GUID stored as two little-endian 64-bit halves.
		static {
			MemorySegment segment = arena.allocate(16L, 8L);
			segment.set(JAVA_LONG, 0L, 5496890126791883292L);
			segment.set(JAVA_LONG, 8L, -3411979219507957625L);
			iid = segment;
		}

	}

	final class Downcalls {

		private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
				JAVA_INT,
				vtablePointer,
				pointerToPointer,
				ADDRESS,
				swapChainDescPointer,
				fullscreenDescPointer,
				pointerToPointer,
				pointerToPointer);

		/**
		 * Because no address is bound, the handle takes the target function pointer as an extra
		 * leading argument, so one handle serves any object.
		 */
		private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);

	}

	final class DxgiFactoryImpl extends Impl implements DxgiFactory {

		/**
		 * Its coordinates are the object segment, a base offset and the table index.
		 */
		private static final VarHandle vtableHandle = DxgiFactory.vtableLayout.varHandle(
				groupElement("vtable"), dereferenceElement(), sequenceElement());

		protected DxgiFactoryImpl(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public final int createSwapChain(MemorySegment pDevice, MemorySegment hWnd, MemorySegment pDesc, MemorySegment pFullscreenDesc, MemorySegment pRestrictToOutput, MemorySegment ppSwapChain) {
			try {
				// The explicit MemorySegment cast is required because invokeExact must see exactly
				// the descriptor's types.
				return (int) Downcalls.handle.invokeExact(
						(MemorySegment) vtableHandle.get(comObject, 0L, 15L),
						comObject,
						pDevice,
						hWnd,
						pDesc,
						pFullscreenDesc,
						pRestrictToOutput,
						ppSwapChain);
			} catch (Throwable ex) {
				// Wraps the Throwable that invokeExact may throw, so callers see an unchecked
				// exception.
				throw new RuntimeException(ex);
			}
		}


	}

	/**
	 * Type for pDesc: a 48-byte block aligned to 4 bytes.
	 */
	AddressLayout swapChainDescPointer = ADDRESS.withTargetLayout(sequenceLayout(48, JAVA_BYTE).withByteAlignment(4));

	/**
	 * Evaluated when the interface initializes, and the value is always true.
	 */
	boolean layoutsInitialized = initLayouts();

}
