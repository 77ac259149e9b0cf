/*
 * Connects to a Jenkins server through the Jenkins REST client library, lists every job as a
 * slash-separated path, checks whether a job exists, and starts a build with parameters.
 * getJobsByJenkinsServer passes the top-level job map to findJobs, which recurses into folders
 * through findNestedJobs; all levels add to one shared set. buildUsingParameters queues a build
 * and then polls the job's newest build, matching it to the queue item id. If no build matches in
 * time, it returns a PENDING response carrying that id, and checkJenkinsBuildStatus repeats the
 * same match once, without waiting.
 */
package com.ralvetro.qacoverage.service.integration.jenkins;

import com.offbytwo.jenkins.JenkinsServer;
import com.offbytwo.jenkins.model.Build;
import com.offbytwo.jenkins.model.FolderJob;
import com.offbytwo.jenkins.model.Job;
import com.offbytwo.jenkins.model.JobWithDetails;
import com.offbytwo.jenkins.model.QueueReference;
import com.ralvetro.qacoverage.persistence.enums.TestRunJenkinsBuildStatuses;
import com.ralvetro.qacoverage.service.test.run.JenkinsException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.springframework.stereotype.Component;

@Component
public class JenkinsRestClient {
    /**
     * Throws URISyntaxException when serverUrl cannot be parsed as a URI.
     */
    public JenkinsServer createJenkinsServer(String serverUrl, String username, String apiToken) throws URISyntaxException {
        return new JenkinsServer(new URI(serverUrl), username, apiToken);
    }

    /**
     * The result is a HashSet, so paths come back in no fixed order and any duplicate path appears
     * once.
     */
    public Set<String> getJobsByJenkinsServer(JenkinsServer jenkinsServer) throws Exception {
        Set<String> jobsList = new HashSet<>();
        return findJobs(jobsList, jenkinsServer, jenkinsServer.getJobs(), "");
    }

    /**
     * Walks the top-level entries: plain jobs are added under their own name, and non-empty
     * folders are handed to findNestedJobs with the folder name as the path prefix.
     */
    private Set<String> findJobs(Set<String> jobsList, JenkinsServer jenkinsServer, Map<String, Job> jobs, String jobFullName) throws IOException {
        for (Map.Entry<String, Job> jobItem : jobs.entrySet()) {
            // Each job is fetched again from its own URL as a FolderJob, one extra HTTP request
            // per entry, only so isFolder can tell folders from jobs.
            FolderJob folder = jobItem.getValue().getClient().get(jobItem.getValue().getUrl(), FolderJob.class);
            // A folder with no children matches neither branch, so it adds nothing to the set.
            if (folder.isFolder() && !jenkinsServer.getJobs(folder).isEmpty()) {
                jobFullName = jobFullName.isEmpty() ? jobItem.getValue().getName() : jobFullName + "/" + jobItem.getValue().getName();
                findNestedJobs(jobsList, jenkinsServer, jenkinsServer.getJobs(folder), jobFullName);
            } else if(!folder.isFolder()) {
                jobsList.add(jobFullName.isEmpty() ? jobItem.getValue().getName() : jobFullName + "/" + jobItem.getValue().getName());
            }
            // Clears the prefix so the next top-level entry is named from the root and not under
            // this folder.
            jobFullName = "";
        }
        return jobsList;
    }

    /**
     * Recursive walk in which jobFullName is the path of the folder being listed. Jobs are added
     * as that path plus "/" plus their name, and subfolders recurse with their name appended.
     */
    private Set<String> findNestedJobs(Set<String> jobsList, JenkinsServer jenkinsServer, Map<String, Job> jobs, String jobFullName) throws IOException {
        int i = 1;
        for (Map.Entry<String, Job> jobItem : jobs.entrySet()) {
            FolderJob folder = jobItem.getValue().getClient().get(jobItem.getValue().getUrl(), FolderJob.class);
            if (folder.isFolder() && !jenkinsServer.getJobs(folder).isEmpty()) {
                jobFullName = jobFullName.isEmpty() ? jobItem.getValue().getName() : jobFullName + "/" + jobItem.getValue().getName();
                findNestedJobs(jobsList, jenkinsServer, jenkinsServer.getJobs(folder), jobFullName);
                // After the recursive call returns, the last segment is cut off so that later
                // siblings get the parent path. For example, in folder "a" holding folder "b" and
                // job "y", the path becomes "a/b" for the call, then "a" again, so "y" is added as
                // "a/y".
                if (jobFullName.lastIndexOf("/") != -1) {
                    jobFullName = jobFullName.substring(0, jobFullName.lastIndexOf("/"));
                }
            } else if(!folder.isFolder()) {
                jobsList.add(jobFullName.isEmpty() ? jobItem.getValue().getName() : jobFullName + "/" + jobItem.getValue().getName());
            }
            if (i == jobs.entrySet().size() && jobFullName.lastIndexOf("/") != -1) {
                jobFullName = jobFullName.substring(0, jobFullName.lastIndexOf("/"));
            }
            i++;
        }
        return jobsList;
    }

    /**
     * Returns true when getJob gives a non-null job for the name. I/O failures propagate to the
     * caller.
     */
    public boolean checkJenkinsJob(JenkinsServer jenkinsServer, String jenkinsJobName) throws IOException {
        return jenkinsServer.getJob(jenkinsJobName) != null;
    }

    /**
     * Returns BUILDING with a build number and URL, or PENDING with only the queue id. A missing
     * job throws JENKINS_CONNECTION_FAILED and an HTTP 403 throws JENKINS_CONNECTION_FORBIDDEN.
     * Any other HTTP error or exception returns null.
     */
    public JenkinsBuildResponse buildUsingParameters(JenkinsServer jenkinsServer, String jenkinsJobName, String trId, List<String> testCaseKeys) throws JenkinsException {
        try {
            JobWithDetails job = jenkinsServer.getJob(jenkinsJobName);
            if (job == null) {
                throw new JenkinsException("JENKINS_CONNECTION_FAILED");
            }
            // A LinkedHashMap keeps the two parameters in insertion order. The keys are joined
            // with commas, so ["A-1","B-2"] becomes "A-1,B-2" and an empty list becomes "".
            Map<String, String> buildParametersMap = new LinkedHashMap<>();
            buildParametersMap.put("test_run_id", trId);
            buildParametersMap.put("test_case_list", String.join(",", testCaseKeys));
            QueueReference buildQueueReference = job.build(buildParametersMap);
            // The queue item id is what later links the queued request to the build Jenkins starts
            // from it.
            Long buildQueueItemId = jenkinsServer.getQueueItem(buildQueueReference).getId();
            //check the build number every 3 seconds after the build has been started
            int checkJenkinsBuildIteration = 0;
            // This makes at most five checks with a 3-second sleep after each miss, so the method
            // waits about 15 seconds at most before returning PENDING.
            while (checkJenkinsBuildIteration < 5) {
                try {
                    Build build = jenkinsServer.getJob(jenkinsJobName).getLastBuild();
                    // A match requires the job's newest build to come from this queue item. A
                    // build that has not started yet, or another build that started after it,
                    // counts as a miss.
                    if (build.details().getQueueId() != buildQueueItemId) {
                        checkJenkinsBuildIteration++;
                        TimeUnit.SECONDS.sleep(3);
                        continue;
                    }
                    return new JenkinsBuildResponse(build.getNumber(), build.getUrl(), TestRunJenkinsBuildStatuses.BUILDING.name(), buildQueueItemId);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag. The counter was already raised before the
                    // sleep, so the loop still ends after five misses, although later sleeps then
                    // throw at once.
                    Thread.currentThread().interrupt();
                }
            }
            // The build number and URL are not known yet. The queue id is returned so that
            // checkJenkinsBuildStatus can retry the match.
            return new JenkinsBuildResponse(null, null, TestRunJenkinsBuildStatuses.PENDING.name(), buildQueueItemId);
        } catch (HttpResponseException e) {
            // Only 403 becomes an error; every other HTTP status returns null.
            if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                throw new JenkinsException("JENKINS_CONNECTION_FORBIDDEN");
            }
            return null;
        } catch (JenkinsException e) {
            // Rethrown here so the general Exception handler below does not turn the job-not-found
            // error into null.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes one check with no retry: PENDING while the newest build is not from queueItemId,
     * otherwise BUILDING. This method never reports a finished state.
     */
    public JenkinsBuildResponse checkJenkinsBuildStatus(JenkinsServer jenkinsServer, String jenkinsJobName, Long queueItemId) throws IOException {
        Build build = jenkinsServer.getJob(jenkinsJobName).getLastBuild();
        if (build.details().getQueueId() != queueItemId) {
            return new JenkinsBuildResponse(null, null, TestRunJenkinsBuildStatuses.PENDING.name(), queueItemId);
        } else {
            return new JenkinsBuildResponse(build.getNumber(), build.getUrl(), TestRunJenkinsBuildStatuses.BUILDING.name(), queueItemId);
        }
    }
}
