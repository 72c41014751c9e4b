/*
 * Converts strings to Base64 DES ciphertext and back. encrypt encodes the text as UTF-8 and hands
 * it to encryptBytes, which runs DES in CBC mode with PKCS7 padding through the BouncyCastle
 * provider under a built-in key and fixed IV; the result is Base64 without line breaks. decrypt
 * undoes each step, and both directions build the same key and IV.
 */
package com.prilaren.feedback.http;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DesUtil {

    /**
     * 加密
     */
    public static String encrypt(String target) {
        if (target == null) return null;
        byte[] bytes = null;
        try {
            // PKCS7 pads to whole 8-byte blocks. So 5 UTF-8 bytes become 8 cipher bytes and 12
            // Base64 characters, while 8 bytes gain a full padding block and become 16 bytes and
            // 24 characters. Any exception returns null rather than throwing.
            bytes = encryptBytes(target.getBytes("utf-8"), "DES_KEY_PLACEHOLDER".getBytes("utf-8"));
        } catch (Exception e) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * 解密
     */
    public static String decrypt(String content) {
        if (content == null) return null;
        byte[] res = null;
        try {
            res = decryptBytes(Base64.decode(content.getBytes("utf-8"), Base64.NO_WRAP), "DES_KEY_PLACEHOLDER".getBytes());
        } catch (Exception e) {

        }

        // Null content returns null, but bad Base64, a wrong key or broken padding leaves res null
        // and returns an empty string instead.
        if (res == null) return "";
        try {
            return new String(res, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 加密过程
     */
    private static byte[] encryptBytes(byte[] source, byte[] key) throws Exception {
        // DESKeySpec uses the first 8 key bytes and throws if fewer are given.
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        // Adding a provider that is already installed changes nothing, so repeated calls do not
        // stack providers. It must run before getInstance asks for "BC" by name.
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");
        IvParameterSpec iv = new IvParameterSpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        return cipher.doFinal(source);
    }

    /**
     * 解密的过程
     */
    private static byte[] decryptBytes(byte[] source, byte[] key) throws Exception {
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");
        IvParameterSpec iv = new IvParameterSpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        return cipher.doFinal(source);
    }
}
