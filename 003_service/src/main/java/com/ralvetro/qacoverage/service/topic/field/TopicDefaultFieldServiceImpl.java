/*
 * Implements the default topic field service by handing each call straight to the Spring-injected
 * repository. It adds no validation, mapping or transaction handling of its own.
 */
package com.ralvetro.qacoverage.service.topic.field;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicDefaultFieldRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicDefaultFieldServiceImpl implements TopicDefaultFieldService {

    @Autowired
    private TopicDefaultFieldRepository topicDefaultFieldRepository;

    @Override
    public TopicDefaultField save(TopicDefaultField topicDefaultField){
        return topicDefaultFieldRepository.save(topicDefaultField);
    }

    @Override
    public TopicDefaultField getByName(String name){
        return topicDefaultFieldRepository.findByName(name);
    }

    @Override
    public TopicDefaultField get(UUID topicFieldId) {
        // An unknown id yields null rather than an empty Optional, so callers must null-check the
        // result.
        return topicDefaultFieldRepository.findById(topicFieldId).orElse(null);
    }
}
