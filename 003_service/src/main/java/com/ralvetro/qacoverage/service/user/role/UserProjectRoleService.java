package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.util.List;
import java.util.UUID;

/**
 * Project roles scoped to an account. The implementation leaves ROLE_OWNER out of every listing
 * and count.
 */
public interface UserProjectRoleService {
    UserProjectRole save(UserProjectRole role);
    UserProjectRole getById(UUID id);
    UserProjectRole getUserProjectRoleByNameAndAccountName(String name, String accountName);
    void delete(UserProjectRole userProjectRole);

    /**
     * The implementation uses the last String as the account name to filter on.
     */
    List<UserProjectRole> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String searchby);

    int countAllByKeyword(String search, User connectedUser, String searchby);

    /**
     * The implementation uses the last String as the account name to filter on.
     */
    List<UserProjectRole> getAllPerPage(int page, int limit, User connectedUser, String anyName);

    int countAll(User connectedUser, String anyName);

    List<UserProjectRole> getAllByAccount(String accountName);

    /**
     * Takes no account argument and searches the configured default account.
     */
    List<UserProjectRole> getProjectRolesByAccountNotIn(List<UUID> ids);
}
