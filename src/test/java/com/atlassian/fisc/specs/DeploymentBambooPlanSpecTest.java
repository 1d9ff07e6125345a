/*
 * Runs DeploymentBambooPlanSpec's main as on deployment-bamboo and branch master, then checks the
 * two entities it publishes. These are an enabled plan FISCDEPLOY in project PUR with three named
 * stages, followed by a permission for that same plan.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.model.EntityProperties;
import com.atlassian.bamboo.specs.api.model.permission.PlanPermissionsProperties;
import com.atlassian.bamboo.specs.api.model.plan.PlanProperties;
import com.atlassian.bamboo.specs.api.model.plan.StageProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeploymentBambooPlanSpecTest {

    @TempDir
    Path yamlDir;

    @Test
    void publishesEnabledPlanWithItsStagesAndPermissionOnDeploymentBamboo() throws Exception {
        List<EntityProperties> published = Published.run(yamlDir, "deployment-bamboo", "master", DeploymentBambooPlanSpec::main);

        assertEquals(2, published.size());
        PlanProperties plan = Published.entity(published, 0);
        assertEquals("PUR", plan.getProject().getKey().getKey());
        assertEquals("FISCDEPLOY", plan.getKey().getKey());
        assertTrue(plan.isEnabled());
        assertEquals(List.of("Verify project", "FiSC Stages", "Publish Docker Image and Poco Policies"),
                plan.getStages().stream().map(StageProperties::getName).collect(Collectors.toList()));
        // These are the jobs of the second stage, FiSC Stages, and the list comparison fixes their
        // order as UT, then IT1 to IT4.
        assertEquals(List.of("UT", "IT1", "IT2", "IT3", "IT4"),
                plan.getStages().get(1).getJobs().stream().map(job -> job.getKey().getKey()).collect(Collectors.toList()));

        PlanPermissionsProperties permission = Published.entity(published, 1);
        // The permission names its plan by project key and plan key, and both must match the plan
        // at index 0.
        assertEquals("PUR", permission.getPlanIdentifier().getProjectKey().getKey());
        assertEquals("FISCDEPLOY", permission.getPlanIdentifier().getKey().getKey());
    }
}
