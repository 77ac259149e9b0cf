/*
 * Implements JiraConnectionService on a Spring Data repository. The keyword and account filters
 * are built as JiraConnectionSpecification objects and combined with AND, and the counts use the
 * same filters as the matching listings. Paged methods sort newest first by createdAt and return
 * only the content of the requested page.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.repository.JiraConnectionRepository;
import com.ralvetro.qacoverage.persistence.integration.jira.specification.JiraConnectionSpecification;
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
public class JiraConnectionServiceImpl implements JiraConnectionService {

    /**
     * Injected by Spring through field injection.
     */
    @Autowired
    JiraConnectionRepository jiraConnectionRepository;


    @Override
    public JiraConnection save(JiraConnection jiraConnection) {
        return jiraConnectionRepository.save(jiraConnection) ;
    }

    @Override
    public List<JiraConnection> getAllPerPageAndKeyword(int selectedPage, int limit, String keyword, User connectedUser, String accountName) {
        // PageRequest pages are zero-based, so page 2 with limit 10 covers rows 20 to 29. A
        // negative page or a limit below 1 makes PageRequest.of throw IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        JiraConnectionSpecification specLikeTitle = new JiraConnectionSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        JiraConnectionSpecification specEqualAccountName = new JiraConnectionSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // Both criteria must hold, so only connections of this account whose title matches the
        // keyword are returned.
        return jiraConnectionRepository.findAll(Specification.where(specLikeTitle).and(specEqualAccountName), pagingResult).getContent();
    }

    @Override
    public int countAllByKeyword(String keyword, User connectedUser, String accountName) {
        JiraConnectionSpecification specLikeTitle = new JiraConnectionSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        JiraConnectionSpecification specEqualAccountName = new JiraConnectionSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // The long count is cast to int, so it is only correct up to Integer.MAX_VALUE.
        return (int) jiraConnectionRepository.count(Specification.where(specLikeTitle).and(specEqualAccountName));
    }

    @Override
    public List<JiraConnection> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        // Filters by account name through a derived repository method rather than a specification.
        // The result should still agree with countAll, which filters on the same account name.
        return jiraConnectionRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        JiraConnectionSpecification specEqualAccountName = new JiraConnectionSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        return (int) jiraConnectionRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public JiraConnection getByNameAndAccountName(String name, String accountName) {
        return jiraConnectionRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public JiraConnection get(UUID id) {
        // Returns null instead of an Optional when no connection has this id.
        return jiraConnectionRepository.findById(id).orElse(null);
    }

    @Override
    public void delete(JiraConnection jiraConnection) {
        jiraConnectionRepository.delete(jiraConnection);
    }

    @Override
    public List<JiraConnection> getAllByAccountName(String accountName) {
        return jiraConnectionRepository.findAllByAccountName(accountName);
    }

}
