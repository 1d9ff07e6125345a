/*
 * Builds SBSPlanCreator for project key SBS over the given branches with REST publishing off, so
 * setupPlansAndPerms writes its entities as YAML into a per-test temporary folder. The tests then
 * check the plan keys, deployments, permission counts and file count that result. Plan keys join
 * SBS, the branch part from getPlanKeyBranch and a suffix, as in SBS + DEVELOPMENTSB27 + PS. Other
 * tests cover branch-pattern regexes, key normalisation and BranchInfo defaults and equality.
 */
package com.atlassian;

import com.atlassian.SBSPlanCreator.BranchInfo;
import com.atlassian.bamboo.specs.api.builders.deployment.Deployment;
import com.atlassian.bamboo.specs.api.builders.plan.Plan;
import com.atlassian.bamboo.specs.api.model.deployment.DeploymentProperties;
import com.atlassian.bamboo.specs.api.rsbs.RunnerSettings;
import com.atlassian.bamboo.specs.api.util.EntityPropertiesBuilders;
import com.atlassian.bamboo.specs.util.BambooServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SBSPlanCreatorTest {

    @TempDir
    Path yamlDir;

    /**
     * The creator as main builds it, publishing through the library as the Bamboo scanner does.
     */
    private SBSPlanCreator creator(BranchInfo... branches) {
        // RunnerSettings is static, so every creator resets it to this test's folder before
        // anything is published.
        RunnerSettings.setRestEnabled(false);
        RunnerSettings.setYamlDir(yamlDir);
        return new SBSPlanCreator(new BambooServer(null), "Spring Starters", "STARS", "SBS", "spring-boot-starters",
                "Spring Starters / spring-boot-starters", List.of(branches));
    }

    @Test
    void publishesPlansDeploymentsAndPermissionsForBothBranchesOfMain() throws IOException {
        SBSPlanCreator creator = creator(SBSPlanCreator.DEVELOPMENT_BRANCH, SBSPlanCreator.MAINTENANCE_BRANCH_SB_2_7);

        creator.setupPlansAndPerms();

        assertEquals(Set.of("SBSDEVELOPMENTPR"), planKeys(creator.getAdditionalPlans()));
        // Each branch with a master name gives four plans: PS and DT keyed by its development
        // name, and PM and MT keyed by its master name, eight in all.
        assertEquals(Set.of("SBSDEVELOPMENTPS", "SBSDEVELOPMENTDT", "SBSMASTERPM", "SBSMASTERMT",
                        "SBSDEVELOPMENTSB27PS", "SBSDEVELOPMENTSB27DT", "SBSMAINSB27PM", "SBSMAINSB27MT"),
                planKeys(creator.getPlans()));
        assertEquals(Set.of("SBSDEVELOPMENTDT", "SBSDEVELOPMENTSB27DT"), creator.getDeployments().stream()
                .map(deployment -> EntityPropertiesBuilders.<DeploymentProperties, Deployment>build(deployment).getPlan().getKey().getKey())
                .collect(Collectors.toSet()));
        // Nine is one permission per plan in getPlans plus one for the additional plan.
        assertEquals(9, creator.getPlanPermissions().size());
        assertEquals(2, creator.getDeploymentPermissions().size());
        assertEquals(2, creator.getEnvPermissions().size());
        try (Stream<Path> files = Files.walk(yamlDir)) {
            // 24 equals 9 plans, 9 plan permissions, and 2 each of deployments, deployment
            // permissions and environment permissions; Files.walk also counts files in subfolders.
            assertEquals(24, files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void branchWithoutMasterGetsOnlySnapshotAndDevTestsPlans() {
        SBSPlanCreator creator = creator(BranchInfo.builder().developmentBranchName("feature").jdkVersion(17).build());

        creator.setupPlansAndPerms();

        // With no master name there is no PM or MT plan, and no deployment even though a DT plan
        // exists.
        assertEquals(Set.of("SBSFEATUREPS", "SBSFEATUREDT"), planKeys(creator.getPlans()));
        assertTrue(creator.getDeployments().isEmpty());
    }

    @Test
    void testBranchesPatternTakesTheJdkPrefixOrExcludesEveryDevBranch() {
        SBSPlanCreator creator = creator(SBSPlanCreator.DEVELOPMENT_BRANCH, SBSPlanCreator.MAINTENANCE_BRANCH_SB_2_7);

        // With true the pattern is a lookahead on jdk17, so it matches only names that start with
        // that prefix.
        assertEquals("(?=jdk17).*", branchPattern(creator.createTestBranchesPlan(SBSPlanCreator.DEVELOPMENT_BRANCH, true)));
        // With false it rejects names starting with experimental, jdk, or the development or
        // master name of every configured branch, not just the one passed in; because the
        // alternatives act as prefixes, development_x is rejected too.
        assertEquals("(?!experimental|jdk|development|master|development_sb_2_7|main_sb_2_7).*",
                branchPattern(creator.createTestBranchesPlan(SBSPlanCreator.DEVELOPMENT_BRANCH, false)));
    }

    @Test
    void planKeyBranchIsUpperCasedWithoutDashesAndUnderscores() {
        // Dashes and underscores are dropped, letters are upper-cased, and digits stay as they
        // are.
        assertEquals("FEATUREJDK17SB27", creator().getPlanKeyBranch("feature-jdk17_sb_2_7"));
    }

    @Test
    void branchInfoDefaultsToJdk8KeepsAnExplicitZeroAndEqualBranchesCollapse() {
        assertEquals(8, BranchInfo.builder().developmentBranchName("feature").build().getJdkVersion());
        // An explicit 0 is kept, so the default of 8 applies only when jdkVersion is never set.
        assertEquals(0, BranchInfo.builder().developmentBranchName("feature").jdkVersion(0).build().getJdkVersion());

        BranchInfo copy = BranchInfo.builder().developmentBranchName("development").masterBranchName("master").jdkVersion(17).build();
        // The copy's development, master and JDK fields equal those of DEVELOPMENT_BRANCH, so
        // getDevBranches counts the two as one.
        assertEquals(1, creator(SBSPlanCreator.DEVELOPMENT_BRANCH, copy).getDevBranches().size());
    }

    private static Set<String> planKeys(Collection<Plan> plans) {
        return plans.stream().map(plan -> EntityPropertiesBuilders.build(plan.getKey()).getKey()).collect(Collectors.toSet());
    }

    private static String branchPattern(Plan plan) {
        return EntityPropertiesBuilders.build(plan).getPlanBranchManagementProperties().getCreatePlanBranch().getMatchingPattern();
    }
}
