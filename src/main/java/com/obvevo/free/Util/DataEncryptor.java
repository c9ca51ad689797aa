/*
 * Captures the package name when constructed and offers the static encoder for request text.
 */
package com.obvevo.free.Util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

// The base of every request: Gson turns it into the JSON that the server reads
public class DataEncryptor {

    private final String package_name;

    public DataEncryptor(Context context) {
        package_name = context.getPackageName();
    }

    // The server's "data" field: the request's UTF-8 bytes in Base64
    public static String encode(String data) {
        // NO_WRAP leaves out line breaks, so the request stays a single Base64 string.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
