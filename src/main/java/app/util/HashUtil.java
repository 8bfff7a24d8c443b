/*
 * Streams a file through MD5 in 8 KB chunks and formats the digest as hex, so a file of any size
 * needs only the fixed buffer.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtil
{
    /**
     * Lowercase hex MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String fileHash(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            } finally {
                // Closing in finally frees the file even when a read fails. The exception then
                // reaches the outer catch.
                is.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff keeps negative bytes positive, so each byte becomes exactly
                // two hex digits, e.g. -1 becomes "ff". The 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            // A missing MD5 algorithm also ends here as null.
            return null;
        }
    }
}
