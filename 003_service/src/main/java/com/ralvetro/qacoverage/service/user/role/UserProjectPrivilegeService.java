/*
 * Declares how project-level privileges are looked up by name and saved; the implementation below
 * hands both to a repository.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;

public interface UserProjectPrivilegeService {
    UserProjectPrivilege getPrivilegeByName(String name);
    UserProjectPrivilege save(UserProjectPrivilege privilege);
}
