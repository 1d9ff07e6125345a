/*
 * Builds Bamboo Specs objects for one repository and publishes each one to a Bamboo server as soon
 * as it is built: CI plans, a promotion deployment, and their permissions. main picks the server
 * connection, lists two branch lines and calls setupPlansAndPerms. That method creates one plan
 * for pull-request branches, then walks every branch line. Each setup method calls a create
 * method, publishes the result, publishes one or two matching permission objects, and records
 * everything in this object's sets. Plan keys, repository names and JDK settings all come from the
 * project key, plan key, repository base name and a BranchInfo, which holds a development branch
 * name, an optional master branch name and a JDK version.
 */
package com.atlassian;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.AtlassianModule;
import com.atlassian.bamboo.specs.api.builders.deployment.Deployment;
import com.atlassian.bamboo.specs.api.builders.deployment.Environment;
import com.atlassian.bamboo.specs.api.builders.deployment.ReleaseNaming;
import com.atlassian.bamboo.specs.api.builders.notification.AnyNotificationRecipient;
import com.atlassian.bamboo.specs.api.builders.notification.Notification;
import com.atlassian.bamboo.specs.api.builders.owner.PlanOwner;
import com.atlassian.bamboo.specs.api.builders.pbc.ContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.PerBuildContainerForEnvironment;
import com.atlassian.bamboo.specs.api.builders.pbc.PerBuildContainerForJob;
import com.atlassian.bamboo.specs.api.builders.permission.DeploymentPermissions;
import com.atlassian.bamboo.specs.api.builders.permission.EnvironmentPermissions;
import com.atlassian.bamboo.specs.api.builders.permission.PermissionType;
import com.atlassian.bamboo.specs.api.builders.permission.Permissions;
import com.atlassian.bamboo.specs.api.builders.permission.PlanPermissions;
import com.atlassian.bamboo.specs.api.builders.plan.Job;
import com.atlassian.bamboo.specs.api.builders.plan.Plan;
import com.atlassian.bamboo.specs.api.builders.plan.PlanIdentifier;
import com.atlassian.bamboo.specs.api.builders.plan.Stage;
import com.atlassian.bamboo.specs.api.builders.plan.branches.BranchCleanup;
import com.atlassian.bamboo.specs.api.builders.plan.branches.PlanBranchManagement;
import com.atlassian.bamboo.specs.api.builders.plan.dependencies.Dependencies;
import com.atlassian.bamboo.specs.api.builders.project.Project;
import com.atlassian.bamboo.specs.api.builders.requirement.Requirement;
import com.atlassian.bamboo.specs.builders.notification.DeploymentFinishedNotification;
import com.atlassian.bamboo.specs.builders.notification.FirstFailedJobNotification;
import com.atlassian.bamboo.specs.builders.notification.ResponsibleRecipient;
import com.atlassian.bamboo.specs.builders.task.ScriptTask;
import com.atlassian.bamboo.specs.builders.task.TestParserTask;
import com.atlassian.bamboo.specs.builders.task.VcsCheckoutTask;
import com.atlassian.bamboo.specs.builders.trigger.BitbucketServerTrigger;
import com.atlassian.bamboo.specs.builders.trigger.ScheduledTrigger;
import com.atlassian.bamboo.specs.util.BambooServer;
import com.atlassian.bamboo.specs.util.SimpleUserPasswordCredentials;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked as a Bamboo Specs entry point, so main is the method run when the specs are processed.
 */
@BambooSpec
public class SBSPlanCreator {

    private static final Logger log = LoggerFactory.getLogger(SBSPlanCreator.class);

    /**
     * Main branch line on JDK 17; getPlanKeyBranch turns its names into the key segments
     * DEVELOPMENT and MASTER.
     */
    public static final BranchInfo DEVELOPMENT_BRANCH = BranchInfo.builder().developmentBranchName("development").masterBranchName("master").jdkVersion(17).build();
    /**
     * Maintenance branch line on JDK 11; getPlanKeyBranch turns its names into the key segments
     * DEVELOPMENTSB27 and MAINSB27.
     */
    public static final BranchInfo MAINTENANCE_BRANCH_SB_2_7 = BranchInfo
            .builder()
            .developmentBranchName("development_sb_2_7")
            .masterBranchName("main_sb_2_7")
            .jdkVersion(11)
            .build();

    /**
     * Store a copy of the Bamboo API used to publish the plan specs
     */
    private BambooServer bambooServer;

    /**
     * Display name of the Bamboo project, and also the first part of every linked repository name,
     * as in Spring Starters / spring-boot-starters-development.
     */
    private final String projectName;
    /**
     * Project key under which every plan, plan identifier and permission object is filed.
     */
    private final String projectKey;
    /**
     * Prefix of every generated plan key; the branch key segment and a two-letter suffix are
     * appended, e.g. SBS + DEVELOPMENT + DT.
     */
    private final String planKey;
    /**
     * Repository base name; getRepoName appends a hyphen and a branch name to it, and plan names
     * and descriptions quote it.
     */
    private final String planRepoBaseName;

    private String bambooBaseRepoName;

    /**
     * Branch lines to set up; a LinkedHashSet keeps the order they were added and holds each equal
     * BranchInfo (same JDK version and both names) only once.
     */
    private Set<BranchInfo> devBranches = new LinkedHashSet<>();

    /**
     * Plans published by setupTestBranches, held apart from the per-branch plans.
     */
    private Set<Plan> additionalPlans = new HashSet<>();
    /**
     * Per-branch plans published by the setup methods; this set and the other published-object
     * sets are only read back through getters, equals, hashCode and toString.
     */
    private Set<Plan> plans = new HashSet<>();
    private Set<Deployment> deployments = new HashSet<>();
    private Set<PlanPermissions> planPermissions = new HashSet<>();
    private Set<EnvironmentPermissions> envPermissions = new HashSet<>();
    private Set<DeploymentPermissions> deploymentPermissions = new HashSet<>();

    /**
     * Copies the given branch lines into devBranches, so later changes to the passed collection do
     * not reach this object; the collection's iteration order is kept and duplicates are dropped.
     */
    SBSPlanCreator(
            BambooServer bambooServer,
            String projectName,
            String projectKey,
            String planKey,
            String repoName,
            String bambooBaseRepoName,
            Collection<BranchInfo> devBranches) {
        this.bambooServer = bambooServer;
        this.projectName = projectName;
        this.projectKey = projectKey;
        this.planKey = planKey;
        this.planRepoBaseName = repoName;
        this.bambooBaseRepoName = bambooBaseRepoName;
        this.devBranches.addAll(devBranches);
    }

    /**
     * Chooses how to reach the Bamboo server, then builds and publishes everything for the two
     * branch lines declared above.
     */
    public static void main(String... argv) throws Exception {
        log.info("Processing bamboo specs");
        BambooServer bambooServer = null;
        if (System.getProperty("specs.bamboo.instanceName") == null){
            /*
             * This means your specs are being executed outside of the
             * spec scanner where the name of an instance to invoke against is set
             * for you.
             *
             * Try grabbing values directly from environment variables
             */
            log.warn("Specs may be being executed outside of the Spec Scanner,  trying default env variables for values");
            // The server URL and the bot account's user name and password are read from these
            // three environment variables.
            bambooServer = new BambooServer(System.getenv("bamboo_base_url"),
                    new SimpleUserPasswordCredentials(
                            System.getenv("bamboo_plan_template_rollout_bot_username"),
                            System.getenv("bamboo_plan_template_rollout_bot_password")
                    )
            );
        } else {
            bambooServer = new BambooServer(null);
        }
        // The order of these adds sets the order in which branch lines are published, because the
        // constructor copies them into a LinkedHashSet.
        List<BranchInfo> devBranches = new ArrayList<>();
        devBranches.add(DEVELOPMENT_BRANCH);
        devBranches.add(MAINTENANCE_BRANCH_SB_2_7);

        // Arguments are project name, project key, plan key prefix, repository base name and base
        // repo name; every generated plan key therefore starts with SBS.
        SBSPlanCreator targetPlanCreator = new SBSPlanCreator(bambooServer, "Spring Starters", "STARS", "SBS", "spring-boot-starters", "Spring Starters / spring-boot-starters", devBranches);
        targetPlanCreator.setupPlansAndPerms();
    }

    /**
     * Publishes in a fixed order. First comes the pull-request plan, for DEVELOPMENT_BRANCH only.
     * Then, per branch line, the snapshot plan (suffix PS) comes before the tests plan (DT) that
     * names it as a child. When there is a master branch, the release plan (PM) comes before the
     * master tests plan (MT) that names it, and the deployment tied to DT comes last. Each object
     * is published the moment it is built, so an exception part way leaves the earlier objects
     * published.
     */
    void setupPlansAndPerms () {
        // Add test branches and PR builds for development branch
        setupTestBranches(DEVELOPMENT_BRANCH, false);

        // Iterates the live devBranches set, which setDevBranches may have replaced with a set of
        // any order.
        devBranches.forEach(devBranchInfo -> {
            setupDevelopmentSnapshot(devBranchInfo);

            setupDevelopmentTests(devBranchInfo);

            // A branch line with a null master branch gets only its two development plans.
            if (devBranchInfo.hasMasterBranch()) {
                setupMasterRelease(devBranchInfo);

                setupMasterTests(devBranchInfo);

                setupMasterDeployment(devBranchInfo);
            }
        });
    }

    /**
     * Publishes the promotion deployment, then its deployment permissions, then the permissions of
     * its single environment. The environment permission refers to the deployment by name and to
     * the environment by the master branch name, so both must match what
     * createDevToMasterPromotionDeployment built.
     */
    private void setupMasterDeployment(BranchInfo devBranchInfo) {
        Deployment devToMasterPromotionPlan = createDevToMasterPromotionDeployment(devBranchInfo);
        bambooServer.publish(devToMasterPromotionPlan);
        this.deployments.add(devToMasterPromotionPlan);

        DeploymentPermissions dperms = createDeployPermissions(devToMasterPromotionPlan);
        bambooServer.publish(dperms);
        this.deploymentPermissions.add(dperms);

        EnvironmentPermissions ePerms = createEnvMasterPerms(devToMasterPromotionPlan, devBranchInfo.getMasterBranchName());
        bambooServer.publish(ePerms);
        this.envPermissions.add(ePerms);
    }

    /**
     * Publishes the master tests plan, then the permissions for its identifier; the plan goes into
     * plans and the permissions into planPermissions.
     */
    private void setupMasterTests(BranchInfo devBranchInfo) {
        Plan masterTestsPlan = createMasterTestsPlan(devBranchInfo);
        bambooServer.publish(masterTestsPlan);
        this.plans.add(masterTestsPlan);

        PlanPermissions mtpPerms = createPlanPermission(masterTestsPlan.getIdentifier());
        bambooServer.publish(mtpPerms);
        this.planPermissions.add(mtpPerms);
    }

    /**
     * Publishes the release plan and its permissions; called before setupMasterTests, whose plan
     * lists this one as a child.
     */
    private void setupMasterRelease(BranchInfo devBranchInfo) {
        Plan masterReleasePlan = createMasterReleasePublishPlan(devBranchInfo);
        bambooServer.publish(masterReleasePlan);
        this.plans.add(masterReleasePlan);

        PlanPermissions mrpPerms = createPlanPermission(masterReleasePlan.getIdentifier());
        bambooServer.publish(mrpPerms);
        this.planPermissions.add(mrpPerms);
    }

    /**
     * Publishes the development tests plan and its permissions; the promotion deployment is later
     * attached to this plan's key.
     */
    private void setupDevelopmentTests(BranchInfo devBranchInfo) {
        Plan devTestsPlan = createDevTestsPlan(devBranchInfo);
        bambooServer.publish(devTestsPlan);
        this.plans.add(devTestsPlan);

        PlanPermissions dtPerms = createPlanPermission(devTestsPlan.getIdentifier());
        bambooServer.publish(dtPerms);
        this.planPermissions.add(dtPerms);
    }

    /**
     * Publishes the snapshot plan and its permissions; called before setupDevelopmentTests, whose
     * plan lists this one as a child.
     */
    private void setupDevelopmentSnapshot(BranchInfo devBranchInfo) {
        Plan devSnapshotReleasePlan = createDevSnapshotPublishPlan(devBranchInfo);
        bambooServer.publish(devSnapshotReleasePlan);
        this.plans.add(devSnapshotReleasePlan);

        PlanPermissions dsrPerms = createPlanPermission(devSnapshotReleasePlan.getIdentifier());
        bambooServer.publish(dsrPerms);
        this.planPermissions.add(dsrPerms);
    }

    /**
     * The one setup method whose plan goes into additionalPlans instead of plans; its permissions
     * still go into planPermissions.
     */
    private void setupTestBranches(BranchInfo branch, boolean prefixRequired) {
        Plan branchTestsPlan = createTestBranchesPlan(branch, prefixRequired);
        bambooServer.publish(branchTestsPlan);
        this.additionalPlans.add(branchTestsPlan);

        PlanPermissions btpPerms = createPlanPermission(branchTestsPlan.getIdentifier());
        bambooServer.publish(btpPerms);
        this.planPermissions.add(btpPerms);
    }

    /**
     * Uppercases the branch name and deletes every hyphen and underscore: development_sb_2_7 gives
     * DEVELOPMENTSB27 and main-x gives MAINX. Other characters pass through unchanged, and a null
     * name throws NullPointerException from toUpperCase.
     */
    String getPlanKeyBranch(String branchName) {
        return StringUtils.replaceChars(branchName.toUpperCase(), "-_", "");
    }

    /**
     * Builds the plan whose plan branches cover feature and pull-request branches; prefixRequired
     * selects between a positive and a negative branch-name regex.
     */
    Plan createTestBranchesPlan(BranchInfo branch, boolean prefixRequired) {
        String developmentBranchName = branch.getDevelopmentBranchName();
        // For DEVELOPMENT_BRANCH the key is SBS + DEVELOPMENT + PR, i.e. SBSDEVELOPMENTPR.
        Plan branchTestsPlan = basePlan(
                "A " + this.planRepoBaseName + " development[" + developmentBranchName + "] - Test Branches",
                this.planKey + getPlanKeyBranch(developmentBranchName) + "PR",
                "Build and test PR branches for " + this.planRepoBaseName);
        // Uses the development branch's repository, e.g. Spring Starters /
        // spring-boot-starters-development, both for linking and, through addBuildAndTestTasks,
        // for checkout.
        branchTestsPlan.linkedRepositories(getLinkedRepo(developmentBranchName));
        // Starts builds on Bitbucket Server change notifications from all of the plan's linked
        // repositories.
        branchTestsPlan.triggers(new BitbucketServerTrigger().allAvailableTriggeringRepositories());
        String matchRegex;
        if (prefixRequired) {
            // Only names that begin with jdk and this line's JDK version become plan branches: for
            // version 17 the regex is (?=jdk17).*, which matches jdk17-foo and also jdk170.
            matchRegex = "(?=jdk" + branch.getJdkVersion() + ").*";
        } else {
            // Build every branch except the experimental, jdk and known development/master branches
            StringBuilder builder = new StringBuilder();
            builder.append("experimental");
            builder.append("|").append("jdk");
            // Every configured branch line is excluded here, not only the one this plan belongs
            // to, so a maintenance line's branches are never picked up as test branches.
            devBranches.forEach(value -> {
                builder.append("|").append(value.getDevelopmentBranchName());
                if (value.hasMasterBranch()) {
                    builder.append("|").append(value.getMasterBranchName());
                }
            });
            // With the two default lines this gives
            // (?!experimental|jdk|development|master|development_sb_2_7|main_sb_2_7).*. The
            // lookahead only tests the start of the name, so development-foo or masterwork is
            // skipped too. Branch names are inserted raw, so any regex characters in them act as
            // regex syntax.
            matchRegex = "(?!" + builder.toString() + ").*";
        }
        // Plan branches are created for matching VCS branches and trigger like the parent plan.
        // They are deleted after 10 days without activity, or 1 day after the branch is removed
        // from the repository.
        branchTestsPlan.planBranchManagement(new PlanBranchManagement()
                .createForVcsBranchMatching(matchRegex)
                .triggerBuildsLikeParentPlan()
                .delete(new BranchCleanup()
                        .whenInactiveInRepositoryAfterDays(10)
                        .whenRemovedFromRepositoryAfterDays(1)));

        // Uses the same verify and unit-test stage as the development tests plan, with the JDK of
        // the branch line passed in.
        addBuildAndTestTasks(branchTestsPlan, developmentBranchName, branch.getJdkVersion());

        return branchTestsPlan;
    }

    /**
     * Three named users get view, edit and build on the environment named after the master branch;
     * any logged-in user may view and build it, and anonymous users may view it.
     */
    EnvironmentPermissions createEnvMasterPerms(Deployment deployment, String masterBranchName) {
        EnvironmentPermissions envPerms = new EnvironmentPermissions(deployment.getName())
                .environmentName(masterBranchName)
                .permissions(new Permissions()
                        .userPermissions("dev-user-a", PermissionType.VIEW, PermissionType.EDIT, PermissionType.BUILD)
                        .userPermissions("dev-user-d", PermissionType.VIEW, PermissionType.EDIT, PermissionType.BUILD)
                        .userPermissions("dev-user-c", PermissionType.VIEW, PermissionType.EDIT, PermissionType.BUILD)
                        .loggedInUserPermissions(PermissionType.VIEW, PermissionType.BUILD)
                        .anonymousUserPermissionView());
        return envPerms;
    }

    /**
     * On the deployment project itself, three named users get view and edit, logged-in users get
     * view, and anonymous users get view; no build right is granted here, only on the environment.
     */
    DeploymentPermissions createDeployPermissions(Deployment devToMasterPromotionPlan) {
        DeploymentPermissions deploymentPermissions = new DeploymentPermissions(devToMasterPromotionPlan.getName())
                .permissions(new Permissions()
                        .userPermissions("dev-user-a", PermissionType.VIEW, PermissionType.EDIT)
                        .userPermissions("dev-user-b", PermissionType.VIEW, PermissionType.EDIT)
                        .userPermissions("dev-user-c", PermissionType.VIEW, PermissionType.EDIT)
                        .loggedInUserPermissions(PermissionType.VIEW)
                        .anonymousUserPermissionView());
        return deploymentPermissions;
    }

    /**
     * Builds the deployment that promotes a development branch into its master branch. Call it
     * only for a branch line whose master branch is set, since the master name becomes the
     * environment name.
     */
    Deployment createDevToMasterPromotionDeployment(BranchInfo branch) {
        String developmentBranchName = branch.getDevelopmentBranchName();
        String masterBranchName = branch.getMasterBranchName();
        String deploymentPlanName = "D " + this.planRepoBaseName +
                " development[" + developmentBranchName + "] Promote to master[" + masterBranchName + "] for release";
        // The deployment is tied to the development tests plan, e.g. SBSDEVELOPMENTDT. The key is
        // rebuilt with the same formula as createDevTestsPlan and must stay in step with it.
        Deployment deployment = new Deployment(
                new PlanIdentifier(projectKey, this.planKey + getPlanKeyBranch(developmentBranchName) + "DT"),
                deploymentPlanName);

        // Releases are named from ${bamboo.buildNumber}, so build 42 gives release-42.
        deployment.releaseNaming(new ReleaseNaming("release-${bamboo.buildNumber}"));

        // One environment, named after the master branch. It sends a Slack notification when a
        // deployment finishes and runs in a large per-build container with the same agent
        // requirements as plan jobs. It checks out the development repository and runs
        // bin/promote-to-master with both branch names, e.g. bin/promote-to-master development
        // master.
        deployment.environments(new Environment(masterBranchName)
                .notifications(new Notification()
                        .type(new DeploymentFinishedNotification())
                        .recipients(slackRoomRecipient()))
                .pluginConfigurations(new PerBuildContainerForEnvironment()
                        .image("docker.registry.example/sox/buildeng/agent-baseagent")
                        .size(ContainerSize.LARGE))
                .requirements(linux(), git(), jdk(branch.getJdkVersion()), docker())
                .tasks(checkoutRepository(developmentBranchName),
                        new ScriptTask()
                                .environmentVariables(jdkEnvironmentVariables(branch.getJdkVersion()))
                                .inlineBody("bin/promote-to-master " + developmentBranchName + " " + masterBranchName))
        );
        return deployment;
    }

    /**
     * Builds the release plan, keyed with suffix PM, e.g. SBSMASTERPM. It sets no trigger of its
     * own and runs as the child plan listed by createMasterTestsPlan.
     */
    Plan createMasterReleasePublishPlan(BranchInfo branch) {
        String masterBranchName = branch.getMasterBranchName();
        Plan masterReleasePlan = basePlan("F " + this.planRepoBaseName + " master[" + masterBranchName + "] - Publish Release",
                this.planKey + getPlanKeyBranch(masterBranchName) + "PM",
                "Publish a release from " + masterBranchName + " for " + this.planRepoBaseName);
        masterReleasePlan.linkedRepositories(getLinkedRepo(masterBranchName));
        // Branch cleanup is set but no VCS matching is configured, so no plan branches are created
        // automatically for this plan.
        masterReleasePlan.planBranchManagement(new PlanBranchManagement()
                .delete(new BranchCleanup()
                        .whenInactiveInRepositoryAfterDays(10)
                        .whenRemovedFromRepositoryAfterDays(1)));

        // One stage with one job keyed TEST that checks out the master repository, then runs
        // bin/build and bin/publish-release in that order, both with the branch line's JAVA_HOME
        // and PATH.
        masterReleasePlan.stages(new Stage("Publish release")
                .description("Publish release for " + this.planRepoBaseName)
                .jobs(baseJob("Run tests for " + this.planRepoBaseName, "TEST", branch.getJdkVersion())
                        .pluginConfigurations(new PerBuildContainerForJob()
                                .image("docker.registry.example/sox/buildeng/agent-baseagent")
                                .size(ContainerSize.LARGE))
                        .tasks(checkoutRepository(masterBranchName),
                                new ScriptTask()
                                        .environmentVariables(jdkEnvironmentVariables(branch.getJdkVersion()))
                                        .inlineBody("bin/build"),
                                new ScriptTask()
                                        .environmentVariables(jdkEnvironmentVariables(branch.getJdkVersion()))
                                        .inlineBody("bin/publish-release"))));
        return masterReleasePlan;
    }

    /**
     * Shared plan shell with project, name, full key and description, the plan owner, a large
     * per-build container with no extra containers, and two first-failed-job notifications: one to
     * Slack, one to the users responsible for the build. The planKey parameter is the full key and
     * hides the field of the same name.
     */
    Plan basePlan(String name, String planKey, String description) {
        Plan targetPlan = new Plan(project(), name, planKey)
                .description(description);
        targetPlan.pluginConfigurations(
                new PlanOwner("dev-user-a"),
                new PerBuildContainerForJob()
                        .image("docker.registry.example/sox/buildeng/agent-baseagent")
                        .size(ContainerSize.LARGE)
                        .extraContainers());
        targetPlan.notifications(
                new Notification()
                        .type(new FirstFailedJobNotification())
                        .recipients(slackRoomRecipient()),
                new Notification()
                        .type(new FirstFailedJobNotification())
                        .recipients(new ResponsibleRecipient())
        );
        return targetPlan;
    }

    /**
     * Builds the master tests plan, keyed with suffix MT, e.g. SBSMASTERMT; it is triggered by
     * repository changes and runs the shared test stage against the master repository.
     */
    Plan createMasterTestsPlan(BranchInfo branch) {
        String masterBranchName = branch.getMasterBranchName();
        Plan masterTestsPlan = basePlan("E " + this.planRepoBaseName + " - master[" + masterBranchName + "] - Tests",
                this.planKey + getPlanKeyBranch(masterBranchName) + "MT",
                "Build and test the (master) " + masterBranchName + " branch for " + this.planRepoBaseName);
        masterTestsPlan.linkedRepositories(getLinkedRepo(masterBranchName));
        masterTestsPlan.triggers(new BitbucketServerTrigger().allAvailableTriggeringRepositories());
        masterTestsPlan.planBranchManagement(new PlanBranchManagement()
                .delete(new BranchCleanup()
                        .whenInactiveInRepositoryAfterDays(10)
                        .whenRemovedFromRepositoryAfterDays(1)));

        addBuildAndTestTasks(masterTestsPlan, masterBranchName, branch.getJdkVersion());

        // Names the release plan as a child, rebuilding its key with the same formula as
        // createMasterReleasePublishPlan, so a passing master test build goes on to publish a
        // release.
        masterTestsPlan.dependencies(new Dependencies()
                .childPlans(
                        new PlanIdentifier(projectKey, this.planKey + getPlanKeyBranch(masterBranchName) + "PM")
                ));

        return masterTestsPlan;
    }

    /**
     * Builds the snapshot plan, keyed with suffix PS, e.g. SBSDEVELOPMENTPS. It sets no trigger of
     * its own and runs as the child plan listed by createDevTestsPlan.
     */
    Plan createDevSnapshotPublishPlan(BranchInfo branch) {
        String developmentBranchName = branch.getDevelopmentBranchName();
        Plan devSnapshotReleasePlan = basePlan("C " + this.planRepoBaseName + " development[" + developmentBranchName + "] - Publish Snapshot",
                this.planKey + getPlanKeyBranch(developmentBranchName) + "PS",
                "[DEV] Build and test the " + developmentBranchName + "  branch for " + this.planRepoBaseName);
        devSnapshotReleasePlan.linkedRepositories(getLinkedRepo(developmentBranchName));
        devSnapshotReleasePlan.planBranchManagement(new PlanBranchManagement()
                .delete(new BranchCleanup()
                        .whenInactiveInRepositoryAfterDays(10)
                        .whenRemovedFromRepositoryAfterDays(1)));

        // Stage and job texts use getRepoName, e.g. spring-boot-starters-development, where the
        // release plan uses only the base name; the job runs bin/build and then
        // bin/publish-snapshot.
        devSnapshotReleasePlan.stages(new Stage("Publish snapshot")
                .description("Publish snapshot for " + getRepoName(developmentBranchName))
                .jobs(baseJob("Publish snapshot release for " + getRepoName(developmentBranchName), "PSR", branch.getJdkVersion())
                        .pluginConfigurations(new PerBuildContainerForJob()
                                .image("docker.registry.example/sox/buildeng/agent-baseagent")
                                .size(ContainerSize.LARGE))
                        .tasks(checkoutRepository(developmentBranchName),
                                new ScriptTask()
                                        .environmentVariables(jdkEnvironmentVariables(branch.getJdkVersion()))
                                        .inlineBody("bin/build"),
                                new ScriptTask()
                                        .environmentVariables(jdkEnvironmentVariables(branch.getJdkVersion()))
                                        .inlineBody("bin/publish-snapshot"))));
        return devSnapshotReleasePlan;
    }

    /**
     * Every plan gets the same grants: three named users hold all rights including admin,
     * logged-in users may view and build, and anonymous users may view. Only the project key and
     * plan key of the identifier are used.
     */
    PlanPermissions createPlanPermission(PlanIdentifier planIdentifier) {
        Permissions permission = new Permissions()
                .userPermissions("dev-user-a", PermissionType.VIEW, PermissionType.EDIT, PermissionType.BUILD, PermissionType.CLONE, PermissionType.ADMIN)
                .userPermissions("dev-user-b", PermissionType.VIEW, PermissionType.EDIT, PermissionType.BUILD, PermissionType.CLONE, PermissionType.ADMIN)
                .userPermissions("dev-user-c", PermissionType.VIEW, PermissionType.EDIT, PermissionType.BUILD, PermissionType.CLONE, PermissionType.ADMIN)
                .loggedInUserPermissions(PermissionType.VIEW, PermissionType.BUILD)
                .anonymousUserPermissionView();
        return new PlanPermissions(planIdentifier.getProjectKey(), planIdentifier.getPlanKey())
                .permissions(permission);
    }

    /**
     * Builds a new Project from the stored name and key on each call, so every plan is filed under
     * the same project.
     */
    Project project() {
        return new Project()
                .name(this.projectName)
                .key(this.projectKey);
    }

    @NotNull
    String getRepoName(String branchName) {
        // The branch name is appended after a hyphen: spring-boot-starters plus development gives
        // spring-boot-starters-development.
        return this.planRepoBaseName + "-" + branchName;
    }

    String getLinkedRepo(String branchName) {
        // Gives the linked repository name used both by plans and by checkout tasks, e.g. Spring
        // Starters / spring-boot-starters-main_sb_2_7.
        return this.projectName + " / " + getRepoName(branchName);
    }

    /**
     * Builds the development tests plan, keyed with suffix DT, e.g. SBSDEVELOPMENTSB27DT. It runs
     * on repository changes and once a day, and the promotion deployment is attached to it.
     */
    Plan createDevTestsPlan(BranchInfo branch) {
        String developmentBranchName = branch.getDevelopmentBranchName();
        Plan dtPlan = basePlan("B " + this.planRepoBaseName + " - development[" + developmentBranchName + "] - Tests",
                this.planKey + getPlanKeyBranch(developmentBranchName) + "DT",
                "Build and test the " + developmentBranchName + "  branch for " + this.planRepoBaseName);
        dtPlan.linkedRepositories(getLinkedRepo(developmentBranchName));
        dtPlan.triggers(new BitbucketServerTrigger().allAvailableTriggeringRepositories());
        dtPlan.planBranchManagement(new PlanBranchManagement()
                .delete(new BranchCleanup()
                        .whenInactiveInRepositoryAfterDays(10)
                        .whenRemovedFromRepositoryAfterDays(1)));

        addBuildAndTestTasks(dtPlan, developmentBranchName, branch.getJdkVersion());

        // Names the snapshot plan as a child, rebuilding its key with the same formula as
        // createDevSnapshotPublishPlan, so a passing development build publishes a snapshot.
        dtPlan.dependencies(new Dependencies()
                .childPlans(
                        new PlanIdentifier(projectKey, this.planKey + getPlanKeyBranch(developmentBranchName) + "PS")
                ));
        // This second triggers call adds a daily run at 18:00 alongside the repository trigger set
        // above.
        dtPlan.triggers(new ScheduledTrigger()
                .description("Scheduled " + developmentBranchName + " run")
                .scheduleOnceDaily(LocalTime.parse("18:00:00")));
        return dtPlan;
    }

    /**
     * Adds one stage named Run tests. Its first job, keyed TEST, checks out the branch's
     * repository and runs bin/verify-project and then bin/run-unit-tests. A final task then parses
     * JUnit XML from three path patterns, ignoring result files older than this build. Any extra
     * jobs follow it in the same stage.
     */
    void addBuildAndTestTasks(Plan plan, String branchName, int jdkVersion, Job... additionalTestJobs) {
        Job testJob = baseJob("Run tests for " + getRepoName(branchName), "TEST", jdkVersion)
                .pluginConfigurations(new PerBuildContainerForJob()
                        .image("docker.registry.example/sox/buildeng/agent-baseagent")
                        .size(ContainerSize.LARGE))
                .tasks(checkoutRepository(branchName),
                        new ScriptTask()
                                .environmentVariables(jdkEnvironmentVariables(jdkVersion))
                                .inlineBody("bin/verify-project"),
                        new ScriptTask()
                                .environmentVariables(jdkEnvironmentVariables(jdkVersion))
                                .inlineBody("bin/run-unit-tests"))
                .finalTasks(
                        TestParserTask.createJUnitParserTask()
                                .description("Parse test results")
                                .resultDirectories("**/*-reports/*.xml", "**/test-results/*.xml", "**/target/surefire-reports/*.xml")
                                .pickUpTestResultsCreatedOutsideOfThisBuild(false));
        // The TEST job always goes first, followed by the extra jobs in the order given; with no
        // extras the array has length 1.
        Job[] allJobs = new Job[additionalTestJobs.length + 1];
        allJobs[0] = testJob;
        System.arraycopy(additionalTestJobs, 0, allJobs, 1, additionalTestJobs.length);
        // All jobs share one stage, so Bamboo runs them in parallel on separate agents.
        plan.stages(new Stage("Run tests")
                .description("Run tests automatically")
                .jobs(allJobs));
    }

    /**
     * Every job, and the promotion environment, requires a Linux agent with git, Docker and the
     * given JDK capability.
     */
    Job baseJob(String name, String key, int jdkVersion) {
        return new Job(name, key)
                .requirements(linux(), git(), jdk(jdkVersion), docker());
    }

    Requirement docker() {
        return Requirement.exists("system.docker.executable");
    }

    /**
     * Requires an agent capability named system.jdk.JDK plus the version, e.g. system.jdk.JDK 17;
     * jdkPathVar reads that same capability for the JDK path.
     */
    Requirement jdk(int jdkVersion) {
        return Requirement.exists("system.jdk.JDK " + jdkVersion);
    }

    Requirement git() {
        return Requirement.exists("system.git.executable");
    }

    /**
     * The os capability must equal Linux exactly.
     */
    Requirement linux() {
        return Requirement.equals("os", "Linux");
    }

    /**
     * Slack recipient used by both plan and deployment notifications. The webhook URL is a Bamboo
     * variable substituted at run time, so no URL is stored in this class.
     */
    private AnyNotificationRecipient slackRoomRecipient() {
        return new AnyNotificationRecipient(new AtlassianModule("com.atlassian.bamboo.plugins.bamboo-slack:recipient.slack"))
                .recipientString("${bamboo.atlassian.slack.webhook.url.password}|SLACK_CHANNEL_ID||");
    }


    /**
     * Checks out the linked repository for whichever branch name it is given; callers pass
     * development and master branch names alike.
     */
    private VcsCheckoutTask checkoutRepository(String masterBranchName) {
        return new VcsCheckoutTask()
                .addCheckoutOfRepository(getLinkedRepo(masterBranchName));
    }

    private static String multiline(String... lines) {
        return String.join(System.getProperty("line.separator"), lines);
    }

    private static String environmentVariables(Map<String, Object> vars) {
        return vars.entrySet().stream().map(it -> it.getKey() + "=" + it.getValue()).reduce((s1, s2) -> s1 + " " + s2).orElse("");
    }

    /**
     * Sets JAVA_HOME to the JDK capability path and puts its bin first on PATH. For 17 this gives
     * JAVA_HOME=${bamboo.capability.system.jdk.JDK 17} PATH=${bamboo.capability.system.jdk.JDK
     * 17}/bin:$PATH.
     */
    private static String jdkEnvironmentVariables(int jdkVersion) {
        String pathVar = jdkPathVar(jdkVersion);
        return "JAVA_HOME=" + pathVar + " PATH=" + pathVar + "/bin:$PATH";
    }

    /**
     * Bamboo variable reference that expands to the path of the agent's JDK capability for this
     * version, the capability that jdk() requires.
     */
    private static String jdkPathVar(int jdkVersion) {
        return "${bamboo.capability.system.jdk.JDK " + jdkVersion + "}";
    }

    public BambooServer getBambooServer() {
        return this.bambooServer;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    public String getPlanKey() {
        return this.planKey;
    }

    public String getPlanRepoBaseName() {
        return this.planRepoBaseName;
    }

    public String getBambooBaseRepoName() {
        return this.bambooBaseRepoName;
    }

    /**
     * Returns the live set, not a copy, so changes made by callers alter the branch lines that
     * setupPlansAndPerms iterates.
     */
    public Set<BranchInfo> getDevBranches() {
        return this.devBranches;
    }

    public Set<Plan> getAdditionalPlans() {
        return this.additionalPlans;
    }

    public Set<Plan> getPlans() {
        return this.plans;
    }

    public Set<Deployment> getDeployments() {
        return this.deployments;
    }

    public Set<PlanPermissions> getPlanPermissions() {
        return this.planPermissions;
    }

    public Set<EnvironmentPermissions> getEnvPermissions() {
        return this.envPermissions;
    }

    public Set<DeploymentPermissions> getDeploymentPermissions() {
        return this.deploymentPermissions;
    }

    public void setBambooServer(BambooServer bambooServer) {
        this.bambooServer = bambooServer;
    }

    public void setBambooBaseRepoName(String bambooBaseRepoName) {
        this.bambooBaseRepoName = bambooBaseRepoName;
    }

    /**
     * Replaces the set outright without copying; the iteration order becomes whatever order the
     * given set has.
     */
    public void setDevBranches(Set<BranchInfo> devBranches) {
        this.devBranches = devBranches;
    }

    public void setAdditionalPlans(Set<Plan> additionalPlans) {
        this.additionalPlans = additionalPlans;
    }

    public void setPlans(Set<Plan> plans) {
        this.plans = plans;
    }

    public void setDeployments(Set<Deployment> deployments) {
        this.deployments = deployments;
    }

    public void setPlanPermissions(Set<PlanPermissions> planPermissions) {
        this.planPermissions = planPermissions;
    }

    public void setEnvPermissions(Set<EnvironmentPermissions> envPermissions) {
        this.envPermissions = envPermissions;
    }

    public void setDeploymentPermissions(Set<DeploymentPermissions> deploymentPermissions) {
        this.deploymentPermissions = deploymentPermissions;
    }

    /**
     * Compares all thirteen fields in turn, treating two nulls as equal. canEqual is called on the
     * other object so a subclass that narrows canEqual is unequal in both directions. The
     * published-object sets take part, so two creators with the same settings differ once they
     * have published different objects.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SBSPlanCreator)) return false;
        final SBSPlanCreator other = (SBSPlanCreator) o;
        if (!other.canEqual(this)) return false;
        final Object this$bambooServer = this.getBambooServer();
        final Object other$bambooServer = other.getBambooServer();
        if (this$bambooServer == null ? other$bambooServer != null : !this$bambooServer.equals(other$bambooServer))
            return false;
        final Object this$projectName = this.getProjectName();
        final Object other$projectName = other.getProjectName();
        if (this$projectName == null ? other$projectName != null : !this$projectName.equals(other$projectName))
            return false;
        final Object this$projectKey = this.getProjectKey();
        final Object other$projectKey = other.getProjectKey();
        if (this$projectKey == null ? other$projectKey != null : !this$projectKey.equals(other$projectKey))
            return false;
        final Object this$planKey = this.getPlanKey();
        final Object other$planKey = other.getPlanKey();
        if (this$planKey == null ? other$planKey != null : !this$planKey.equals(other$planKey)) return false;
        final Object this$planRepoBaseName = this.getPlanRepoBaseName();
        final Object other$planRepoBaseName = other.getPlanRepoBaseName();
        if (this$planRepoBaseName == null ? other$planRepoBaseName != null : !this$planRepoBaseName.equals(other$planRepoBaseName))
            return false;
        final Object this$bambooBaseRepoName = this.getBambooBaseRepoName();
        final Object other$bambooBaseRepoName = other.getBambooBaseRepoName();
        if (this$bambooBaseRepoName == null ? other$bambooBaseRepoName != null : !this$bambooBaseRepoName.equals(other$bambooBaseRepoName))
            return false;
        final Object this$devBranches = this.getDevBranches();
        final Object other$devBranches = other.getDevBranches();
        if (this$devBranches == null ? other$devBranches != null : !this$devBranches.equals(other$devBranches))
            return false;
        final Object this$additionalPlans = this.getAdditionalPlans();
        final Object other$additionalPlans = other.getAdditionalPlans();
        if (this$additionalPlans == null ? other$additionalPlans != null : !this$additionalPlans.equals(other$additionalPlans))
            return false;
        final Object this$plans = this.getPlans();
        final Object other$plans = other.getPlans();
        if (this$plans == null ? other$plans != null : !this$plans.equals(other$plans)) return false;
        final Object this$deployments = this.getDeployments();
        final Object other$deployments = other.getDeployments();
        if (this$deployments == null ? other$deployments != null : !this$deployments.equals(other$deployments))
            return false;
        final Object this$planPermissions = this.getPlanPermissions();
        final Object other$planPermissions = other.getPlanPermissions();
        if (this$planPermissions == null ? other$planPermissions != null : !this$planPermissions.equals(other$planPermissions))
            return false;
        final Object this$envPermissions = this.getEnvPermissions();
        final Object other$envPermissions = other.getEnvPermissions();
        if (this$envPermissions == null ? other$envPermissions != null : !this$envPermissions.equals(other$envPermissions))
            return false;
        final Object this$deploymentPermissions = this.getDeploymentPermissions();
        final Object other$deploymentPermissions = other.getDeploymentPermissions();
        if (this$deploymentPermissions == null ? other$deploymentPermissions != null : !this$deploymentPermissions.equals(other$deploymentPermissions))
            return false;
        return true;
    }

    /**
     * Lets subclasses narrow equality; equals calls it on the other instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SBSPlanCreator;
    }

    /**
     * Starts at 1, then for each field multiplies by 59 and adds the field's hash, or 43 for null,
     * in the same order as equals. The sets take part, so the hash changes once setupPlansAndPerms
     * fills them.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $bambooServer = this.getBambooServer();
        result = result * PRIME + ($bambooServer == null ? 43 : $bambooServer.hashCode());
        final Object $projectName = this.getProjectName();
        result = result * PRIME + ($projectName == null ? 43 : $projectName.hashCode());
        final Object $projectKey = this.getProjectKey();
        result = result * PRIME + ($projectKey == null ? 43 : $projectKey.hashCode());
        final Object $planKey = this.getPlanKey();
        result = result * PRIME + ($planKey == null ? 43 : $planKey.hashCode());
        final Object $planRepoBaseName = this.getPlanRepoBaseName();
        result = result * PRIME + ($planRepoBaseName == null ? 43 : $planRepoBaseName.hashCode());
        final Object $bambooBaseRepoName = this.getBambooBaseRepoName();
        result = result * PRIME + ($bambooBaseRepoName == null ? 43 : $bambooBaseRepoName.hashCode());
        final Object $devBranches = this.getDevBranches();
        result = result * PRIME + ($devBranches == null ? 43 : $devBranches.hashCode());
        final Object $additionalPlans = this.getAdditionalPlans();
        result = result * PRIME + ($additionalPlans == null ? 43 : $additionalPlans.hashCode());
        final Object $plans = this.getPlans();
        result = result * PRIME + ($plans == null ? 43 : $plans.hashCode());
        final Object $deployments = this.getDeployments();
        result = result * PRIME + ($deployments == null ? 43 : $deployments.hashCode());
        final Object $planPermissions = this.getPlanPermissions();
        result = result * PRIME + ($planPermissions == null ? 43 : $planPermissions.hashCode());
        final Object $envPermissions = this.getEnvPermissions();
        result = result * PRIME + ($envPermissions == null ? 43 : $envPermissions.hashCode());
        final Object $deploymentPermissions = this.getDeploymentPermissions();
        result = result * PRIME + ($deploymentPermissions == null ? 43 : $deploymentPermissions.hashCode());
        return result;
    }

    /**
     * Prints every field, including the full contents of the published-object sets, through the
     * getters.
     */
    @Override
	public String toString() {
        return "SBSPlanCreator(bambooServer=" + this.getBambooServer() + ", projectName=" + this.getProjectName() + ", projectKey=" + this.getProjectKey() + ", planKey=" + this.getPlanKey() + ", planRepoBaseName=" + this.getPlanRepoBaseName() + ", bambooBaseRepoName=" + this.getBambooBaseRepoName() + ", devBranches=" + this.getDevBranches() + ", additionalPlans=" + this.getAdditionalPlans() + ", plans=" + this.getPlans() + ", deployments=" + this.getDeployments() + ", planPermissions=" + this.getPlanPermissions() + ", envPermissions=" + this.getEnvPermissions() + ", deploymentPermissions=" + this.getDeploymentPermissions() + ")";
    }

    /**
     * One branch line: a development branch, an optional master branch, and the JDK version used
     * for agent requirements and JAVA_HOME in all of that line's jobs.
     */
    public static class BranchInfo {
        String developmentBranchName;
        /**
         * Null means the line has no master branch. setupPlansAndPerms then skips the release,
         * master tests and deployment steps, and createTestBranchesPlan leaves it out of the
         * exclusion regex.
         */
        @Nullable
        String masterBranchName;

        int jdkVersion;

        public boolean hasMasterBranch() {
            return this.masterBranchName != null;
        }

        /**
         * Used only by BranchInfoBuilder.build, when jdkVersion was never called.
         */
        private static int defaultJdkVersion() {
            return 8;
        }

        /**
         * Package-private, so outside this package BranchInfoBuilder is the way to create
         * instances.
         */
        BranchInfo(String developmentBranchName, @Nullable String masterBranchName, int jdkVersion) {
            this.developmentBranchName = developmentBranchName;
            this.masterBranchName = masterBranchName;
            this.jdkVersion = jdkVersion;
        }

        public static BranchInfoBuilder builder() {
            return new BranchInfoBuilder();
        }

        public String getDevelopmentBranchName() {
            return this.developmentBranchName;
        }

        @Nullable
        public String getMasterBranchName() {
            return this.masterBranchName;
        }

        public int getJdkVersion() {
            return this.jdkVersion;
        }

        public void setDevelopmentBranchName(String developmentBranchName) {
            this.developmentBranchName = developmentBranchName;
        }

        public void setMasterBranchName(@Nullable String masterBranchName) {
            this.masterBranchName = masterBranchName;
        }

        public void setJdkVersion(int jdkVersion) {
            this.jdkVersion = jdkVersion;
        }

        /**
         * Compares the JDK version first and then both branch names with null-safe equality; these
         * same three values decide duplicates in devBranches.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BranchInfo)) return false;
            final BranchInfo other = (BranchInfo) o;
            if (!other.canEqual(this)) return false;
            if (this.getJdkVersion() != other.getJdkVersion()) return false;
            final Object this$developmentBranchName = this.getDevelopmentBranchName();
            final Object other$developmentBranchName = other.getDevelopmentBranchName();
            if (this$developmentBranchName == null ? other$developmentBranchName != null : !this$developmentBranchName.equals(other$developmentBranchName))
                return false;
            final Object this$masterBranchName = this.getMasterBranchName();
            final Object other$masterBranchName = other.getMasterBranchName();
            if (this$masterBranchName == null ? other$masterBranchName != null : !this$masterBranchName.equals(other$masterBranchName))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof BranchInfo;
        }

        /**
         * With the same 59/43 scheme as the outer class, jdk 17 and both names set give
         * ((1*59+17)*59 + development hash)*59 + master hash.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getJdkVersion();
            final Object $developmentBranchName = this.getDevelopmentBranchName();
            result = result * PRIME + ($developmentBranchName == null ? 43 : $developmentBranchName.hashCode());
            final Object $masterBranchName = this.getMasterBranchName();
            result = result * PRIME + ($masterBranchName == null ? 43 : $masterBranchName.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SBSPlanCreator.BranchInfo(developmentBranchName=" + this.getDevelopmentBranchName() + ", masterBranchName=" + this.getMasterBranchName() + ", jdkVersion=" + this.getJdkVersion() + ")";
        }

        /**
         * Collects the three values and creates a BranchInfo in build; it does no checks, so a
         * missing development name yields null there, and getPlanKeyBranch later throws on it.
         */
        public static class BranchInfoBuilder {
            private String developmentBranchName;
            private String masterBranchName;
            /**
             * Records whether jdkVersion was called, so an explicit 0 stays 0 while an unset
             * version falls back to 8.
             */
            private boolean jdkVersionSet;
            private int jdkVersionValue;

            BranchInfoBuilder() {
            }

            public BranchInfoBuilder developmentBranchName(String developmentBranchName) {
                this.developmentBranchName = developmentBranchName;
                return this;
            }

            public BranchInfoBuilder masterBranchName(@Nullable String masterBranchName) {
                this.masterBranchName = masterBranchName;
                return this;
            }

            public BranchInfoBuilder jdkVersion(int jdkVersion) {
                this.jdkVersionValue = jdkVersion;
                this.jdkVersionSet = true;
                return this;
            }

            /**
             * Uses the stored version only when jdkVersion was called; otherwise it takes the
             * default, so builder().developmentBranchName("x").build() has JDK 8.
             */
            public BranchInfo build() {
                int jdkVersionResult = this.jdkVersionValue;
                if (!this.jdkVersionSet) {
                    jdkVersionResult = SBSPlanCreator.BranchInfo.defaultJdkVersion();
                }
                return new BranchInfo(this.developmentBranchName, this.masterBranchName, jdkVersionResult);
            }

            @Override
            public String toString() {
                // Prints the raw stored version, which is 0 when jdkVersion was never called, not
                // the 8 that build would use.
                return "SBSPlanCreator.BranchInfo.BranchInfoBuilder(developmentBranchName=" + this.developmentBranchName + ", masterBranchName=" + this.masterBranchName + ", jdkVersion$value=" + this.jdkVersionValue + ")";
            }
        }
    }
}
