/*
 * Closes any number of resources in order, skipping nulls and swallowing each failure so the
 * remaining ones are still closed.
 */
package com.galravio.bysk.utils;

import java.io.Closeable;

/**
 * 关闭资源并忽略异常
 */
public class QuietCloser {

    public static void close(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c == null) {
                continue;
            }
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
