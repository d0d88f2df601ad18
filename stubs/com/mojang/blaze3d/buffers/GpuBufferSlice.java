// Stand-in for Mojang's GpuBufferSlice: holds the MappedView that a mapped GpuBuffer hands out.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBufferSlice {
    /** A mapped view of a buffer's bytes; closing it unmaps. */
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        /**
         * Does nothing here; Mojang's view unmaps the buffer.
         */
        @Override
        public void close() {
        }
    }
}
