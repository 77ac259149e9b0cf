/*
 * Declares how project roles are saved, found, deleted and listed, mostly within one named
 * account. Each paged list method has a matching count method that takes the same filter
 * arguments. A caller can therefore fetch one page and the total number of matching rows from the
 * same inputs. The last method lists roles of a fixed default account, leaving out given ids.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.util.List;
import java.util.UUID;

public interface UserProjectRoleService {
    UserProjectRole save(UserProjectRole role);
    UserProjectRole getById(UUID id);
    UserProjectRole getUserProjectRoleByNameAndAccountName(String name, String accountName);
    void delete(UserProjectRole userProjectRole);

    List<UserProjectRole> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    int countAllByKeyword(String search, User connectedUser, String accountName);

    List<UserProjectRole> getAllPerPage(int page, int limit, User connectedUser, String accountName);

    int countAll(User connectedUser, String accountName);

    List<UserProjectRole> getAllByAccount(String accountName);

    List<UserProjectRole> getProjectRolesByAccountNotIn(List<UUID> ids);
}
