/*
 * Writes a bitmap as an uncompressed 24-bit BMP, drops alpha, and builds the whole file in a
 * ByteBuffer before writing it in one call.
 */
package com.sellenor.afriquelive.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saves a bitmap as a 24-bit BMP file.
 */
public class AndroidBmpUtil {

    /**
     * Returns whether the file was written.
     */
    public boolean save(Bitmap bitmap, String path) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // BMP rows are padded to a multiple of four bytes: width 5 gives 15 bytes, rounded up to
        // 16.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        // The 54 bytes are the 14-byte file header plus the 40-byte info header, and BMP fields
        // are little-endian.
        ByteBuffer buffer = ByteBuffer.allocate(54 + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 'B').put((byte) 'M').putInt(54 + imageSize).putInt(0).putInt(54);
        buffer.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
        int[] row = new int[width];
        // A positive height means bottom-up rows, so the bitmap's last row is written first.
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                // An ARGB int holds blue, green and red in its three low bytes, which is the order
                // BMP stores.
                buffer.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
            }
            for (int pad = width * 3; pad < rowSize; pad++) buffer.put((byte) 0);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(buffer.array());
            return true;
        } catch (IOException e) {
            // Any write failure gives false rather than an exception.
            return false;
        }
    }
}
