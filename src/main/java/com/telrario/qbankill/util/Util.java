/*
 * Encodes a bitmap as lossless PNG, where quality 100 has no effect. Recycling comes after
 * compress, so the bytes are complete before the bitmap is freed.
 */
package com.telrario.qbankill.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * 把图片压缩为 PNG 字节，needRecycle 为 true 时随后回收图片。
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
