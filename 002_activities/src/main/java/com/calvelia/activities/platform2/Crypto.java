package com.calvelia.activities.platform2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived (SHA-256) from the given key bytes; the random IV leads the sealed data.
 */
public final class Crypto {

  private static final int IV_LENGTH = 12;

  public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
    byte[] iv = new byte[IV_LENGTH];
    new SecureRandom().nextBytes(iv);
    byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
  }

  public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
    return cipher(Cipher.DECRYPT_MODE, key, data).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
  }

  private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
    cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv, 0, IV_LENGTH));
    return cipher;
  }
}
