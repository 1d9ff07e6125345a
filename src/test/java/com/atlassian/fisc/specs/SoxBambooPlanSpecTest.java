package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.model.EntityProperties;
import com.atlassian.bamboo.specs.api.model.permission.PlanPermissionsProperties;
import com.atlassian.bamboo.specs.api.model.plan.PlanProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoxBambooPlanSpecTest {

    @TempDir
    Path yamlDir;

    @Test
    void publishesPlanAndItsPermissionOnSoxBamboo() throws Exception {
        List<EntityProperties> published = Published.run(yamlDir, "sox-bamboo", "feature", SoxBambooPlanSpec::main);

        assertEquals(2, published.size());
        PlanProperties plan = Published.entity(published, 0);
        assertEquals("PUR", plan.getProject().getKey().getKey());
        assertEquals("FISCTESTSOX", plan.getKey().getKey());
        assertTrue(plan.isEnabled());

        PlanPermissionsProperties permission = Published.entity(published, 1);
        assertEquals("PUR", permission.getPlanIdentifier().getProjectKey().getKey());
        assertEquals("FISCTESTSOX", permission.getPlanIdentifier().getKey().getKey());
    }

    @Test
    void planIsDisabledOnBranchMasterAndOnTheSandbox() throws Exception {
        PlanProperties onMaster = Published.entity(
                Published.run(yamlDir.resolve("master"), "sox-bamboo", "master", SoxBambooPlanSpec::main), 0);
        PlanProperties onSandbox = Published.entity(
                Published.run(yamlDir.resolve("sandbox"), "sandbox-bamboo", "feature", SoxBambooPlanSpec::main), 0);

        assertFalse(onMaster.isEnabled());
        assertFalse(onSandbox.isEnabled());
    }
}
