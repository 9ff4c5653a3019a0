/*
 * Encrypts objects as UTF-8 JSON with AES keys held in the Android Keystore and persists the
 * Base64 ciphertext through BaseApplication under the statement name, with its IV under a derived
 * name. Writing runs getOrCreateEncryptCipher, then storeData with that cipher; reading runs
 * getDecryptCipher, then loadData. The two write calls share state through the static ivs map,
 * which carries the IV from cipher creation to storage, so they must be made in that order for the
 * same name. Each statement name is also the keystore alias of its own key.
 */
package de.elvivio.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import de.elvivio.app.BaseApplication;
import de.elvivio.json.JsonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherUtil
{
    private static String BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
    private static String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static String KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    
    /**
     * Joins the three key properties into "AES/CBC/PKCS7Padding"; the key spec in createSecretKey
     * permits exactly this block mode and padding.
     */
    private static String CYPHER_TRANSFORMATION = KEY_ALGORITHM + "/" + BLOCK_MODE + "/" + ENCRYPTION_PADDING;
    private static String KEY_STORE_TYPE = "AndroidKeyStore";
    /**
     * Holds the IV of the latest encrypt cipher per statement name until storeData persists it; a
     * later getOrCreateEncryptCipher call for the same name overwrites the entry.
     */
    private static final Map<String, byte[]> ivs = new HashMap<>();

    /**
     * Decryption needs both stored values, so true only when neither the ciphertext nor its IV is
     * null or empty.
     */
    public static boolean hasData(String statementName)
    {
        return !TextUtils.isEmpty(BaseApplication.getInstance().loadValue(statementName, null))
                         && !TextUtils.isEmpty(BaseApplication.getInstance().loadValue(getIvKeyName(statementName), null));
    }

    /**
     * Clears both stored values but leaves the keystore key, which getOrCreateEncryptCipher reuses
     * on the next write.
     */
    public static void deleteData(String statementName) {
        BaseApplication.getInstance().storeValue(statementName, null);
        BaseApplication.getInstance().storeValue(getIvKeyName(statementName), null);
    }

    /**
     * The cipher must come from getOrCreateEncryptCipher for the same statement name: the IV saved
     * here is the one recorded there, not one read from the passed cipher. A null object clears
     * only the ciphertext value. Returns false when encryption failed and nothing was stored.
     */
    public static <T> boolean storeData(String statementName, T object, Cipher cipher) {
        if (object == null) {
            BaseApplication.getInstance().storeValue(statementName, null);
        }
        else {
            try {
                // The object becomes JSON before encryption, and loadData reverses this with the
                // class passed to it.
                byte[] cipherBytes = cipher.doFinal(JsonUtils.createFrom(object).getBytes("UTF-8"));
                String base64Encrypted = Base64.encodeToString(cipherBytes, Base64.DEFAULT);
                BaseApplication.getInstance().storeValue(statementName, base64Encrypted);
                // The IV comes from the map filled by getOrCreateEncryptCipher, because CBC
                // decryption must reuse the IV chosen at encryption.
                storeIv(statementName, ivs.get(statementName));
            } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | IllegalStateException | IllegalArgumentException e) { e.printStackTrace(); return false; }
        }
        return true;
    }
    
    /**
     * Returns null both when nothing is stored and when Base64 decoding or decryption fails, so
     * callers cannot tell the two cases apart.
     */
    public static <T> T loadData(String statementName, Cipher cipher, Class<T> clazz) {
        String base64Encrypted = BaseApplication.getInstance().loadValue(statementName, null);
        if (base64Encrypted == null) {
            return null;
        }
        try {
            byte[] encrypted = Base64.decode(base64Encrypted, Base64.DEFAULT);
            // A wrong key or IV usually surfaces here as BadPaddingException and yields null.
            byte[] bytes = cipher.doFinal(encrypted);
            return JsonUtils.readFromContent(new String(bytes, "UTF-8"), clazz);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | IllegalStateException | IllegalArgumentException e) { e.printStackTrace(); }
        return null;
    }
    
    /**
     * Returns null on any keystore or cipher setup failure. The key demands user authentication,
     * so the returned cipher is meant to be unlocked by that step before storeData uses it.
     */
    public static Cipher getOrCreateEncryptCipher(String statementName) {
        try {
            Cipher cipher = Cipher.getInstance(CYPHER_TRANSFORMATION);
            SecretKey secretKey = getSecretKey(statementName);
            if (secretKey == null) {
                secretKey = createSecretKey(statementName);
            }
            try {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } catch (KeyPermanentlyInvalidatedException e) {
                // A new fingerprint invalidates the key for good: a new key under the same alias
                // replaces it.
                cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(statementName));
            }
            // Init was given no IV, so the provider generated a random one; it is recorded here
            // for storeData to persist.
            ivs.put(statementName, cipher.getIV());
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | CertificateException | NoSuchProviderException | UnrecoverableKeyException | InvalidKeyException | KeyStoreException | IOException | InvalidAlgorithmParameterException e) { e.printStackTrace(); }
        return null;
    }
    
    /**
     * Unlike the encrypt path, never creates a key: a missing key or a missing IV returns null.
     */
    public static Cipher getDecryptCipher(String statementName) {
        try {
            Cipher cipher = Cipher.getInstance(CYPHER_TRANSFORMATION);
            SecretKey secretKey = getSecretKey(statementName);
            if (secretKey == null) {
                return null;
            }
            // The IV is read from storage, not from the ivs map, so decryption also works after a
            // restart.
            byte[] ivBytes = loadIv(statementName);
            if (ivBytes == null) {
                return null;
            }
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | CertificateException | UnrecoverableKeyException | InvalidKeyException | KeyStoreException | IOException | InvalidAlgorithmParameterException e) { e.printStackTrace(); }
        return null;
    } 

    private static SecretKey getSecretKey(String statementName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // An Android Keystore must be loaded, with null parameters, before keys can be read;
        // getKey returns null when no key exists under the alias.
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(statementName, null);
    }

    private static SecretKey createSecretKey(String statementName) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM, KEY_STORE_TYPE);
        // The alias is the statement name, so generating again replaces any earlier key and makes
        // data encrypted with it undecryptable.
        keyGenerator.init(new KeyGenParameterSpec.Builder(statementName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                           .setBlockModes(BLOCK_MODE)
                           .setUserAuthenticationRequired(true)
                           .setEncryptionPaddings(ENCRYPTION_PADDING)
                           .build());
        return keyGenerator.generateKey();
    }

    private static void storeIv(String statementName, byte[] ivBytes) {
        // Base64.DEFAULT matches the decoding in loadIv.
        String base64Iv = Base64.encodeToString(ivBytes, Base64.DEFAULT);
        BaseApplication.getInstance().storeValue(getIvKeyName(statementName), base64Iv);
    }

    private static byte[] loadIv(final String statementName)
    {
        String base64Iv = BaseApplication.getInstance().loadValue(getIvKeyName(statementName), null);
        if (!TextUtils.isEmpty(base64Iv))
            return Base64.decode(base64Iv, Base64.DEFAULT);
        return null;
    }

    private static String getIvKeyName(final String statementName)
    {
        // For example, the name "login" stores its IV under "FingerPrint_IV@login", which is
        // separate from the ciphertext stored under "login".
        return "FingerPrint_IV@" + statementName;
    }
}
