/*
 * Spring Data JPA access to UserAccountPrivilege rows keyed by UUID, with a name lookup derived
 * from the method name.
 */
package com.ralvetro.qacoverage.persistence.user.role.repository;

import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserAccountPrivilegeRepository extends JpaRepository<UserAccountPrivilege, UUID>
{
	UserAccountPrivilege findByName(String name);
}
