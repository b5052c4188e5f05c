/*
 * Wraps the JCE Cipher API for AES with several ways of getting a key: UTF-8 key and IV strings in
 * CBC mode, raw key bytes in ECB mode, a key drawn from a seeded SHA1PRNG generator, and a key
 * taken as the MD5 digest of a string. Each call builds its own Cipher, so no cipher state is
 * shared between calls. An encrypt and decrypt pair undo each other only with the same key
 * material and, for CBC, the same IV. Most methods log failures and return null, while the two
 * aes128 methods and aes_ecb_encrypt throw to the caller.
 */
package com.cn.ralrivia.commonutils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES128加密相关方法
 */
public class AesUtils {

    private static final String KEY_ALGORITHM = "AES";
    /**
     * Both transformations use PKCS5 padding, so output grows to the next multiple of 16 bytes: 20
     * bytes in gives 32 out, and 16 bytes in also gives 32. ECB takes no IV, while CBC needs a
     * 16-byte one.
     */
    private static final String CIPHER_ALGORITHM_ECB = "AES/ECB/PKCS5Padding";
    private static final String CIPHER_ALGORITHM_CBC = "AES/CBC/PKCS5Padding";
    private static final Logger log = LoggerFactory.getLogger(AesUtils.class);

    /**
     * AES加密
     *
     * @param content 需要加密的内容
     * @param key     加密密码
     * @param iv      初始向量
     * @return 加密结果，失败时为null
     */
    public static byte[] aes_encrypt(byte[] content, String key, String iv) {
        // The key string's UTF-8 bytes are the key itself, so it must encode to a valid AES
        // length; 16 ASCII characters give AES-128. Other lengths fail in init and the method
        // returns null. This line sits outside the try, so a null key throws NullPointerException
        // to the caller, whereas aes_decrypt returns null for it.
        SecretKeySpec keySpec = new SecretKeySpec(getKey(key), KEY_ALGORITHM);//默认aes
        try {
            Cipher cp = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
            // The IV string must encode to exactly 16 UTF-8 bytes. Any other length makes init
            // throw, and the catch turns that into null.
            cp.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(getIV(iv)));
            return cp.doFinal(content);
        } catch (Exception e) {
            // Catching Exception means a bad key, a bad IV and a padding failure all end in the
            // same logged null, and the caller cannot tell them apart.
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
        return null;
    }


    public static byte[] aes_decrypt(byte[] content, String key, String iv) {
        try {
            // Because the key is built inside the try, a null key or IV is logged and returned as
            // null instead of being thrown.
            SecretKeySpec keySpec = new SecretKeySpec(getKey(key), KEY_ALGORITHM);//默认aes
            Cipher cp = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
            cp.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(getIV(iv)));
            // doFinal checks and strips the PKCS5 padding. A wrong key or IV usually shows up here
            // as BadPaddingException. Ciphertext whose length is not a multiple of 16 shows up as
            // IllegalBlockSizeException.
            return cp.doFinal(content);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("ERROR descypt,e=" + e.toString());
            }
        }
        return null;
    }

    private static byte[] getKey(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] getIV(String iv) {
        return iv.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 加密 content 
     *    byte[]
     * @param content 待加密内容
     * @param aesKey 加密密钥
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] aes128EncryptToBytes(byte[] content, byte[] aesKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException
    {
        // aesKey is used as given, so it must already be 16, 24 or 32 bytes long. Checked
        // exceptions from the provider pass straight to the caller.
        SecretKeySpec keySpec = new SecretKeySpec(aesKey, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(content);
    }

    /**
     * 解密
     *    byte[]
     * @param content 待解密内容
     * @param aesKey 解密密钥
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] aes128DecryptToBytes(byte[] content, byte[] aesKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException
    {
        // Uses the same ECB transformation as aes128EncryptToBytes, so the same key bytes undo its
        // output.
        SecretKeySpec keySpec = new SecretKeySpec(aesKey, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(content);
    }

    /**
     * 加密 content 
     *    byte[]
     * @param content 待加密内容
     * @param sKey 加密密钥
     * @throws Exception
     */
    public static byte[] aes_ecb_encrypt(String content, String sKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);

        SecretKeySpec key = new SecretKeySpec(Objects.requireNonNull(getKey(sKey)), AesUtils.KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // content.getBytes() uses the platform default charset, while the key uses UTF-8.
        // Non-ASCII content can therefore give different ciphertext on machines with different
        // defaults.
        return cipher.doFinal(content.getBytes());
    }
    
    /**
     * sha1 aes 解密，密钥由种子经SHA1PRNG生成
     *    byte[]
     * @param content 待解密内容
     * @param seed 密钥种子
     * @return 解密结果，失败时为null
     */
    public static byte[] aes_sha1_decrypt(byte[] content, String seed) {
        // Only the listed checked exceptions are caught. A null seed or content throws
        // NullPointerException to the caller.
        try {
            byte[] bytes = null;
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(seed.getBytes());
            // The generator is seeded before any other use, and the 128-bit key is drawn from it.
            // Decryption therefore needs the same seed as aes_sha1_encrypt and the same SHA1PRNG
            // provider behaviour.
            keygen.init(128, secureRandom);
            bytes = keygen.generateKey().getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(bytes, "AES");
            // The plain "AES" name leaves mode and padding to the provider default, which must
            // match the one aes_sha1_encrypt gets.
            Cipher cp = Cipher.getInstance("AES");
            cp.init(Cipher.DECRYPT_MODE, keySpec);
            return cp.doFinal(content);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
                | BadPaddingException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
        return null;
    }

    public static byte[] aes_sha1_encrypt(String content, String seed) {
        try {
            byte[] bytes = null;
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            // The seed is encoded with the platform default charset, but the content on the next
            // lines is encoded as UTF-8.
            secureRandom.setSeed(seed.getBytes());
            keygen.init(128, secureRandom);
            bytes = keygen.generateKey().getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(bytes, "AES");
            Cipher cp = Cipher.getInstance("AES");
            byte[] input = content.getBytes(StandardCharsets.UTF_8);
            cp.init(Cipher.ENCRYPT_MODE, keySpec);
            return cp.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
                | BadPaddingException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
        return null;
    }

    /**
     * nodeJs AES加密
     * @param input     待加密字符串
     * @param key          秘钥
     * @return 加密结果，失败时为null
     */
    public static byte[] encryptForNodeJs(String input, String key) {
        try {
            // 密钥取MD5摘要
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // An MD5 digest is always 16 bytes, so a key string of any length yields an AES-128
            // key.
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cp = Cipher.getInstance("AES");
            cp.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
            // The buffer is sized by getOutputSize. update writes whole blocks and reports how
            // many bytes it wrote, then doFinal writes the last block and its padding at that
            // offset. For 5 input bytes, update writes 0 and doFinal writes 16. The buffer is
            // returned whole, without trimming to a counted length.
            byte[] c = new byte[cp.getOutputSize(bytes.length)];
            int ctLength = cp.update(bytes, 0, bytes.length, c, 0);
            cp.doFinal(c, ctLength);
            return c;
        } catch (NoSuchAlgorithmException | ShortBufferException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
        return null;
    }

    /**
     * nodeJs AES解密
     * @return 解密结果，失败时为null
     */
    public static byte[] decryptForNodeJs(byte[] input, String key) {
        try {
            byte[] srckey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(srckey, "AES");
            Cipher cp = Cipher.getInstance("AES");
            cp.init(Cipher.DECRYPT_MODE, keySpec);
            // When decrypting, getOutputSize is only an upper bound because the padding length is
            // unknown until doFinal. So the counts from update and doFinal are summed and the
            // buffer is trimmed to that total. For a 16-byte ciphertext of 5 plaintext bytes: the
            // buffer is 16 bytes, update may write 0, doFinal writes 5, and the result has length
            // 5.
            byte[] c = new byte[cp.getOutputSize(input.length)];
            int ctLength = cp.update(input, 0, input.length, c, 0);
            ctLength += cp.doFinal(c, ctLength);
            return Arrays.copyOf(c, ctLength);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
                | BadPaddingException | ShortBufferException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
        return null;
    }

}
