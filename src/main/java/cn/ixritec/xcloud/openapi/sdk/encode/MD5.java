/*
 * Turns message digests into lowercase hex strings. GetMD5Code covers MD5, and the package-visible
 * digest takes any algorithm MessageDigest knows, which SHA1Coder reuses.
 */
package cn.ixritec.xcloud.openapi.sdk.encode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5 {

    /**
     * @param source 原始串
     * @return 原始串UTF-8字节的MD5，32位小写十六进制
     */
    public static String GetMD5Code(String source) {
        try {
            return digest("MD5", source);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so the checked exception is rethrown unchecked
            // rather than passed to callers.
            throw new IllegalStateException(e);
        }
    }

    static String digest(String algorithm, String source) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance(algorithm).digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0..255, so byte -1 prints as "ff" and 0x0a as "0a"; two digits per
            // byte make MD5's 16 bytes 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
