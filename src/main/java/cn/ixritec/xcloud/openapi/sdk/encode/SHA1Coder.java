/*
 * Gives the SHA-1 of a string as 40 lowercase hex characters by reusing MD5.digest, and turns a
 * missing algorithm into a checked DigestException.
 */
package cn.ixritec.xcloud.openapi.sdk.encode;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1摘要
 */
public class SHA1Coder {

    /**
     * @param source 原始串
     * @return 原始串UTF-8字节的SHA-1，40位小写十六进制
     */
    public static String SHA1(String source) throws DigestException {
        try {
            return MD5.digest("SHA-1", source);
        } catch (NoSuchAlgorithmException e) {
            throw new DigestException(e);
        }
    }
}
