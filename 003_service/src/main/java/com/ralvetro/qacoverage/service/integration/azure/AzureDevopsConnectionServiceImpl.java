/*
 * Queries and stores Azure DevOps connections for one account, turning page and search inputs into
 * Spring Data page requests and specifications before delegating to the repository. The paged
 * listing and its matching count build the same filters, so a front-end table can show both a page
 * and a total. A lookup by id returns null rather than throwing when nothing matches.
 */
package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.azure.repository.AzureDevopsConnectionRepository;
import com.ralvetro.qacoverage.persistence.integration.azure.specification.AzureDevopsConnectionSpecification;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class AzureDevopsConnectionServiceImpl implements AzureDevopsConnectionService {

    @Autowired
    AzureDevopsConnectionRepository azureDevopsConnectionRepository;

    public AzureDevopsConnection save(AzureDevopsConnection azureDevopsConnection) {
        return azureDevopsConnectionRepository.save(azureDevopsConnection);
    }

    public List<AzureDevopsConnection> getAllPerPageAndKeyword(int selectedPage, int limit,
                                                               String search, User connectedUser, String accountName) {
        // Pages are zero-based and sorted newest first by createdAt; for example selectedPage 2
        // with limit 10 skips 20 rows and returns up to 10, and PageRequest rejects a negative
        // page or a limit below 1.
        Pageable pagingResult = PageRequest.of(selectedPage, limit,
                Sort.by(Sort.Direction.DESC, "createdAt"));
        // The search text feeds a name criterion with the like operation and the account name an
        // equalAccount criterion; the specification class decides how each operation is applied.
        AzureDevopsConnectionSpecification specLikeName =
                new AzureDevopsConnectionSpecification(new SearchCriteria("name", "like", search));
        AzureDevopsConnectionSpecification specEqualAccountName =
                new AzureDevopsConnectionSpecification(new SearchCriteria("accountName",
                        "equalAccount", accountName));
        // Both criteria are joined with and, so a row must match the keyword and belong to the
        // account; only the page content is returned, not totals.
        return azureDevopsConnectionRepository.findAll(Specification.where(specLikeName).and(specEqualAccountName),
                pagingResult).getContent();
    }

    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {
        // Builds the same two criteria as getAllPerPageAndKeyword so this total matches the rows
        // that paging walks through; change both together.
        AzureDevopsConnectionSpecification specLikeName =
                new AzureDevopsConnectionSpecification(new SearchCriteria("name", "like", search));
        AzureDevopsConnectionSpecification specEqualAccountName =
                new AzureDevopsConnectionSpecification(new SearchCriteria("accountName",
                        "equalAccount", accountName));
        // The repository count is a long and is narrowed to int here.
        return (int) azureDevopsConnectionRepository.count(Specification.where(specLikeName).and(specEqualAccountName));
    }

    @Override
    public List<AzureDevopsConnection> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit,
                Sort.by(Sort.Direction.DESC, "createdAt"));
        // Rows come from the derived findAllByAccountName query, while countAll counts with the
        // equalAccount specification, so both must select the same rows for totals and pages to
        // agree.
        return azureDevopsConnectionRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        AzureDevopsConnectionSpecification specEqualAccountName =
                new AzureDevopsConnectionSpecification(new SearchCriteria("accountName",
                        "equalAccount", accountName));
        return (int) azureDevopsConnectionRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public AzureDevopsConnection getByNameAndAccountName(String azurename, String organisationAccName) {
        return azureDevopsConnectionRepository.findByNameAndAccountName(azurename, organisationAccName);
    }

    @Override
    public AzureDevopsConnection get(UUID id) {
        // A missing id yields null instead of an empty Optional, so callers must null-check.
        return azureDevopsConnectionRepository.findById(id).orElse(null);
    }

    @Override
    public void delete(AzureDevopsConnection azureDevopsConnection) {
        azureDevopsConnectionRepository.delete(azureDevopsConnection);
    }

    @Override
    public List<AzureDevopsConnection> getAllByAccountName(String accountName) {
        return azureDevopsConnectionRepository.findAllByAccountName(accountName);
    }

}
