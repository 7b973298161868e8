/*
 * Streams an RGB PNG of any allowed height without holding the whole image in memory. write emits
 * the signature and IHDR, then asks the Painter for one strip of up to SEGMENT_HEIGHT rows at a
 * time. It turns each strip into filter-0 scanlines and feeds them through a Deflater into Idat,
 * which cuts the compressed bytes into IDAT chunks. IEND is written last. Only one strip bitmap
 * and one reused pixel buffer exist at any moment.
 */
package org.dornebex.yixue.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class StripPng {
    /**
     * This sets the strip height and the pixel buffer size; at width 1200 the buffer holds 1200 ×
     * 768 = 921,600 ints.
     */
    static final int SEGMENT_HEIGHT = 768;
    static final int MAX_HEIGHT = 1_000_000;

    /**
     * Compressed bytes collect in a 64 KiB buffer, and each full buffer is emitted as one IDAT
     * chunk. close only flushes and leaves the destination open, so write can still append IEND
     * after the try block closes the deflating stream.
     */
    static final class Idat extends OutputStream {
        final OutputStream out;
        final byte[] buffer = new byte[65536];
        int count;

        Idat(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            if (count == buffer.length) flush();
            buffer[count++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int offset, int length) throws IOException {
            while (length > 0) {
                // Large writes are split at buffer boundaries; 70,000 bytes into an empty buffer
                // emit one 65,536-byte chunk, leaving 4,464 bytes buffered.
                int chunk = Math.min(length, buffer.length - count);
                System.arraycopy(b, offset, buffer, count, chunk);
                count += chunk;
                offset += chunk;
                length -= chunk;
                if (count == buffer.length) flush();
            }
        }

        @Override
        public void flush() throws IOException {
            // An empty buffer emits nothing, so a flush never produces a zero-length IDAT chunk.
            if (count > 0) {
                chunk(out, "IDAT", buffer, count);
                count = 0;
            }
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }

    /**
     * The implementation draws image rows offset through offset + rows - 1 onto a canvas whose
     * origin is the top-left of that strip.
     */
    interface Painter {
        void draw(Canvas canvas, int offset, int rows);
    }

    static void write(int width, int height, OutputStream destination,
                      Painter painter) throws IOException {
        if (width < 1 || height < 1 || height > MAX_HEIGHT) {
            throw new IllegalArgumentException("所选经文图片过长，请减少选择或复制完整文字。");
        }
        // This is the fixed eight-byte PNG signature, which must come before every chunk.
        destination.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        // Bit depth 8, colour type 2 (RGB), deflate, adaptive filtering, no interlace.
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        // The IHDR payload is exactly 13 bytes: a 4-byte width, a 4-byte height and the five
        // format bytes.
        chunk(destination, "IHDR", header.toByteArray(), 13);

        // When a Deflater is supplied by the caller, closing the stream does not end it, hence the
        // explicit end in the finally block that releases its native memory.
        Deflater deflater = new Deflater(6);
        try (DeflaterOutputStream compressed = new DeflaterOutputStream(
                new Idat(destination), deflater, 8192)) {
            byte[] row = new byte[width * 3 + 1];
            int[] buffer = new int[width * SEGMENT_HEIGHT];
            for (int offset = 0; offset < height;) {
                // The last strip may be shorter; a height of 2000 gives strips of 768, 768 and 464
                // rows.
                int rows = Math.min(SEGMENT_HEIGHT, height - offset);
                Bitmap segment = Bitmap.createBitmap(width, rows,
                        Bitmap.Config.ARGB_8888);
                try {
                    painter.draw(new Canvas(segment), offset, rows);
                    // The buffer is sized for a full strip; a short final strip fills only its
                    // first width × rows entries.
                    segment.getPixels(buffer, 0, width, 0, 0, width, rows);
                    // Each scanline: filter byte 0, then RGB triples.
                    for (int y = 0; y < rows; y++) {
                        row[0] = 0;
                        for (int x = 0; x < width; x++) {
                            int color = buffer[y * width + x];
                            int at = 1 + x * 3;
                            // Each pixel is packed ARGB; the shifts and byte casts pull out red,
                            // green and blue, and alpha is dropped.
                            row[at] = (byte) (color >> 16);
                            row[at + 1] = (byte) (color >> 8);
                            row[at + 2] = (byte) color;
                        }
                        compressed.write(row);
                    }
                } finally {
                    // The bitmap is recycled even when the painter throws, so its pixel memory is
                    // freed at once.
                    segment.recycle();
                }
                offset += rows;
            }
        } finally {
            deflater.end();
        }
        chunk(destination, "IEND", new byte[0], 0);
    }

    /**
     * A chunk is written as length, type, data and a CRC32 computed over the type and data only,
     * as PNG requires. The DataOutputStream is a thin wrapper and is not closed, so out stays
     * open.
     */
    static void chunk(OutputStream out, String type, byte[] data,
                      int length) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        chunk.writeInt(length);
        chunk.write(name);
        chunk.write(data, 0, length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data, 0, length);
        chunk.writeInt((int) crc.getValue());
    }
}
