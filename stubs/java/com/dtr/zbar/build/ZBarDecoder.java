/*
 * Stand-in for the ZBar barcode decoder (com.dtr.zbar.build.ZBarDecoder). No registry serves it.
 * This stand-in hands the work on to zxing core: it reads 1D barcodes and QR codes from the
 * luminance (Y) plane of a camera preview frame in NV21 format, inside a crop rectangle.
 */
package com.dtr.zbar.build;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ZBarDecoder {
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * Decodes the code found in the rectangle (cropX, cropY, cropW, cropH) of a width x height
     * frame whose first width*height bytes are its Y plane. The part of the rectangle outside the
     * frame is left out. Returns the text read, or null when no code is found there.
     */
    public String decodeCrop(byte[] data, int width, int height, int cropX, int cropY, int cropW, int cropH) {
        int left = Math.max(cropX, 0);
        int top = Math.max(cropY, 0);
        int right = Math.min(cropX + cropW, width);
        int bottom = Math.min(cropY + cropH, height);
        if (data == null || right <= left || bottom <= top || data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                left, top, right - left, bottom - top, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
