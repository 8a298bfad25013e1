/*
 * Checks that EncryptionUtils.decrypt undoes a Jasypt StandardPBEStringEncryptor keyed with
 * getCryptoPassword, and hands back text Jasypt did not produce, including the empty string, as it
 * was given.
 */
package com.evbenex.tcc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

  @Test
  void decryptsWhatWasEncryptedWithTheCryptoPasswordAndPassesPlaintextThrough() {
    StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
    encryptor.setPassword(EncryptionUtils.getCryptoPassword());

    assertEquals("s3cret", EncryptionUtils.decrypt(encryptor.encrypt("s3cret")));
    assertEquals("plain-password", EncryptionUtils.decrypt("plain-password"));
    assertEquals("", EncryptionUtils.decrypt(""));
  }
}
