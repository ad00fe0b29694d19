/*
 * Streams a file through a MessageDigest in 2 KB chunks and returns the digest as lowercase hex,
 * the same form okio's hex() gives, so digests compare as plain strings.
 */
package com.ralvalor.hotfix.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件摘要
 */
public class d {

    /**
     * @param path      文件路径
     * @param algorithm 摘要算法，如 "MD5"
     * @return 十六进制小写摘要，文件读取失败时为空字符串
     */
    public static String a(String path, String algorithm) {
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = new byte[2048];
            int len;
            while ((len = is.read(bytes)) != -1) {
                digest.update(bytes, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            // b & 0xff turns the signed byte into 0 to 255 so %02x prints exactly two digits: byte
            // -1 becomes ff, byte 10 becomes 0a.
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            FixLog.e("digest failed: " + e.getLocalizedMessage());
            return "";
        }
    }

}
