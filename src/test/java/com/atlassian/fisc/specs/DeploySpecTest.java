/*
 * Runs DeploySpec's main as if on the deployment-bamboo instance and branch master, then checks
 * what it publishes. The expected output is one deployment with three environments, followed by
 * one deployment permission and one permission per environment, in that file order. The second
 * test looks inside the environments at their triggers and at script tasks, which it matches by
 * description.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.model.EntityProperties;
import com.atlassian.bamboo.specs.api.model.deployment.DeploymentProperties;
import com.atlassian.bamboo.specs.api.model.deployment.EnvironmentProperties;
import com.atlassian.bamboo.specs.api.model.permission.DeploymentPermissionsProperties;
import com.atlassian.bamboo.specs.api.model.permission.EnvironmentPermissionsProperties;
import com.atlassian.bamboo.specs.model.task.ScriptTaskProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeploySpecTest {

    /**
     * Order matters here, because this list is compared as a list against the deployment's
     * environments and, by index, against the environment permissions at positions 2 to 4.
     */
    private static final List<String> ENVIRONMENTS = List.of("Staging East", "Prod East", "Spinnaker Staging deployment");

    @TempDir
    Path yamlDir;

    @Test
    void publishesDeploymentWithItsEnvironmentsAndPermissions() throws Exception {
        List<EntityProperties> published = Published.run(yamlDir, "deployment-bamboo", "master", DeploySpec::main);

        // Five is one deployment, one deployment permission and three environment permissions.
        assertEquals(5, published.size());
        DeploymentProperties deployment = Published.entity(published, 0);
        assertEquals("Deploy FiSC", deployment.getName());
        assertEquals("FISCDEPLOY", deployment.getPlan().getKey().getKey());
        assertEquals(ENVIRONMENTS, deployment.getEnvironments().stream()
                .map(EnvironmentProperties::getName).collect(Collectors.toList()));

        DeploymentPermissionsProperties deploymentPermission = Published.entity(published, 1);
        assertEquals("Deploy FiSC", deploymentPermission.getDeploymentName());
        // Environment permission i sits at index 2 + i, so the permissions must follow the
        // environment order.
        for (int i = 0; i < ENVIRONMENTS.size(); i++) {
            EnvironmentPermissionsProperties environmentPermission = Published.entity(published, 2 + i);
            assertEquals("Deploy FiSC", environmentPermission.getDeploymentName());
            assertEquals(ENVIRONMENTS.get(i), environmentPermission.getEnvironmentName());
        }
    }

    @Test
    void onlyStagingDeploysAfterABuildProductionSkipsThePocoUploadAndSpinnakerOnlyTriggersSpinnaker() throws Exception {
        DeploymentProperties deployment = Published.entity(
                Published.run(yamlDir, "deployment-bamboo", "master", DeploySpec::main), 0);
        EnvironmentProperties staging = deployment.getEnvironments().get(0);
        EnvironmentProperties production = deployment.getEnvironments().get(1);
        EnvironmentProperties spinnaker = deployment.getEnvironments().get(2);

        // Staging holds exactly one trigger, while production and the Spinnaker environment hold
        // none.
        assertEquals(1, staging.getTriggers().size());
        assertTrue(production.getTriggers().isEmpty());
        assertTrue(spinnaker.getTriggers().isEmpty());

        // Both environments carry an Upload Poco Policy script task, and only the production one
        // is disabled; scriptTask fails the test if the task is absent.
        assertTrue(scriptTask(staging, "Upload Poco Policy").isEnabled());
        assertFalse(scriptTask(production, "Upload Poco Policy").isEnabled());

        // The Spinnaker environment must have exactly one script task; tasks of other types are
        // left out by scriptTasks, so they do not count.
        assertEquals(List.of("Deploy to Staging via Spinnaker"), scriptTasks(spinnaker).stream()
                .map(ScriptTaskProperties::getDescription).collect(Collectors.toList()));
    }

    private static List<ScriptTaskProperties> scriptTasks(EnvironmentProperties environment) {
        // Keeps only the script tasks, in the environment's order, and drops every other task
        // type.
        return environment.getTasks().stream()
                .filter(ScriptTaskProperties.class::isInstance)
                .map(ScriptTaskProperties.class::cast)
                .collect(Collectors.toList());
    }

    private static ScriptTaskProperties scriptTask(EnvironmentProperties environment, String description) {
        // orElseThrow raises NoSuchElementException when no script task has this description; when
        // several do, the first one wins.
        return scriptTasks(environment).stream()
                .filter(task -> description.equals(task.getDescription()))
                .findFirst().orElseThrow();
    }
}
