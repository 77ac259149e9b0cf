package com.ralvetro.qacoverage.service.util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Every call passes the key mode along with the text: {@link SystemPasswordServiceImpl#SYSTEM_MODE} or
 * {@link SystemPasswordServiceImpl#INTEGRATION_MODE}. decrypt declares a bare Exception, so
 * callers must catch or rethrow every checked exception.
 */
public interface SystemPasswordService {

    /**
     * encrypt the text
     */
    String encrypt(String text, int mode) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException;

    /**
     * decrypt the text
     */
    String decrypt(String text, int mode) throws Exception;
}
