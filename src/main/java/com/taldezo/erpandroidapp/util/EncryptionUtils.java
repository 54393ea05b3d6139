package com.taldezo.erpandroidapp.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for offline copies of classwork files. Each copy has its own key and
 * IV, kept in the shared preferences under "key-<id>" and "iv-<id>" for the classwork id.
 */
public class EncryptionUtils {
    private static final String TAG = "EncryptionUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static SecretKey lastKey;

    /**
     * A new random AES key. The next generateIv call stores it with the IV for its classwork id,
     * so a download calls generateKey and then generateIv.
     */
    public static synchronized SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        lastKey = generator.generateKey();
        return lastKey;
    }

    /**
     * A new random IV for the classwork, stored with the key generateKey made last.
     */
    public static synchronized IvParameterSpec generateIv(Context context, Integer id) {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Utils.saveToSharedPrefs(context, "iv-" + id, Base64.encodeToString(iv, Base64.NO_WRAP), "String");
        if (lastKey != null) {
            Utils.saveToSharedPrefs(context, "key-" + id, Base64.encodeToString(lastKey.getEncoded(), Base64.NO_WRAP), "String");
        }
        return new IvParameterSpec(iv);
    }

    /**
     * Writes the plain bytes of the encrypted file inPath to outPath, with the key and IV stored
     * for the classwork id. Failures are logged and leave outPath incomplete.
     */
    public static void decryptFile(String inPath, String outPath, Context context, Integer id) {
        String key = (String) Utils.getSharedPrefsValue(context, "String", "key-" + id);
        String iv = (String) Utils.getSharedPrefsValue(context, "String", "iv-" + id);
        if (key == null || iv == null) {
            Log.e(TAG, "No key stored for " + id);
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                    new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
            try (InputStream in = new CipherInputStream(new FileInputStream(inPath), cipher);
                 OutputStream out = new FileOutputStream(outPath)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Could not decrypt " + inPath, e);
        }
    }
}
