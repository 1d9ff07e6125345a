/*
 * Runs SoxBambooPlanSpec's main and checks its two published entities, the plan and then its
 * permission, on sox-bamboo and branch master. It also checks that the plan is still published but
 * disabled on another branch or on the sandbox instance.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.builders.permission.PermissionType;
import com.atlassian.bamboo.specs.api.model.EntityProperties;
import com.atlassian.bamboo.specs.api.model.permission.PlanPermissionsProperties;
import com.atlassian.bamboo.specs.api.model.plan.PlanProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoxBambooPlanSpecTest {

    @TempDir
    Path yamlDir;

    @Test
    void publishesPlanAndItsPermissionOnSoxBamboo() throws Exception {
        List<EntityProperties> published = Published.run(yamlDir, "sox-bamboo", "master", SoxBambooPlanSpec::main);

        assertEquals(2, published.size());
        PlanProperties plan = Published.entity(published, 0);
        assertEquals("PUR", plan.getProject().getKey().getKey());
        assertEquals("FISCTESTSOX", plan.getKey().getKey());
        assertTrue(plan.isEnabled());

        PlanPermissionsProperties permission = Published.entity(published, 1);
        assertEquals("PUR", permission.getPlanIdentifier().getProjectKey().getKey());
        assertEquals("FISCTESTSOX", permission.getPlanIdentifier().getKey().getKey());
        // Set.copyOf ignores order and duplicates, so the check covers only which types logged-in
        // users are granted: view, build and clone.
        assertEquals(Set.of(PermissionType.VIEW, PermissionType.BUILD, PermissionType.CLONE),
                Set.copyOf(permission.getPermissions().getLoggedInUserPermissions().getPermissionTypes()));
        // Anonymous users are granted no permission types.
        assertTrue(permission.getPermissions().getAnonymousUserPermissions().getPermissionTypes().isEmpty());
    }

    @Test
    void planIsDisabledOnASideBranchAndOnTheSandbox() throws Exception {
        // The two runs use sibling subfolders because Published.run reads every file under its
        // folder; with a shared folder, index 0 could come from the other run.
        PlanProperties onSideBranch = Published.entity(
                Published.run(yamlDir.resolve("feature"), "sox-bamboo", "feature", SoxBambooPlanSpec::main), 0);
        PlanProperties onSandbox = Published.entity(
                Published.run(yamlDir.resolve("sandbox"), "sandbox-bamboo", "master", SoxBambooPlanSpec::main), 0);

        // The plan is disabled, not absent, since index 0 still holds it in both runs.
        assertFalse(onSideBranch.isEnabled());
        assertFalse(onSandbox.isEnabled());
    }
}
