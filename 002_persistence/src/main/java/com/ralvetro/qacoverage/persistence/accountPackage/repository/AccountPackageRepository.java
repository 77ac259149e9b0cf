/*
 * Spring Data repository for account packages whose derived queries filter by status, type, name
 * or web tag and walk packages by their integer order value. Most list queries come in pairs, one
 * across all packages and one restricted to a type, and sort ascending by order.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.repository;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountPackageRepository extends JpaRepository<AccountPackage, UUID> {
    AccountPackage findByWebTag(String webTag);

    /**
     * Returns a Slice, which carries no total count; the separate count method supplies that.
     */
    Slice<AccountPackage> findAll(Specification<AccountPackage> filter, Pageable pageable);

    int count(Specification<AccountPackage> filter);

    AccountPackage findByName(String name);

    List<AccountPackage> findAllByStatus(int status);

    /**
     * Package with the highest order value, or null when no packages exist.
     */
    AccountPackage findTopByOrderByOrderDesc();

    List<AccountPackage> findAllByStatusOrderByOrderAsc(int status);

    List<AccountPackage> findAllByOrderLessThanOrderByOrderAsc(int order);

    /**
     * Lower bound exclusive, upper inclusive: orderInf 2 and orderSup 5 return orders 3, 4 and 5.
     */
    List<AccountPackage> findAllByOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(int orderInf,
            int orderSup);

    /**
     * Both bounds exclusive: orderInf 2 and orderSup 5 return orders 3 and 4 only.
     */
    List<AccountPackage> findAllByOrderGreaterThanAndOrderLessThanOrderByOrderAsc(int orderInf, int orderSup);

    List<AccountPackage> findAllByOrderGreaterThanOrderByOrderAsc(int order);

    List<AccountPackage> findAllByStatusAndOrderGreaterThanOrderByOrderAsc(int status, int order);

    UserProjectRole findByIdAndProjectRolesId(UUID packageId, UUID projectRoleId);

    ProjectMenuSchema findByIdAndProjectMenusId(UUID packageId, UUID projectMenuId);

    Slice<AccountPackage> findAllByType(String type, Pageable pageable);

    int countByType(String type);

    List<AccountPackage> findAllByTypeAndStatusOrderByOrderAsc(String type, int status);

    List<AccountPackage> findAllByTypeAndOrderLessThanOrderByOrderAsc(String type, int order);

    List<AccountPackage> findAllByTypeAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(String type,
            int orderInf,
            int orderSup);

    List<AccountPackage> findAllByTypeAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(String type,
            int orderInf,
            int orderSup);

    /**
     * Highest order value within one type; null when that type has no packages.
     */
    AccountPackage findTopByTypeOrderByOrderDesc(String type);

    List<AccountPackage> findAllByTypeAndOrderGreaterThanOrderByOrderAsc(String type, int order);

    List<AccountPackage> findAllByTypeAndStatusAndOrderGreaterThanOrderByOrderAsc(String type, int status,
            int order);

    AccountPackage findByNameAndType(String name, String type);
}
