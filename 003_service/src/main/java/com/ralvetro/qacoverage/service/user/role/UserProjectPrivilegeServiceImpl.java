/*
 * Spring service that passes project privilege lookups and saves straight to the injected
 * repository and wraps only the save in a transaction.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.repository.UserProjectPrivilegeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserProjectPrivilegeServiceImpl implements UserProjectPrivilegeService{

    /**
     * Spring injects this field; it is the service's only collaborator.
     */
    @Autowired
    private UserProjectPrivilegeRepository projectPrivilegeRepository;

    @Override
    public UserProjectPrivilege getPrivilegeByName(String name) {
        return projectPrivilegeRepository.findByName(name);
    }

    @Override
    @Transactional
    public UserProjectPrivilege save(UserProjectPrivilege privilege) {
        // Callers should keep using the returned entity rather than the argument, since the
        // repository may hand back a different managed instance.
        return projectPrivilegeRepository.save(privilege);
    }
}
