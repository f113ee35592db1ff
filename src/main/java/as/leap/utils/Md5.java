package as.leap.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public final class Md5 {

    private Md5() {
    }

    /**
     * Digest of the UTF-8 bytes of str.
     */
    public static String encode(String str) {
        MessageDigest digest = newDigest();
        // UTF-8 is fixed so the digest does not depend on the platform's default charset.
        return toHex(digest.digest(str.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Digest of everything left in the stream. The stream is not closed.
     */
    public static String encode(InputStream is) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[4096];
        int read;
        // A read may fill less than the buffer; only the bytes read are digested.
        while ((read = is.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, masked so a negative byte's sign bits drop out; each byte gives
            // two digits, e.g. 0x0a gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
