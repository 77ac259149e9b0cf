/*
 * Spring service that passes account privilege lookups and saves straight to the injected
 * repository and wraps only the save in a transaction.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.repository.UserAccountPrivilegeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserAccountPrivilegeServiceImpl implements UserAccountPrivilegeService{

    /**
     * Spring injects this field; it is the only state, and all work goes through it.
     */
    @Autowired
    private UserAccountPrivilegeRepository accountPrivilegeRepository;

    @Override
    public UserAccountPrivilege getPrivilegeByName(String name) {
        return accountPrivilegeRepository.findByName(name);
    }

    @Override
    @Transactional
    public UserAccountPrivilege save(UserAccountPrivilege privilege) {
        // Callers should keep using the returned entity rather than the argument, since the
        // repository may hand back a different managed instance.
        return accountPrivilegeRepository.save(privilege);
    }
}
