/*
 * Holds one process-wide master key and uses it to encrypt byte arrays and streams. The key is a
 * random UUID string. It is also kept encrypted under a user password through JNCryptor, so it can
 * be exported in Base64 and restored later. encrypt and decrypt run AES with the key's bytes
 * resized to 32 by fillZero. The stream methods run the JNCryptor streams with the key as their
 * password. Every encrypting or decrypting method first calls ensureMasterKey, which takes the key
 * from the current user if none is set.
 */
package as.leap;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import as.leap.utils.LCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents the cryptor.
 */
public enum LCCryptor {

  /**
   * The only constant, so every caller shares the same key, password and encrypted key.
   */
  INSTANCE;

  private JNCryptor jnCryptor;

  private volatile String masterKey;

  /**
   * The master key's bytes encrypted with the password by JNCryptor; getSecretBase64MasterKey
   * exports it and decryptMasterKey replaces it.
   */
  private volatile byte[] encryptedMasterKey;

  private volatile String password;

  private volatile String v1Password;

  LCCryptor() {
    jnCryptor = new AES256JNCryptor();
  }


  /**
   * Creates a new master key, so any earlier encrypted key no longer matches the one in memory.
   */
  public void initMasterKey(String password) throws CryptorException {
    this.password = password;

    /*
     * Generate a random encrypt key
     */
    this.masterKey = LCUtils.getUUID();
    this.encryptedMasterKey = jnCryptor.encryptData(this.masterKey.getBytes(), password.toCharArray());
  }

  public void setMasterKey(String key) {
    this.masterKey = key;
  }

  /**
   * Re-encrypts the current master key under the new password; masterKey must already be set, or
   * getBytes throws NullPointerException.
   */
  public void changePassword(String password) throws CryptorException {
    this.password = password;
    this.encryptedMasterKey = jnCryptor.encryptData(this.masterKey.getBytes(), password.toCharArray());
  }

  public synchronized boolean hasMasterKey() {
    return masterKey != null;
  }

  public String getMasterKey() {
    return masterKey;
  }

  /**
   * Stores the decoded input as the encrypted key before trying the password. On CryptorException
   * it retries with v1Password; if that also fails, its exception propagates. masterKey changes
   * only after a successful decrypt.
   */
  public String decryptMasterKey(String securedKey, String password) throws CryptorException, UnsupportedEncodingException {
    this.encryptedMasterKey = Base64.decode(securedKey, Base64.CRLF);

    byte[] decryptedMasterKey = null;

    try {
      decryptedMasterKey = jnCryptor.decryptData(this.encryptedMasterKey, password.toCharArray());
    } catch (CryptorException e) {
      if (this.v1Password != null) {
        decryptedMasterKey = jnCryptor.decryptData(this.encryptedMasterKey, this.v1Password.toCharArray());
      } else {
        throw e;
      }
    }

    this.masterKey = new String(decryptedMasterKey, "UTF-8");

    return this.masterKey;
  }

  @Deprecated
  public void setV1Password(String v1password) {
    this.v1Password = v1password;
  }

  public String getSecretBase64MasterKey() {
    return Base64.encodeToString(this.encryptedMasterKey, Base64.CRLF);
  }
  
  /**
   * Encrypts {@code source} with the built-in local file key; returns {@code source} unchanged on failure.
   */
  public String createLocalFileMasterKey(String source) {
    // Any failure returns the input unchanged, so the caller gets plaintext back instead of an
    // exception.
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fillZero("LOCAL_FILE_KEY_PLACEHOLDER".getBytes()), "AES"));
      byte[] ciphertext = cipher.doFinal(source.getBytes());
      return Base64.encodeToString(ciphertext, Base64.CRLF);
    } catch (Exception e) {
      return source;
    }
  }
  
  /**
   * Mirrors createLocalFileMasterKey; input it cannot decrypt, such as a string that was never
   * encrypted, comes back as given.
   */
  public String restoreMasterKeyFromLocalFile(String source) {
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fillZero("LOCAL_FILE_KEY_PLACEHOLDER".getBytes()), "AES"));
      return new String(cipher.doFinal(Base64.decode(source.getBytes(), Base64.CRLF)), "UTF-8");
    } catch (Exception e) {
      return source;
    }
  }

  /**
   * Uses the user's stored key string directly, without decrypting it. Throws
   * IllegalStateException when there is no current user or the user has no key.
   */
  private void ensureMasterKey() {
    if (this.masterKey == null) {
      LCUser user = LCUser.getCurrentUser();
      String securedkey = null;
      if (user == null || (securedkey = user.getMasterKey()) == null) {
        throw new IllegalStateException("You must login or signup first before using cryptor.");
      }
      else {
        LCCryptor.INSTANCE.setMasterKey(securedkey);
        return;
      }
    }
  }
  
  /**
   * Arrays.copyOf truncates or zero-pads to the 32 bytes of an AES-256 key. A 36-character UUID
   * keeps its first 32 bytes; a 10-byte key gets 22 zero bytes appended.
   */
  public byte[] fillZero(byte[] masterKey) {
    int requiredLen = 32;
    if (masterKey.length != requiredLen) {
      return Arrays.copyOf(masterKey, requiredLen);
    }
    return masterKey;
  }

  public byte[] encrypt(byte[] source) throws CryptorException {
    ensureMasterKey();
    
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fillZero(masterKey.getBytes()), "AES"));
      return cipher.doFinal(source);
      
    } catch (InvalidKeyException e) {
      throw new CryptorException(
          "Caught InvalidKeyException. Do you have unlimited strength jurisdiction files installed?", e);
    } catch (GeneralSecurityException e) {
      throw new CryptorException("Failed to generate ciphertext.", e);
    }
  }

  public byte[] decrypt(byte[] source) throws CryptorException {
    ensureMasterKey();
    
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fillZero(masterKey.getBytes()), "AES"));
      return cipher.doFinal(source);
    } catch (InvalidKeyException e) {
      throw new CryptorException(
          "Caught InvalidKeyException. Do you have unlimited strength jurisdiction files installed?", e);
    } catch (GeneralSecurityException e) {
      throw new CryptorException("Failed to decrypt message.", e);
    }
  }

  public void encryptStream(InputStream in, OutputStream out, CryptorProgressCallback progressCallback)
      throws IOException, CryptorException {
    ensureMasterKey();
    
    AES256JNCryptorOutputStream cryptorOutputStream = null;
    try {
      int total = 0;
      // Percentages are relative to what in.available() reports up front; with 1000 available, 250
      // bytes read gives 25.
      int available = in.available();
      cryptorOutputStream = new AES256JNCryptorOutputStream(out, this.masterKey.toCharArray());
      byte[] buffer = new byte[4098];
      int read = -1;
      while ((read = in.read(buffer)) > 0) {
        cryptorOutputStream.write(buffer, 0, read);
        total += read;
        // A callback returning false stops reading, and the finally block still closes everything,
        // leaving partial ciphertext in out.
        if (!reportProgress(progressCallback, (int) ((total * 100.0f) / available))) {
          break;
        }
      }
    } finally {
      if (in != null) {
        in.close();
      }

      // Closed before out so that anything it buffers is written while out is still open.
      if (cryptorOutputStream != null) {
        cryptorOutputStream.flush();
        cryptorOutputStream.close();
      }

      if (out != null) {
        out.flush();
        out.close();
      }
    }
  }

  public void decryptStream(InputStream in, OutputStream out, int contentSize,
                            CryptorProgressCallback progressCallback) throws IOException {
    ensureMasterKey();
    
    AES256JNCryptorInputStream cryptorInputStream = new AES256JNCryptorInputStream(in, this.masterKey.toCharArray());
    byte[] buffer = new byte[4098];
    int read = -1;
    boolean completed = false;

    try {
      int total = 0;
      // Cleared only when the callback cancels, so the final 100 is sent only after the input runs
      // out.
      completed = true;
      while ((read = cryptorInputStream.read(buffer)) > 0) {
        out.write(buffer, 0, read);
        total = total + read;
        // Progress uses the caller's contentSize; 500 of 2000 bytes reports 25.
        if (!reportProgress(progressCallback, (int) ((total * 100.0f) / contentSize))) {
          completed = false;
          break;
        }
      }

      if (completed) {
        reportProgress(progressCallback, 100);
      }
    } finally {
      if (out != null) {
        out.flush();
        out.close();
      }

      cryptorInputStream.close();

      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * A null callback counts as "continue".
   */
  private boolean reportProgress(CryptorProgressCallback callback, int progress) {
    return callback == null || callback.updateProgress(progress);
  }

  /**
   * updateProgress forwards only values above the last one reported. Repeats and lower values
   * return true without calling onProgress. lastProgress starts at 0, so a report of 0 is never
   * forwarded.
   */
  public static abstract class CryptorProgressCallback {
    private Integer lastProgress = 0;

    public abstract boolean onProgress(int progress);

    private boolean updateProgress(Integer progress) {
      if (progress > lastProgress) {
        lastProgress = progress;
        return onProgress(progress);
      } else {
        return true;
      }
    }
  }
}
