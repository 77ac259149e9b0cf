/*
 * Spring Data repository for recent project-member selections made by a user.
 */
package com.ralvetro.qacoverage.persistence.project.repository;

import com.ralvetro.qacoverage.persistence.project.entity.RecentSelectedProjectUser;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecentSelectedProjectUserRepository extends JpaRepository<RecentSelectedProjectUser, UUID> {
    /**
     * Follows selectedBy.id and projectUser.project.id, and sorts by createdAt descending so the
     * newest selection comes first.
     */
    List<RecentSelectedProjectUser> findBySelectedByIdAndProjectUserProjectIdOrderByCreatedAtDesc(
            UUID selectedBy,
            UUID projectId
    );

    /**
     * Returns null when this user never selected that membership.
     */
    RecentSelectedProjectUser findByProjectUserIdAndSelectedById(UUID projectUserId, UUID selectedById);
}
