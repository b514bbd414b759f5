package com.yy.abtest.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the query values that the protocol sends encrypted, as Base64 text.
 */
public class AesUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecretKeySpec KEY = new SecretKeySpec("yyabtest-sdk-key".getBytes(UTF8), "AES");
    /**
     * ECB without an IV maps equal input to equal output, so an encrypted value can be compared as
     * is.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Gives the input back when it can't be encrypted.
     */
    public static String aesEncrypt(String src) {
        try {
            // A new Cipher on each call, since a Cipher holds state between init and doFinal.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            // NO_WRAP keeps the Base64 text on one line, as a query value needs.
            return Base64.encodeToString(cipher.doFinal(src.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * Gives the input back when it is not aesEncrypt's output, so plain text stays readable.
     */
    public static String aesDecrypt(String src) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(Base64.decode(src, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            return src;
        }
    }
}
