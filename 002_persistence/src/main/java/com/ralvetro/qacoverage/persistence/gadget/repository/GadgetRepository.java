/*
 * Spring Data JPA repository for Gadget entities keyed by UUID. Its finders build their queries
 * from the method names by walking property paths such as dashboard.accountName or topicTypes.id.
 */
package com.ralvetro.qacoverage.persistence.gadget.repository;

import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GadgetRepository extends JpaRepository<Gadget,UUID> {


	List<Gadget> findByDashboardAccountNameAndDashboardId(String accountName, UUID dashboardId);

	Gadget findByIdAndDashboardIdAndDashboardAccountName(UUID gadgetId ,UUID dashboardId , String accountName);

	List<Gadget> findAllByTopicFieldIdAndTopicTypesIdIn(UUID topicFieldId, List<UUID> topicTypeIds);

	List<Gadget> findAllByProjectId(UUID projectId);

}
