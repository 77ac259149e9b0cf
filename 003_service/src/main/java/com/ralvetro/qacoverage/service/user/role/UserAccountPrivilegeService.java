/*
 * Declares how account-level privileges are looked up by name and saved; the implementation below
 * hands both to a repository.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;

public interface UserAccountPrivilegeService {
    UserAccountPrivilege getPrivilegeByName(String name);
    UserAccountPrivilege save(UserAccountPrivilege privilege);
}
