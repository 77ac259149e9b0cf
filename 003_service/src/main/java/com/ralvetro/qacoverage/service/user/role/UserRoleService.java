/*
 * Declares how account-wide user roles are looked up by name or id, saved, deleted and listed
 * within an account. Each paged list method has a count method with the same filter arguments. The
 * last method lists roles of a fixed default account, leaving out given ids.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.List;
import java.util.UUID;

public interface UserRoleService {
    UserRole getUserRoleByName(String name);
    UserRole save(UserRole role);
    UserRole getById(UUID id);
    UserRole getUserRoleByNameAndAccountName(String name, String accountName);
    void delete(UserRole userRole);

    List<UserRole> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    int countAllByKeyword(String search, User connectedUser, String accountName);

    List<UserRole> getAllPerPage(int page, int limit, User connectedUser, String accountName);

    int countAll(User connectedUser, String accountName);

    List<UserRole> getAllByAccount(String accountName);

    /**
     * Returns roles of the configured default account whose ids are not in the list.
     */
    List<UserRole> getUserRolesByAccountNotIn(List<UUID> ids);
}
