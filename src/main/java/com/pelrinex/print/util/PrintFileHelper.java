package com.pelrinex.print.util;

import android.util.Base64;

import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.QueueMessage;
import com.pelrinex.print.models.UploadDetails;
import com.pelrinex.print.oauth.ClientSettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FilenameUtils;

/**
 * Helper for RSA/AES file encryption and decryption, RSA key storage and HMAC signing.
 */
public class PrintFileHelper {

    /**
     * Generate a KeyPair with the specified keySize
     * @param keySize Specified keySize of the generated KeyPair
     * @return the created KeyPair.
     * @throws Exception if the KeyPairGenerator could not be loaded, or if the KeyPair was not generated successfully
     */
    public static KeyPair generateKeyPair(int keySize) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(keySize);
        return keyGen.generateKeyPair();
    }

    /**
     * Creates a Public-Key with the provided modulus and public exponent
     * @param modulus
     * @param publicExponent
     * @return the created {@link PublicKey}
     * @throws Exception
     */
    public static PublicKey createPublicKey(BigInteger modulus, BigInteger publicExponent) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        return keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * Creates a Private-Key with the provided modulus and private exponent
     * @param modulus
     * @param privateExponent
     * @return the created {@link PrivateKey}
     * @throws Exception
     */
    public static PrivateKey createPrivateKey(BigInteger modulus, BigInteger privateExponent) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(modulus, privateExponent);
        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * RSA Encrypt
     *
     * @param unencryptedData Data to encrypt
     * @param publicKey Public Key to use
     * @return Encrypted bytes
     * @throws Exception
     */
    public static byte[] rsaEncrypt(byte[] unencryptedData, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(unencryptedData);
    }

    /**
     * RSA Decrypt
     *
     * @param encryptedData Data to decrypt
     * @param privateKey Private Key to use
     * @return Decrypted bytes
     * @throws Exception
     */
    public static byte[] rsaDecrypt(byte[] encryptedData, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encryptedData);
    }

    /**
     * Convert a byte array into its hex representation
     * @param bytes Array to convert
     * @return String representing the hex equivalent of the bytes
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xFF) < 0x10)
            {
                result.append("0");
            }

            result.append(Long.toString(bytes[i] & 0xFF, 16));
        }

        return result.toString();
    }

    /**
     * Convert a hex string to its byte array equivalent
     * @param hexString The hex string to convert
     * @return byte[] equivalent of the hex string
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Decrypts a single file, with the specified Message, and saves the result to the newTempFile.
     * @param message {@link QueueMessage} to be decrypted
     * @param newTempFile file created to store the decrypted file
     * @return newTempFile, containing the decrypted file contents
     * @throws Exception
     */
    public static File decryptFile(QueueMessage message, String newTempFile) throws Exception {
        PrivateKey privateKey = loadPrivateKey();

        String aesKeyEncoded = message.getEncryptedKey();
        String ivEncoded = message.getEncryptedIv();

        byte[] encryptedAesKey = hexToBytes(aesKeyEncoded);
        byte[] encryptedIvBytes = hexToBytes(ivEncoded);

        String aesKeyString = new String(rsaDecrypt(encryptedAesKey, privateKey), "US-ASCII");
        String ivString = new String(rsaDecrypt(encryptedIvBytes, privateKey), "US-ASCII");

        byte[] aesKeyBytes = android.util.Base64.decode(aesKeyString, Base64.NO_WRAP);
        byte[] aesIvBytes = android.util.Base64.decode(ivString, Base64.NO_WRAP);

        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES/CBC/PKCS7Padding");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(aesIvBytes));

        return decryptToFile(message.getFile(), newTempFile, cipher);
    }

    /**
     * Creates a temp file for the specified File, and encrypts it with a newly generated AES key.
     * The returned {@link QueueMessage} contains the encrypted file as well as the RSA-encrypted AES key and IV.
     *
     * @param uploadDetails holds the public key modulus and exponent used to encrypt the AES key and IV
     * @param fileToUpload {@link DocumentFile} to be encrypted
     * @return the created {@link QueueMessage}
     * @throws Exception
     */
    public static QueueMessage encryptDocument(UploadDetails uploadDetails, DocumentFile fileToUpload) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);

        byte[] aesKeyBytes = keyGenerator.generateKey().getEncoded();
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

        DocumentFile fileToEncrypt = encryptToTempFile(fileToUpload, cipher);

        aesKeyBytes = secretKeySpec.getEncoded();
        byte[] ivBytes = cipher.getIV();

        String aesKeyEncoded = android.util.Base64.encodeToString(aesKeyBytes, Base64.NO_WRAP);
        String ivBase64 = android.util.Base64.encodeToString(ivBytes, Base64.NO_WRAP);

        PublicKey publicKey = createPublicKey(
                new BigInteger(uploadDetails.getPublicKeyModulus(), 16),
                new BigInteger(uploadDetails.getPublicKeyExponent(), 16)
        );

        byte[] aesKeyUnicodeBytes = aesKeyEncoded.getBytes("US-ASCII");
        String encryptedAesKey = bytesToHex(rsaEncrypt(aesKeyUnicodeBytes, publicKey));

        byte[] aesIvUnicodeBytes = ivBase64.getBytes("US-ASCII");
        String encryptedIv = bytesToHex(rsaEncrypt(aesIvUnicodeBytes, publicKey));

        QueueMessage encryptedMessage = new QueueMessage(encryptedIv, encryptedAesKey, fileToEncrypt);
        return encryptedMessage;
    }

    /**
     * Encrypts a file with the given cipher and writes it Base64 encoded to the encrypted directory.
     *
     * @param fileToEncrypt {@link DocumentFile} to be encrypted
     * @param cipher created with a secret key
     * @return the encrypted file
     * @throws Exception
     */
    private static DocumentFile encryptToTempFile(DocumentFile fileToEncrypt, Cipher cipher) throws Exception {
        InputStream in = new FileInputStream(fileToEncrypt);
        android.util.Base64OutputStream out = null;

        String tempFileName = FilenameUtils.getBaseName(fileToEncrypt.getName());
        String ext = "." + FilenameUtils.getExtension(fileToEncrypt.getName());
        File tempDir = FileUtils.getBreezyEncryptedDir();

        DocumentFile outFile = new DocumentFile(tempDir, tempFileName + ext);
        outFile.createNewFile();

        try {
            FileOutputStream os = new FileOutputStream(outFile);
            out = new android.util.Base64OutputStream(
                    new javax.crypto.CipherOutputStream(os, cipher), Base64.NO_WRAP);

            byte[] encryptionBuffer = new byte[4096];
            int read;
            while ((read = in.read(encryptionBuffer)) != -1) {

                out.write(encryptionBuffer, 0, read);
            }
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        return outFile;
    }

    /**
     * Decrypts a file with the given cipher into a new file in the encrypted directory.
     *
     * @param fileToDecrypt {@link DocumentFile} to be decrypted
     * @param newTempFile name of the file to write the decrypted contents to
     * @param cipher initialised for decryption
     * @return the decrypted file
     * @throws Exception
     */
    private static File decryptToFile(DocumentFile fileToDecrypt, String newTempFile, Cipher cipher) throws Exception {
        FileInputStream fis = new FileInputStream(fileToDecrypt);
        CipherInputStream cipherInputStream = new CipherInputStream(fis, cipher);

        android.util.Base64InputStream in = new android.util.Base64InputStream(cipherInputStream, Base64.NO_WRAP);

        File tempDir = FileUtils.getBreezyEncryptedDir();

        File outFile = new File(tempDir, newTempFile);
        outFile.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(outFile);

        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            try {
                outputStream.close();
            } finally {
                in.close();
            }
        }

        return outFile;
    }

    /**
     * Generates a new 2048-bit RSA key pair, stores it for the given user and returns the public key parts.
     * @param lastLoggedInEmail key under which the generated keys are stored
     * @return String array containing the RSA Key Pair (Public Key Modulus/Exponent)
     * @throws Exception if the Key Generation failed
     */
    public static String[] generateRsaKeyStrings(String lastLoggedInEmail) throws Exception {
        KeyPair pair = generateKeyPair(2048);
        storeRsaKeys(pair.getPrivate(), lastLoggedInEmail);
        PublicKey publicKey = pair.getPublic();

        RSAPublicKeySpec keySpec = KeyFactory.getInstance("RSA").getKeySpec(publicKey, RSAPublicKeySpec.class);

        BigInteger publicKeyModulus = keySpec.getModulus();
        BigInteger publicKeyExponent = keySpec.getPublicExponent();

        byte[] modulus = toUnsignedBytes(publicKeyModulus);
        byte[] exponent = toUnsignedBytes(publicKeyExponent);

        String keyModulus = bytesToHex(modulus);
        String keyExponent = bytesToHex(exponent);

        setPublicKeyModulus(keyModulus, lastLoggedInEmail);
        setPublicKeyExponent(keyExponent, lastLoggedInEmail);

        return new String[] {keyModulus, keyExponent};
    }

    private static byte[] toUnsignedBytes(BigInteger unsignedBytes) {
        byte[] bytes = unsignedBytes.toByteArray();

        // drop the leading sign byte
        if(bytes[0] == 0) {
            byte[] tmp = new byte[bytes.length - 1];

            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            return tmp;
        }

        return bytes;
    }

    public static String getPublicKeyModulus(String lastLoggedInEmail) {
        String encodedModulus = PreferenceUtils.getPreference(
                "EncryptionSharedPreferencesPublicKeyModulus",
                lastLoggedInEmail,
                ""
        );

        return encodedModulus;
    }

    public static void setPublicKeyModulus(String encodedModulus, String lastLoggedInEmail) {
        PreferenceUtils.putPreference(
                "EncryptionSharedPreferencesPublicKeyModulus",
                lastLoggedInEmail,
                encodedModulus
        );
    }

    public static String getPublicKeyExponent(String lastLoggedInEmail) {
        String encodedModulus = PreferenceUtils.getPreference(
                "EncryptionSharedPreferencesPublicKeyExponent",
                lastLoggedInEmail,
                ""
        );

        return encodedModulus;
    }

    public static void setPublicKeyExponent(String encodedExponent, String lastLoggedInEmail) {
        PreferenceUtils.putPreference(
                "EncryptionSharedPreferencesPublicKeyExponent",
                lastLoggedInEmail,
                encodedExponent
        );
    }

    public static String getPrivateKeyEncodedModulus() {
        String encodedModulus = PreferenceUtils.getPreference(
                "EncryptionSharedPreferencesPrivateKeyEncodedModulus",
                ClientSettingsStore.getLastUserEmail(),
                ""
        );

        return encodedModulus;
    }

    public static void setPrivateKeyEncodedModulus(String encodedModulus, String lastLoggedInEmail) {
        PreferenceUtils.putPreference(
                "EncryptionSharedPreferencesPrivateKeyEncodedModulus",
                lastLoggedInEmail,
                encodedModulus
        );
    }

    public static String getPrivateKeyEncodedExponent() {
        String encodedModulus = PreferenceUtils.getPreference(
                "EncryptionSharedPreferencesPrivateKeyEncodedExponent",
                ClientSettingsStore.getLastUserEmail(),
                ""
        );

        return encodedModulus;
    }

    public static void setPrivateKeyEncodedExponent(String encodedExponent, String lastLoggedInEmail) {
        PreferenceUtils.putPreference(
                "EncryptionSharedPreferencesPrivateKeyEncodedExponent",
                lastLoggedInEmail,
                encodedExponent
        );
    }

    private static PrivateKey loadPrivateKey() throws Exception {
        String encodedModulus = getPrivateKeyEncodedModulus();
        String encodedExponent = getPrivateKeyEncodedExponent();

        if(AppUtils.isBlank(encodedModulus) || AppUtils.isBlank(encodedExponent)) {
            return null;
        }

        PrivateKey privateKey = createPrivateKey(
                new BigInteger(encodedModulus, 16),
                new BigInteger(encodedExponent, 16));

        return privateKey;
    }

    private static void storeRsaKeys(PrivateKey privateKey, String lastLoggedInEmail) {
        String keyModulus = null;
        String keyExponent = null;

        RSAPrivateKeySpec keySpec;
        try {
            keySpec = KeyFactory.getInstance("RSA").getKeySpec(privateKey, RSAPrivateKeySpec.class);
            BigInteger privateKeyModulus = keySpec.getModulus();
            BigInteger privateExponent = keySpec.getPrivateExponent();

            byte[] modulus = toUnsignedBytes(privateKeyModulus);
            byte[] exponent = toUnsignedBytes(privateExponent);

            keyModulus = bytesToHex(modulus);
            keyExponent = bytesToHex(exponent);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        setPrivateKeyEncodedModulus(keyModulus, lastLoggedInEmail);
        setPrivateKeyEncodedExponent(keyExponent, lastLoggedInEmail);
    }

    public static String signHmacSha256(String dataToSign, String secretKey) throws NoSuchAlgorithmException,
                                                                                    UnsupportedEncodingException,
                                                                                    InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes("US-ASCII"), "HmacSHA256");
        Mac mac = Mac.getInstance(signingKey.getAlgorithm());
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(dataToSign.getBytes("US-ASCII"));

        String b64Hmac = new String(android.util.Base64.encode(rawHmac, Base64.NO_WRAP));
        return b64Hmac;
    }
}
