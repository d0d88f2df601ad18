// Stand-in for Mojang's GpuBuffer: a plain byte buffer of the asked size, mapped for reading as a view.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    private final int usage;
    private ByteBuffer data;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.data = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.capacity();
    }

    /**
     * Flags and usage go unchecked here; Mojang's encoder refuses mappings the usage forbids.
     */
    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (data == null) throw new IllegalStateException("buffer is closed");
        return new GpuBufferSlice.MappedView(data.duplicate().order(ByteOrder.LITTLE_ENDIAN));
    }

    /** Writes into the buffer at offset (the stand-in device's copies use it). */
    public void write(long offset, ByteBuffer src) {
        data.put(Math.toIntExact(offset), src, src.position(), src.remaining());
    }

    public boolean isClosed() {
        return data == null;
    }

    @Override
    public void close() {
        data = null;
    }
}
