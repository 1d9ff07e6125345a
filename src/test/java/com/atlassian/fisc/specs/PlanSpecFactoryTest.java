/*
 * Checks PlanSpecFactory.getTestStage directly, without publishing: zero integration batches leave
 * a single job keyed UT, and a negative count throws.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.model.plan.StageProperties;
import com.atlassian.bamboo.specs.api.util.EntityPropertiesBuilders;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PlanSpecFactoryTest {

    @Test
    void testStageWithoutIntegrationBatchesHoldsOnlyTheUnitTestJob() {
        StageProperties stage = EntityPropertiesBuilders.build(PlanSpecFactory.getTestStage(0));

        assertEquals(1, stage.getJobs().size());
        assertEquals("UT", stage.getJobs().get(0).getKey().getKey());
    }

    @Test
    void negativeBatchCountThrows() {
        // Any RuntimeException subclass passes, so the exact exception type is not pinned.
        assertThrows(RuntimeException.class, () -> PlanSpecFactory.getTestStage(-1));
    }
}
