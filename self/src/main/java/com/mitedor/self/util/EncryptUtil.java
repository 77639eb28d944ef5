/*
 * Hashes text or a file's bytes to lowercase hex MD5, and encrypts text under an RSA public key
 * read from a PEM file on the classpath. getPublicKeyFromFile builds the key that encrypt takes.
 * No method keeps any state.
 */
package com.mitedor.self.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.DigestUtils;

/**
 * @description: 加密工具类
 */
public class EncryptUtil {

    public static String md5Encry(String str) {
        // Hashing the UTF-8 bytes makes the digest independent of the platform charset; a null str
        // throws NullPointerException.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 计算文件的MD5值，按流读取
     */
    public static String calculateMD5(String path) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            // The stream is digested as it is read, so a large package is never held in memory
            // whole.
            return DigestUtils.md5DigestAsHex(in);
        }
    }

    /**
     * 读取classpath下PEM格式的RSA公钥
     */
    public static PublicKey getPublicKeyFromFile(String path) throws IOException, GeneralSecurityException {
        String pem;
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        // Removes the PEM header, the footer and all whitespace, line breaks included, so only the
        // Base64 of the X.509 key is left; a PEM labelled RSA PUBLIC KEY keeps its header and
        // fails to decode.
        String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public static String encrypt(String str, PublicKey publicKey) throws GeneralSecurityException {
        // PKCS#1 v1.5 padding allows at most the key size minus 11 bytes per call, e.g. 256 - 11 =
        // 245 UTF-8 bytes for a 2048-bit key. The padding is random, so equal input encrypts
        // differently each time.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
    }
}
