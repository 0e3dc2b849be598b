/*
 * Wraps javax.crypto for two kinds of string encryption: RSA with a caller-supplied key, and AES
 * with a key read from the app's private shared preferences under "aesKey". Every method creates a
 * fresh Cipher in the shared cipher field before initialising it, so no cipher state carries over
 * between calls. Ciphertext travels as Android Base64 text. The RSA methods throw their crypto
 * exceptions to the caller, while the AES methods log them and return an empty string.
 */
package com.dalnevo.utilities.crypto;

import android.content.Context;
import android.util.Base64;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.utilities.SharedPreferencesEditor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptDecrypt {
    private Cipher cipher;
    /**
     * Names only the algorithm, so mode and padding are the provider's defaults; encryptAES and
     * decryptAES both use this one name, which keeps the two sides matched.
     */
    private String CRYPTO_METHOD = "AES";
    private String RSA_METHOD = "RSA/ECB/PKCS1Padding";

    private SharedPreferencesEditor sPrefsEditor;

    public AESEncryptDecrypt(Context context) {
        try {
            // A failure here is only logged and leaves cipher null; each method below replaces the
            // field before using it.
            cipher = Cipher.getInstance(CRYPTO_METHOD);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        sPrefsEditor = new SharedPreferencesEditor(context, context.getString(R.string.app_namespace), Context.MODE_PRIVATE);
    }

    /**
     * Encrypts the text with the given public key and returns it Base64-encoded.
     */
    public String encryptText(String text, PublicKey publicKey) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The key is an RSA key, so this needs an RSA cipher, the one RSAEncryptDecrypt uses.
        cipher = Cipher.getInstance(RSA_METHOD);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding limits input to the key length in bytes minus 11, so a 2048-bit key
        // accepts at most 256 - 11 = 245 UTF-8 bytes, and longer text raises
        // IllegalBlockSizeException to the caller. Base64.DEFAULT inserts line breaks, which
        // decryptText's Base64.decode with DEFAULT accepts.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }

    /**
     * Uses the given private key to decrypt the Base64-encoded encrypted text.
     */
    public String decryptText(String encryptedText, PrivateKey privateKey) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance(RSA_METHOD);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The decrypted bytes become text through the platform default charset, which is UTF-8 on
        // Android and so matches the encoding used in encryptText.
        return new String(cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT)));
    }

    /**
     * Encrypts text with AES, using the key stored in shared preferences.
     */
    public String encryptAES(String text) {

        try {
            // The key is the UTF-8 encoding of the stored string, so AES accepts it only when that
            // encoding is 16, 24 or 32 bytes long; any other length raises InvalidKeyException,
            // which is caught below.
            byte[] secretKey = sPrefsEditor.getParameter("aesKey").getBytes("UTF-8");
            SecretKey key = new SecretKeySpec(secretKey, CRYPTO_METHOD);
            cipher = Cipher.getInstance(CRYPTO_METHOD);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (InvalidKeyException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (BadPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        // Reached after any caught failure, so callers get an empty string instead of an
        // exception.
        return "";
    }

    /**
     * This decrypts anything that's been encrypted by AES.
     */
    public String decryptAES(String encryptedText) {
        try {
            cipher = Cipher.getInstance(CRYPTO_METHOD);
            // Derives the key exactly as encryptAES does, so text decrypts only while the stored
            // "aesKey" is the one that was used to encrypt it.
            byte[] secretKey = sPrefsEditor.getParameter("aesKey").getBytes("UTF-8");
            SecretKey key = new SecretKeySpec(secretKey, CRYPTO_METHOD);
            cipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
            return new String(cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (InvalidKeyException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (BadPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        // Decrypting an empty plaintext also returns an empty string, so the value alone does not
        // tell that case apart from a failure.
        return "";
    }
}
