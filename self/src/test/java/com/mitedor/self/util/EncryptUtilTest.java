/*
 * Checks that the text and file MD5 helpers agree with a known digest and with each other, and
 * that encrypt's output decrypts with the matching private key.
 */
package com.mitedor.self.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptUtilTest {

    @Test
    void md5OfTextAndOfFileAgree(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("p.tar"), "测评abc", StandardCharsets.UTF_8);
        // The well-known MD5 test value for abc.
        assertThat(EncryptUtil.md5Encry("abc")).isEqualTo("900150983cd24fb0d6963f7d28e17f72");
        // Multi-byte UTF-8 text makes the two digests agree only if both sides hash the same UTF-8
        // bytes.
        assertThat(EncryptUtil.calculateMD5(file.toString())).isEqualTo(EncryptUtil.md5Encry("测评abc"));
    }

    @Test
    void resultIsReadableOnlyWithThePrivateKey() throws Exception {
        // Checks only that the bundled PEM parses into a 2048-bit key.
        assertThat(((RSAPublicKey) EncryptUtil.getPublicKeyFromFile("encrypt/publicKey.pem")).getModulus().bitLength())
                .isEqualTo(2048);
        // A freshly generated pair supplies the private half that decryption needs.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String encrypted = EncryptUtil.encrypt("功能测试通过MD5:abc", pair.getPublic());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertThat(new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8))
                .isEqualTo("功能测试通过MD5:abc");
    }
}
