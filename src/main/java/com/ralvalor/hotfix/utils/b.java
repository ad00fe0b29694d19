/*
 * Copies one file's bytes into another, creating or truncating the target; both streams are closed
 * even when reading or writing fails.
 */
package com.ralvalor.hotfix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件拷贝
 */
public class b {

    public static void a(File source, File target) throws IOException {
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(target)) {
            byte[] bytes = new byte[2048];
            int len;
            // read returns -1 only at end of stream; writing len bytes rather than the whole
            // buffer keeps a short final chunk from carrying stale bytes.
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
            os.flush();
        }
    }

}
