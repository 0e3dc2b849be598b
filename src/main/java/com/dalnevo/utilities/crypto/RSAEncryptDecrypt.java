/*
 * Encrypts and decrypts byte arrays and strings with RSA, using keys read as raw DER bytes from
 * the file system or from the app's assets. Keys reach the object by the three-argument
 * constructor or by setPrivateKeyFromFile and setPublicKeyFromFile, which read asset paths named
 * by string resources; getPrivate and getPublic instead return keys for callers to pass into the
 * per-call methods. encryptRSA and decryptRSA use the stored key fields, so a key must be set
 * first. Every operation re-initialises the one shared cipher field before doFinal, so calls on
 * one instance must not overlap.
 */
package com.dalnevo.utilities.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.utility.CustomStackTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAEncryptDecrypt {

    /**
     * PKCS#1 v1.5 padding limits one doFinal to the key size in bytes minus 11, e.g. 256 - 11 =
     * 245 bytes of input for a 2048-bit key.
     */
    private String CRYPTO_METHOD = "RSA/ECB/PKCS1Padding";
    private String KEYFACTORY_METHOD = "RSA";

    private PrivateKey privateKey;
    private PublicKey publicKey;

    private Cipher cipher;

    /**
     * Used for asset access and string resources; it stays null after the no-argument constructor,
     * so the asset loaders need one of the Context constructors.
     */
    private Context context;

    public RSAEncryptDecrypt() {
        try {
            cipher = Cipher.getInstance(CRYPTO_METHOD);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // On failure the exception is only logged and cipher stays null, which the per-call
            // methods that use the field directly then dereference.
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
    }

    public RSAEncryptDecrypt(Context context) {
        this.context = context;
        try {
            cipher = Cipher.getInstance(CRYPTO_METHOD);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
    }

    public RSAEncryptDecrypt(Context context, PublicKey publicKey, PrivateKey privateKey) {
        this.context = context;
        this.publicKey = publicKey;
        this.privateKey = privateKey;

        try {
            cipher = Cipher.getInstance(CRYPTO_METHOD);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
    }

    /**
     * Returns a key parsed from DER-encoded PKCS#8 bytes, not PEM text. Below API 26, where
     * java.nio.file.Files is unavailable, it logs and returns null. Read and parse errors
     * propagate to the caller.
     */
    public PrivateKey getPrivate(String filename) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(spec);
        } else {
            Log.e(toString(), "Command unsupported in API.");
            return null;
        }
    }

    public void setPrivateKeyFromFile() {
        PrivateKey privateKey = null;
        try {
            // The asset path comes from a string resource, so the key file ships inside the APK.
            InputStream inputStream = context.getAssets().open(context.getString(R.string.rsaPvtKeyLocation));
            int size = inputStream.available();
            Log.v(toString(), "Size of private key file: " + size);
            byte[] keyBytes = new byte[size];
            inputStream.read(keyBytes);
            inputStream.close();
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(spec);
        } catch (IOException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }

        Log.v(toString(), "Done generating private key.");
        this.privateKey = privateKey;
    }

    /**
     * Same as getPrivate but expects X.509 SubjectPublicKeyInfo bytes; its old-API branch reads a
     * resource string, so it needs a non-null context.
     */
    public PublicKey getPublic(String filename) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance(KEYFACTORY_METHOD);
            return kf.generatePublic(spec);
        } else {
            Log.e(toString(), context.getString(R.string.unsupportedCommand));
            return null;
        }
    }

    public void setPublicKeyFromFile() {
        PublicKey publicKey = null;
        try {
            InputStream inputStream = context.getAssets().open(context.getString(R.string.rsaPublicKeyLocation));
            int size = inputStream.available();
            Log.v(toString(), "Size of file = " + size);
            byte[] keyBytes = new byte[size];
            inputStream.read(keyBytes);
            inputStream.close();
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance(KEYFACTORY_METHOD);
            publicKey = kf.generatePublic(spec);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }

        // As with the private key, a failed load stores null over any earlier public key.
        this.publicKey = publicKey;
    }

    /**
     * Encrypts the whole input in one doFinal with the given private key and writes the result to
     * output; the input must fit the padding limit noted on the cipher fields.
     */
    public void encryptFile(byte[] input, File output, PrivateKey key) throws IOException, GeneralSecurityException {
        this.cipher.init(Cipher.ENCRYPT_MODE, key);
        writeToFile(output, this.cipher.doFinal(input));
    }

    /**
     * Reverses encryptFile with the matching public key; a wrong key or corrupted data surfaces as
     * a GeneralSecurityException before anything is written.
     */
    public void decryptFile(byte[] input, File output, PublicKey key) throws IOException, GeneralSecurityException {
        this.cipher.init(Cipher.DECRYPT_MODE, key);
        writeToFile(output, this.cipher.doFinal(input));
    }

    private void writeToFile(File output, byte[] toWrite) throws IOException {
        // FileOutputStream truncates an existing file, and try-with-resources closes the stream
        // even if the write fails.
        try (FileOutputStream fos = new FileOutputStream(output)) {
            fos.write(toWrite);
            fos.flush();
        }
    }

    /**
     * The output is Base64 with DEFAULT flags, which wraps lines, so the returned string can
     * contain newlines.
     */
    public String encryptText(String msg, PublicKey key)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        this.cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(msg.getBytes("UTF-8")), Base64.DEFAULT);
    }

    public String decryptText(String msg, PrivateKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        this.cipher.init(Cipher.DECRYPT_MODE, key);
        // The plaintext is rebuilt with the platform default charset, which is UTF-8 on Android,
        // matching the UTF-8 bytes that encryptText produces.
        return new String(cipher.doFinal(Base64.decode(msg, Base64.DEFAULT)));
    }

    public String encryptRSA(String plain) {
        try {
            // Replaces the shared cipher field with a fresh instance, so this call does not depend
            // on the constructor having succeeded.
            cipher = Cipher.getInstance(CRYPTO_METHOD);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.DEFAULT);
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
        // The empty string signals failure; a successful call never returns it, since even empty
        // plaintext yields a padded block.
        return "";
    }

    public String decryptRSA(String encrypted) {
        try {
            cipher = Cipher.getInstance(CRYPTO_METHOD);
            // Uses the stored privateKey field, set by the constructor or setPrivateKeyFromFile; a
            // null key ends in the InvalidKeyException branch and an empty result.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (InvalidKeyException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (BadPaddingException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        return "";
    }

    public byte[] getFileInBytes(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        // The buffer is sized from the file length cast to int.
        byte[] fbytes = new byte[(int) f.length()];
        fis.read(fbytes);
        fis.close();
        return fbytes;
    }
}
