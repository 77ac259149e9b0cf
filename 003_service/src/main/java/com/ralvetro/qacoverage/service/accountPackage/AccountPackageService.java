/*
 * Declares the service contract for account packages of a given type: their ordering, their
 * per-role links, and two parallel sets of user-count price ranges (standard and on-premise).
 * Callers pass the package type as a string and paging as a page index plus a limit. The
 * implementation in this package upper-cases the type in most calls and hands each call to a
 * Spring Data repository.
 */
package com.ralvetro.qacoverage.service.accountPackage;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageUserRole;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.List;
import java.util.UUID;

public interface AccountPackageService {
    /**
     * The implementation returns null rather than throwing when no package has the id, so callers
     * must check the result.
     */
    public AccountPackage get(UUID id);
    public AccountPackage save(AccountPackage accountPackage);
    /**
     * Filters by type and by one keyword matched against several fields. countAllByKeyword applies
     * the same filter, so the two calls together give one page and the total for a paged list.
     */
    public List<AccountPackage> getAllPerPageAndKeyword(String type, int selectedPage, int limit, String search);
    public int countAllByKeyword(String type, String search);
    public List<AccountPackage> getAllPerPage(String type, int selectedPage, int limit);
    public int countAll(String type);
    public void delete(AccountPackage accountPackage);
    AccountPackage getByWebTag(String webTag);


    List<AccountPackageUserRole> getUserRoleByAccountPackage(AccountPackage accountPackage, int selectedPage, int limit);

    void saveRole(AccountPackageUserRole role);

    AccountPackageUserRole getByUserRoleAndPackageId(UserRole userRole, AccountPackage accountPackage);

    AccountPackage getByName(String name, String type);

    List<AccountPackage> getAll();

    /**
     * Unlike save, this also assigns a web tag derived from the stored id, which getByWebTag can
     * later look up.
     */
    AccountPackage create(AccountPackage accountPackage);

    List<AccountPackage> getAllActive(String type);

    /**
     * Returns 0 when no package of the type exists.
     */
    int getLastOrder(String type);

    List<AccountPackage> getAccountPackageAfterSelected(AccountPackage accountPackage, String type);

    /**
     * The range excludes its lower order and includes its upper end only when the first argument
     * has the lower order.
     */
    List<AccountPackage> getAccountPackageBetweenSelected(AccountPackage accountPackage, AccountPackage afterAccountPackage, String type);

    List<AccountPackage> getAccountPackageBeforeSelected(AccountPackage accountPackage, String type);

    List<AccountPackage> getNextPackages(AccountPackage accountPackage, String type);

    UserProjectRole getByProjectRoleAndPackageId(UserProjectRole pr, AccountPackage accountSourcePackage);

    ProjectMenuSchema getByProjectMenuAndPackageId(ProjectMenuSchema pm, AccountPackage accountSourcePackage);

    AccountPackagePriceRange getPriceRangeById(UUID id);

    void saveAccountPackagePriceRange(AccountPackagePriceRange accountPackagePriceRange);

    /**
     * Selects the range whose minimum and maximum user counts enclose the given number, with both
     * bounds inclusive.
     */
    AccountPackagePriceRange findPriceRangeByPackageAndUsersNb(AccountPackage selectedPackage, Integer usersNumber);

    List<AccountPackagePriceRange> getPriceRangesByPackagePerPage(AccountPackage accountPackage, int selectedPage, int limit);

    /**
     * The last range is the one with the highest maximum user count.
     */
    AccountPackagePriceRange findLastPriceRange(AccountPackage accountPackage);

    AccountPackageOnPremisePriceRange getOnPremisePriceRangeById(UUID id);

    void saveAccountPackageOnPremisePriceRange(AccountPackageOnPremisePriceRange accountPackagePriceRange);

    List<AccountPackageOnPremisePriceRange> getOnPremisePriceRangesByPackagePerPage(AccountPackage accountPackage, int selectedPage, int limit);

    AccountPackageOnPremisePriceRange findOnPremisePriceRangeByPackageAndUsersNb(AccountPackage selectedPackage, Integer usersNumber);

    AccountPackageOnPremisePriceRange findLastOnPremisePriceRange(AccountPackage accountPackage);
}
