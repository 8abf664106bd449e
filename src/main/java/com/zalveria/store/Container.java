/*
 * Converts between raw bytes and the stored container form that Index uses for archives and
 * reference tables. compress runs the codec chosen by the compression byte and prefixes the
 * lengths; decompress reads that prefix back and inflates the data. Neither method keeps state.
 */
package com.zalveria.store;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The stored form of an archive or a reference table: compression (0 none, 1 bzip2, 2 gzip), the
 * compressed length, the uncompressed length when compressed, then the data. bzip2 data is stored
 * without its "BZh1" header.
 */
class Container {

    private static final byte[] BZIP2_HEADER = {'B', 'Z', 'h', '1'};

    static byte[] compress(int compression, byte[] data) throws IOException {
        byte[] packed = data;
        if (compression != 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Block size 1 makes the bzip2 stream begin with exactly the 4 header bytes that are
            // cut off below.
            try (OutputStream out = compression == 1 ? new BZip2CompressorOutputStream(bytes, 1) : new GZIPOutputStream(bytes)) {
                out.write(data);
            }
            packed = bytes.toByteArray();
            if (compression == 1) {
                packed = Arrays.copyOfRange(packed, BZIP2_HEADER.length, packed.length);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(compression);
        // Example: 100 bytes that gzip to 60 give a container of 1 + 4 + 4 + 60 = 69 bytes, while
        // stored uncompressed they give 1 + 4 + 100 = 105.
        out.writeInt(packed.length);
        if (compression != 0) {
            out.writeInt(data.length);
        }
        out.write(packed);
        return bytes.toByteArray();
    }

    static byte[] decompress(byte[] container) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(container);
        // Any value other than 0 or 1 is read as gzip.
        int compression = in.get();
        int length = in.getInt();
        if (compression == 0) {
            // Reading stops at the stated length, so the 2-byte revision that Index appends after
            // a container is ignored.
            return Arrays.copyOfRange(container, 5, 5 + length);
        }
        InputStream packed = new ByteArrayInputStream(container, 9, length);
        // The cut-off header is fed back in front so the bzip2 decoder sees a complete stream.
        try (InputStream data = compression == 1
                ? new BZip2CompressorInputStream(new SequenceInputStream(new ByteArrayInputStream(BZIP2_HEADER), packed))
                : new GZIPInputStream(packed)) {
            return data.readAllBytes();
        }
    }
}
