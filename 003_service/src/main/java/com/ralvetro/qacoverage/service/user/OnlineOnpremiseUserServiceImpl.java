/*
 * Spring service that builds, stores and looks up online on-premise user entities through the
 * repository. Before the first save it passes the API key through SystemPasswordService
 * encryption. Reads and updates go straight to the repository with no further change to the data.
 */
package com.ralvetro.qacoverage.service.user;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.user.entity.OnlineOnpremiseUser;
import com.ralvetro.qacoverage.persistence.user.repository.OnlineOnpremiseUserRepository;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OnlineOnpremiseUserServiceImpl implements OnlineOnpremiseUserService {

    @Autowired
    private OnlineOnpremiseUserRepository onlineOnpremiseUserRepository;

    @Autowired
    private SystemPasswordService systemPasswordService;

    @Override
    public void saveUser(String password, String encryptedApiKey, Account targetAccount)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // Only the key goes through encrypt; the password is stored exactly as passed. The encrypt
        // call is the source of the checked exceptions in the signature, and if it throws, nothing
        // is saved.
        OnlineOnpremiseUser onlineOnpremiseUser = new OnlineOnpremiseUser(
                password,
                systemPasswordService.encrypt(encryptedApiKey, 1),
                targetAccount);
        onlineOnpremiseUserRepository.save(onlineOnpremiseUser);
    }

    @Override
    public void updateUser(OnlineOnpremiseUser onlineUser) {
        // The entity is saved exactly as given, so the key field is not encrypted a second time on
        // update.
        onlineOnpremiseUserRepository.save(onlineUser);
    }

    @Override
    public OnlineOnpremiseUser getOnLineUserByAccount(Account account) {
        // The account must be non-null, because its id is read before the query runs.
        return onlineOnpremiseUserRepository.findOneByAccountId(account.getId());
    }
}
