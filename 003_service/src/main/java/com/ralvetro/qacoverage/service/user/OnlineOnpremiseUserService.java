/*
 * Declares the contract for online on-premise user records tied to an account: it creates one from
 * a password and an API key, fetches it by account, and saves changes to an existing one.
 */
package com.ralvetro.qacoverage.service.user;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.user.entity.OnlineOnpremiseUser;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface OnlineOnpremiseUserService {

    /**
     * The long throws list lets an implementation pass on the checked crypto and I/O exceptions it
     * may raise while encrypting the key.
     */
    public void saveUser(String password, String encryptedApiKey, Account targetAccount)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException;

    public OnlineOnpremiseUser getOnLineUserByAccount(Account account);

    void updateUser(OnlineOnpremiseUser onlineUser);
}
