/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 without line wrapping. The one-argument overloads use the class's fixed key and IV, read
 * through nativeGetAESKey and nativeGetAESIv. Both directions return null when the key is missing
 * or not 16 characters long, or when any step throws. Separate helpers generate a random hex
 * string and convert between bytes and hex.
 */
package com.meltara.scsp.utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 */
public class AesUtil {

    private static final String SHA1PRNG = "SHA1PRNG";
    private static final String aesKey = "YOUR_AES_KEY_16B";
    private static final String aesIv = "YOUR_AES_IV_16B_";
    private static final String charset = "UTF-8";

    public static String encrypt(String content, String aesKey, String aesIv) {
        // The check counts characters, not bytes; with single-byte characters, 16 characters gives
        // a 128-bit AES key.
        if (null == aesKey || aesKey.length() != 16)
            return null;
        try {
            // Key and IV bytes come from the platform default charset, while the plaintext is
            // encoded with the explicit UTF-8 charset.
            byte[] raw = aesKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes());// 使用CBC模式，需要一个向量iv，可增加加密算法的强度
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(content.getBytes(charset));
            // NO_WRAP keeps the output on one line; decrypt must decode with the same flag to read
            // it back.
            encrypted = Base64.encode(encrypted, Base64.NO_WRAP);
            return new String(encrypted);// 此处使用BASE64做转码。
        } catch (Exception ex) {

        }
        return null;
    }

    public static String encrypt(String content) {
        return encrypt(content, nativeGetAESKey(), nativeGetAESIv());
    }

    public static String decrypt(String content, String aesKey, String aesIv) {
        // Same 16-character rule as encrypt, so a key that fails here returns null before any
        // decoding.
        if (null == aesKey || aesKey.length() != 16)
            return null;
        try {
            byte[] raw = aesKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = Base64.decode(content, Base64.NO_WRAP);
            // Input that is not valid Base64, or that was made with another key or IV, throws here
            // or at decode; the empty catch turns this into a null return.
            byte[] original = cipher.doFinal(encrypted);
            return new String(original, charset);
        } catch (Exception ex) {

        }
        return null;
    }

    public static String decrypt(String zcontent) {
        return decrypt(zcontent, nativeGetAESKey(), nativeGetAESIv());
    }

    /**
     * Fills 20 bytes from a SHA1PRNG SecureRandom and returns them as 40 uppercase hex characters,
     * or null if that algorithm is unavailable.
     */
    public static String generateKey() {
        try {
            SecureRandom localSecureRandom = SecureRandom.getInstance(SHA1PRNG);
            byte[] bytes_key = new byte[20];
            localSecureRandom.nextBytes(bytes_key);
            String str_key = byte2Hex(bytes_key);
            return str_key;
        } catch (Exception e) {
        }
        return null;
    }

    private static String byte2Hex(byte[] bytes) {
        StringBuilder localStringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps negative bytes into 0 to 255, so -1 becomes "ff" rather than
            // a sign-extended value; a single digit such as "a" for 10 is padded to "0A".
            String str = Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() == 1) {
                localStringBuilder.append("0");
            }
            localStringBuilder.append(str.toUpperCase());
        }
        return localStringBuilder.toString();
    }

    private static byte[] hex2Byte(String str) {
        // Inverse of byte2Hex: "0AFF" gives {10, -1}; an odd trailing character is ignored, and a
        // non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer
                    .valueOf(str.substring(2 * i, 2 * i + 2), 16).intValue();
        }
        return bytes;
    }

    public static String nativeGetAESIv() {
        return aesIv;
    }

    public static String nativeGetAESKey() {
        return aesKey;
    }

}
