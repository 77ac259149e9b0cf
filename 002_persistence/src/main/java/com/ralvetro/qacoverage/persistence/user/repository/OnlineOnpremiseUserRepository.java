/*
 * Spring Data repository for OnlineOnpremiseUser entities; its finder returns the one linked to a
 * given account UUID.
 */
package com.ralvetro.qacoverage.persistence.user.repository;

import com.ralvetro.qacoverage.persistence.user.entity.OnlineOnpremiseUser;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OnlineOnpremiseUserRepository extends JpaRepository<OnlineOnpremiseUser, UUID>{

	OnlineOnpremiseUser findOneByAccountId(UUID accountId);

}
