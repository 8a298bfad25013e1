/*
 * Encrypts the password from a request body and decrypts stored values with a Jasypt
 * StandardPBEStringEncryptor. Both directions use the fixed constant below as the encryptor
 * password. decrypt returns its input unchanged when decryption fails, so callers can pass either
 * encrypted or plain values.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.TccException;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for encrypting and decrypting passwords.
 *
 */
public class EncryptionUtils {
    
     private static final Logger logger = LoggerFactory.getLogger(EncryptionUtils.class);

    /**
     * Values produced by encrypt can be decrypted only while this constant stays the same.
     */
    private static final String cryptoPassword = "cryptoPassword";

    public static String getCryptoPassword() {
        return cryptoPassword;
    }

    /**
     * Encrypts the password given in the request body.
     *
     * @param rc RoutingContext
     * @return Encrypted password.
     * @throws com.evbenex.tcc.TccException if the request has no password
     */
    public static String encrypt(RoutingContext rc) throws TccException {
        // The body must hold a non-empty password; otherwise 400 with ERROR is sent before
        // PASSWORD_MISSING is thrown.
        JsonObject body = rc.getBodyAsJson();
        String password = body.getString("password");

        if (password != null && !password.isEmpty()) {
            // A new encryptor is built per call. Its default random salt makes two encryptions of
            // the same password differ, yet decrypt accepts both.
            StandardPBEStringEncryptor passwordEncryptor = new StandardPBEStringEncryptor();
            passwordEncryptor.setPassword(cryptoPassword);
            String encryptedPassword = passwordEncryptor.encrypt(password);
            return encryptedPassword;
        } else {
            rc.response().setStatusCode(400).end("ERROR");
            throw new TccException("Bad Request. No Password Found", TccException.ErrorCode.PASSWORD_MISSING);
        }
    }

    /**
     * Decrypts the password.
     *
     * @param password Password to be decrypted.
     * @return Decrypted password.
     */
    public static String decrypt(String password) {
        // Null and empty input are returned as given.
        if (password != null && !password.isEmpty()) {
            StandardPBEStringEncryptor passwordEncryptor = new StandardPBEStringEncryptor();
            passwordEncryptor.setPassword(cryptoPassword);
            try {
                String decryptedPassword = passwordEncryptor.decrypt(password);
                return decryptedPassword;
            } catch (EncryptionOperationNotPossibleException e){
                logger.error("Password decryption failed. Password specified is plaintext.");
                return password;
            }
    }
    return password;
    }

}
