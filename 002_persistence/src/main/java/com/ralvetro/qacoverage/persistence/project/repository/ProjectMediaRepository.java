/*
 * Spring Data repository for ProjectMedia keyed by UUID, with derived queries that look up one
 * item by media id or list and count a project's media, optionally filtered by media type.
 */
package com.ralvetro.qacoverage.persistence.project.repository;

import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectMedia;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ProjectMediaRepository extends JpaRepository<ProjectMedia, UUID> {

    ProjectMedia findByMediaId(UUID mediaId);

    Page<ProjectMedia> findAllByProjectId(UUID projectId, Pageable pageable);

    int countAllByProjectId(UUID projectId);

    /**
     * Returns a Slice, which skips the total-count query; countAllByProjectIdAndMediaType gives
     * the total separately when needed.
     */
    Slice<ProjectMedia> findAllByProjectIdAndMediaType(UUID projectId, MediaTypes mediaType, Pageable pageable);

    int countAllByProjectIdAndMediaType(UUID projectId, MediaTypes mediaType);
}
