/*
 * Encodes bytes as one line of standard, padded Base64.
 */
package utils;

import java.util.Base64;

public class CommonUtils {

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
