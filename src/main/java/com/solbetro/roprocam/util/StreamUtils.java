/*
 * Collects the whole stream in memory and decodes it as UTF-8 once at the end, so a character
 * split across two 1024-byte reads still decodes whole.
 */
package com.solbetro.roprocam.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String streamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return out.toString("UTF-8");
    }
}
