/*
 * Pages, counts, searches and saves back-office notification mail rows through
 * BackOfficeNotificationMailRepository. Both keyword methods build the same filter: one "like"
 * SearchCriteria on email, OR'd with a second on notificationCategory. This lets countAllByKeyword
 * and getAllPerPageAndKeyword agree on the total and the page contents. The paged methods sort by
 * createdAt, newest first.
 */
package com.ralvetro.qacoverage.service.backOffice.notification;

import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;
import com.ralvetro.qacoverage.persistence.backoffice.notification.repository.BackOfficeNotificationMailRepository;
import com.ralvetro.qacoverage.persistence.backoffice.notification.specification.BackOfficeNotificationMailSpecification;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class BackOfficeNotificationMailServiceImpl implements BackOfficeNotificationMailService {

    @Autowired
    private BackOfficeNotificationMailRepository backOfficeNotificationMailRepository;

    @Override
    public int countAllByKeyword(String search) {

        // Matching either field is enough, because the two specifications are joined with or
        // rather than and.
        BackOfficeNotificationMailSpecification specLikeEmail = new BackOfficeNotificationMailSpecification(
                new SearchCriteria("email", "like", search));
        BackOfficeNotificationMailSpecification specLikeCategory = new BackOfficeNotificationMailSpecification(
                new SearchCriteria("notificationCategory", "like", search));

        // The repository returns a long count, so the cast to int wraps above Integer.MAX_VALUE
        // rows.
        return (int) backOfficeNotificationMailRepository.count(
                Specification.where(specLikeEmail.or(specLikeCategory)));
    }

    @Override
    public List<BackOfficeNotificationMail> getAllPerPageAndKeyword(int selectedPage, int limit, String search) {
        // PageRequest pages are zero-based, so selectedPage 0 with limit 10 returns the 10 newest
        // rows; a negative page or a limit below 1 makes PageRequest.of throw
        // IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        BackOfficeNotificationMailSpecification specLikeEmail = new BackOfficeNotificationMailSpecification(
                new SearchCriteria("email", "like", search));
        BackOfficeNotificationMailSpecification specLikeCategory = new BackOfficeNotificationMailSpecification(
                new SearchCriteria("notificationCategory", "like", search));

        // The filter must stay identical to countAllByKeyword, or a pager fed by that count would
        // show the wrong number of pages.
        return backOfficeNotificationMailRepository.findAll(
                Specification.where(specLikeEmail.or(specLikeCategory)), pagingResult).getContent();
    }

    @Override
    public int countAll() {
        return (int) backOfficeNotificationMailRepository.count();
    }

    @Override
    public List<BackOfficeNotificationMail> getAllPerPage(int selectedPage, int limit) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        // This uses the same createdAt ordering as the keyword search, with no filter.
        return backOfficeNotificationMailRepository.findAll(pagingResult).getContent();
    }

    @Override
    public BackOfficeNotificationMail getById(UUID id) {
        // An unknown id gives null rather than an exception, so callers must check for it.
        return backOfficeNotificationMailRepository.findById(id).orElse(null);
    }

    @Override
    public void save(BackOfficeNotificationMail backOfficeNotificationMail) {
        backOfficeNotificationMailRepository.save(backOfficeNotificationMail);
    }

    @Override
    public void delete(BackOfficeNotificationMail email) {
        backOfficeNotificationMailRepository.delete(email);
    }

    @Override
    public List<BackOfficeNotificationMail> getAllActiveMails(String name) {
        // Only rows whose category equals the given name and whose isActive flag is true are
        // returned.
        return backOfficeNotificationMailRepository.findByNotificationCategoryAndIsActive(name, true);
    }
}
