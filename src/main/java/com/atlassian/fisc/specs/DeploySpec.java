/*
 * Defines a Bamboo deployment project that releases the FiSC build plan to Staging, Production and
 * Spinnaker environments, plus the permissions for the project and each environment. main picks
 * the Bamboo instance from the runtime context, fills the instance fields with matching keys and
 * OIDs, then publishes rootObject and the four permission objects in that order. rootObject builds
 * each environment through getEnvironment, which combines per-environment tasks, triggers,
 * notifications and a per-build container setup. Task lists share common setup steps and then
 * branch: Spinnaker runs a single trigger script, while the other environments run the upload,
 * tag, deploy and image-tag scripts.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.AtlassianModule;
import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.BambooOid;
import com.atlassian.bamboo.specs.api.builders.deployment.Deployment;
import com.atlassian.bamboo.specs.api.builders.deployment.Environment;
import com.atlassian.bamboo.specs.api.builders.deployment.ReleaseNaming;
import com.atlassian.bamboo.specs.api.builders.notification.AnyNotificationRecipient;
import com.atlassian.bamboo.specs.api.builders.notification.AnyNotificationType;
import com.atlassian.bamboo.specs.api.builders.notification.Notification;
import com.atlassian.bamboo.specs.api.builders.pbc.ContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainer;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.PerBuildContainerForEnvironment;
import com.atlassian.bamboo.specs.api.builders.permission.DeploymentPermissions;
import com.atlassian.bamboo.specs.api.builders.permission.EnvironmentPermissions;
import com.atlassian.bamboo.specs.api.builders.permission.PermissionType;
import com.atlassian.bamboo.specs.api.builders.permission.Permissions;
import com.atlassian.bamboo.specs.api.builders.plan.PlanIdentifier;
import com.atlassian.bamboo.specs.api.builders.repository.VcsRepositoryIdentifier;
import com.atlassian.bamboo.specs.api.builders.requirement.Requirement;
import com.atlassian.bamboo.specs.api.builders.task.Task;
import com.atlassian.bamboo.specs.api.context.RssRuntimeContext;
import com.atlassian.bamboo.specs.builders.notification.DeploymentFinishedNotification;
import com.atlassian.bamboo.specs.builders.task.ArtifactDownloaderTask;
import com.atlassian.bamboo.specs.builders.task.CheckoutItem;
import com.atlassian.bamboo.specs.builders.task.CleanWorkingDirectoryTask;
import com.atlassian.bamboo.specs.builders.task.DownloadItem;
import com.atlassian.bamboo.specs.builders.task.ScriptTask;
import com.atlassian.bamboo.specs.builders.task.VcsCheckoutTask;
import com.atlassian.bamboo.specs.builders.trigger.AfterSuccessfulBuildPlanTrigger;
import com.atlassian.bamboo.specs.model.task.ScriptTaskProperties;
import com.atlassian.bamboo.specs.util.BambooServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Marks the class as a Bamboo specs entry point; the static builders below hold no state, and only
 * the four instance fields vary between Bamboo instances.
 */
@BambooSpec
public class DeploySpec {

    /**
     * Project and plan keys are the same on every instance; only the OIDs below differ per
     * instance and are chosen in main.
     */
    private static final BambooKey PROJECT_KEY = new BambooKey("PUR");
    private static final BambooKey PLAN_KEY = new BambooKey("FISCDEPLOY");

    /**
     * OID pairs for the two supported instances; main copies one pair into projectOid and planOid
     * depending on the detected server name.
     */
    private static final BambooOid DEPBAC_PROJECT_OID = new BambooOid("xoglf0cy41s3");
    private static final BambooOid DEPBAC_PLAN_OID = new BambooOid("xo44fj68mvbk");
    private static final BambooOid SANDBOXBAC_PROJECT_OID = new BambooOid("1clioov0157up");
    private static final BambooOid SANDBOXBAC_PLAN_OID = new BambooOid("1cl67pdtbrn0m");

    /**
     * Used both as the deployment name and as the key the permission objects use to find this
     * deployment, so all of them must keep the same string.
     */
    private static final String DEPLOYMENT_PROJECT_NAME = "Deploy FiSC";

    /**
     * Notification recipient module shared by every Slack recipient built in this class.
     */
    private static final String COMPLETE_MODULE_KEY = "com.atlassian.bamboo.plugins.bamboo-slack:recipient.slack";
    /**
     * Format string with a single %s slot filled with a Slack channel id; the ${...} reference has
     * no format meaning and reaches Bamboo unchanged for it to resolve.
     */
    private static final String RECIPIENT_REG_EX = "${bamboo.atlassian.slack.webhook.url.password}|%s||";


    /**
     * Must be set before rootObject is called; in this class only main assigns them.
     */
    BambooKey projectKey;
    BambooKey planKey;
    BambooOid projectOid;
    BambooOid planOid;

    /**
     * Release names expand Bamboo variables at release time, so version 1.2.3 with build number 45
     * yields fisc_1.2.3_r45, and applicableToBranches extends the same pattern to branch releases.
     */
    public Deployment rootObject() {

        // The plan identifier ties the deployment to the source plan by key and by OID, and the
        // environments appear in the order given here: Staging, Production, Spinnaker.
        final Deployment deploymentProject = new Deployment(
                new PlanIdentifier(projectKey, planKey).oid(planOid),
                DEPLOYMENT_PROJECT_NAME)
                .oid(projectOid)
                .releaseNaming(new ReleaseNaming("fisc_${bamboo.inject.version}_r${bamboo.buildNumber}")
                        .applicableToBranches(true))
                .environments(
                        getEnvironment(Constants.Environment.Staging),
                        getEnvironment(Constants.Environment.Production),
                        getEnvironment(Constants.Environment.Spinnaker)
                );

        return deploymentProject;
    }

    /**
     * Any Constants.Environment value other than Staging, Production or Spinnaker makes
     * getNotificationsForEnv throw IllegalArgumentException, which in turn fails rootObject.
     */
    private static Environment getEnvironment(Constants.Environment environment) {
        // The environment's Bamboo name is getDescription, which the permission methods also use
        // to match environments; scripts get getName instead, so the two must stay in step with
        // Constants.
        return new Environment(environment.getDescription())
                .tasks(deploymentTasks(environment))
                .triggers(getEnvironmentTriggers(environment))
                .requirements(
                        new Requirement("system.isolated.docker.for"))
                .notifications(getNotificationsForEnv(environment))
                .pluginConfigurations(
                        new PerBuildContainerForEnvironment()
                                .image("docker.registry.example/sox/purchasing/omg-build-agent")
                                .size(ContainerSize.REGULAR)
                                .extraContainers(new ExtraContainer()
                                        .name("docker")
                                        .image("docker:dind")
                                        .size(ExtraContainerSize.XXLARGE)
                                )
                );
    }

    /*
     * Checks out the branch the deployment specs should come from.
     * Bamboo does not provide this capability, that's why we needed this hack.
     * Disabled when that branch is master.
     */
    private static ScriptTask changeDeploymentsSpecsBranchFromMaster() {

        return new ScriptTask()
                .description("Checking out testing branch to change the branch for deployments specs (workaround for Bamboo limitations)")
                .interpreterBinSh()
                .enabled(!Constants.DEPLOYMENT_SPECS_BRANCH_NAME.equalsIgnoreCase("master"))
                .inlineBody(String.format("set -ex%n"
                        + "git checkout %s%n", Constants.DEPLOYMENT_SPECS_BRANCH_NAME));
    }

    /**
     * Grants every logged-in user VIEW on the deployment project as a whole; deploy rights are
     * granted per environment in the methods below.
     */
    public DeploymentPermissions deploymentPermission() {
        final Permissions permission = new Permissions()
                .loggedInUserPermissions(PermissionType.VIEW);
        final DeploymentPermissions deploymentPermission = new DeploymentPermissions(DEPLOYMENT_PROJECT_NAME)
                .permissions(permission);
        return deploymentPermission;
    }

    /**
     * BUILD together with VIEW lets logged-in users start deployments to Staging; the environment
     * is found by its description, the same string getEnvironment uses as its name.
     */
    public EnvironmentPermissions environmentPermissionStaging() {
        final Permissions permission = new Permissions()
                .loggedInUserPermissions(PermissionType.BUILD, PermissionType.VIEW);
        final EnvironmentPermissions environmentPermission = new EnvironmentPermissions(DEPLOYMENT_PROJECT_NAME)
                .environmentName(Constants.Environment.Staging.getDescription())
                .permissions(permission);
        return environmentPermission;
    }

    /**
     * Same rights as Staging, applied to Production by its description.
     */
    public EnvironmentPermissions environmentPermissionProduction() {
        final Permissions permission = new Permissions()
                .loggedInUserPermissions(PermissionType.BUILD, PermissionType.VIEW);
        final EnvironmentPermissions environmentPermission = new EnvironmentPermissions(DEPLOYMENT_PROJECT_NAME)
                .environmentName(Constants.Environment.Production.getDescription())
                .permissions(permission);
        return environmentPermission;
    }

    /**
     * Same rights as Staging, applied to Spinnaker by its description.
     */
    public EnvironmentPermissions environmentPermissionSpinnaker() {
        final Permissions permission = new Permissions()
                .loggedInUserPermissions(PermissionType.BUILD, PermissionType.VIEW);
        final EnvironmentPermissions environmentPermission = new EnvironmentPermissions(DEPLOYMENT_PROJECT_NAME)
                .environmentName(Constants.Environment.Spinnaker.getDescription())
                .permissions(permission);
        return environmentPermission;
    }

    /**
     * Picks the notification set for an environment; each case returns a new array, so
     * environments never share Notification instances.
     */
    private static Notification[] getNotificationsForEnv(Constants.Environment environment) {
        switch (environment) {
            case Staging:
                return stagingNotifications();
            case Production:
                return productionNotifications();
            case Spinnaker:
                return spinnakerNotifications();
            default:
                throw new IllegalArgumentException(
                        String.format("Environment %s is not allowed, please check the value in Specs code", environment));
        }
    }

    /**
     * Three notifications: a deployment-finished message to the platform builds channel, and
     * start/finish messages to the staging releases and FiSC release channels.
     */
    private static Notification[] stagingNotifications() {
        List<Notification> notifications = Arrays.asList(new Notification()
                        .type(new DeploymentFinishedNotification())
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_PLATFORM_BUILDS.getChannelId()))),

                new Notification()
                        .type(new AnyNotificationType(new AtlassianModule("bamboo.deployments:deploymentStartedFinished")))
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_RELEASES_STG.getChannelId()))),

                new Notification()
                        .type(new AnyNotificationType(new AtlassianModule("bamboo.deployments:deploymentStartedFinished")))
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_FISC_RELEASE.getChannelId()))
                        )
        );

        // Converts the fixed-size Arrays.asList view into the array form that
        // Environment.notifications takes.
        return notifications.toArray(new Notification[notifications.size()]);
    }

    /**
     * Builds the same three notifications, with the same channels, as stagingNotifications.
     */
    private static Notification[] spinnakerNotifications() {
        List<Notification> notifications = Arrays.asList(new Notification()
                        .type(new DeploymentFinishedNotification())
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_PLATFORM_BUILDS.getChannelId()))),
                new Notification()
                        .type(new AnyNotificationType(new AtlassianModule("bamboo.deployments:deploymentStartedFinished")))
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_RELEASES_STG.getChannelId()))),

                new Notification()
                        .type(new AnyNotificationType(new AtlassianModule("bamboo.deployments:deploymentStartedFinished")))
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_FISC_RELEASE.getChannelId()))
                        )
        );

        return notifications.toArray(new Notification[notifications.size()]);
    }

    /**
     * Production sends start/finish messages to two channels from one notification, platform
     * builds and releases, and to the FiSC release channel from a second notification.
     */
    private static Notification[] productionNotifications() {
        List<Notification> notifications = Arrays.asList(new Notification()
                        .type(new AnyNotificationType(new AtlassianModule("bamboo.deployments:deploymentStartedFinished")))
                        .recipients(
                                new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                        .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_PLATFORM_BUILDS.getChannelId())),
                                new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                        .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_RELEASES.getChannelId()))
                        ),
                new Notification()
                        .type(new AnyNotificationType(new AtlassianModule("bamboo.deployments:deploymentStartedFinished")))
                        .recipients(new AnyNotificationRecipient(new AtlassianModule(COMPLETE_MODULE_KEY))
                                .recipientString(String.format(RECIPIENT_REG_EX, Constants.SlackChannel.COMMERCE_FISC_RELEASE.getChannelId()))
                        )
        );

        return notifications.toArray(new Notification[notifications.size()]);
    }

    /**
     * The task is always added to the list but disabled for Production, so Production deploys rely
     * on a policy uploaded by an earlier Staging run; the script path starts with fisc/ because
     * the repository is checked out into that folder.
     */
    private static ScriptTask uploadPocoPolicyTask(Constants.Environment environment) {
        return new ScriptTask()
                .description("Upload Poco Policy")
                .inlineBody(String.format("set -ex%n"
                        + "fisc/bin/poco/poco-policy-upload.sh \"%s\"", Constants.POCO_POLICY_LABEL))
                .enabled(!(environment.equals(Constants.Environment.Production)))
                .interpreterBinSh();
    }

    /**
     * Its script path has no fisc/ prefix, so it only finds the script where the repository sits
     * at the working directory root; it always uses the Spinnaker policy label and is always
     * enabled.
     */
    public static ScriptTask uploadPocoPolicyTask() {
        return new ScriptTask()
                .description("Upload Poco Policy")
                .inlineBody(String.format("set -ex%n"
                        + "bin/poco/poco-policy-upload.sh \"%s\"", Constants.POCO_POLICY_LABEL_SPINNAKER))
                .enabled(true)
                .interpreterBinSh();
    }

    /**
     * Takes the environment's getName value, so for an environment named staging the script is
     * called with staging and the shared policy label, and the task runs in every non-Spinnaker
     * environment.
     */
    private static ScriptTask tagPocoPolicyTask(String environment) {
        return new ScriptTask()
                .description(String.format("Tag Poco Policy for %s environment to apply it on the Env", environment))
                .inlineBody(String.format("set -ex%n"
                        + "fisc/bin/poco/poco-policy-tag.sh \"%s\" \"%s\"", environment, Constants.POCO_POLICY_LABEL))
                .interpreterBinSh();
    }

    /**
     * Only Staging deploys automatically after a successful build of the linked plan; every other
     * environment gets an empty array and therefore no trigger.
     */
    private static AfterSuccessfulBuildPlanTrigger[] getEnvironmentTriggers(Constants.Environment environment) {
        AfterSuccessfulBuildPlanTrigger[] optionalTrigger;
        switch (environment) {
            case Staging:
                optionalTrigger = new AfterSuccessfulBuildPlanTrigger[]{new AfterSuccessfulBuildPlanTrigger()};
                break;
            default:
                optionalTrigger = new AfterSuccessfulBuildPlanTrigger[]{};
                break;
        }

        return optionalTrigger;
    }

    /**
     * When the message is null the script only installs and runs tree; otherwise it first echoes
     * the message so the log shows which step printed the tree.
     */
    static ScriptTask printFileTree(final String messageToPrintInLogs) {
        String scriptInlineBody = "apt install tree\n tree";
        if (messageToPrintInLogs != null) {
            scriptInlineBody = String.format("echo \"%s\"%nset -ex %napt install tree%n tree", messageToPrintInLogs);
        }
        return new ScriptTask()
                .description("Print file tree of working directory")
                .inlineBody(scriptInlineBody);
    }

    /**
     * The order matters: the working directory is cleared first so no files from an earlier run
     * remain, then artifacts and the checkout are fetched before any script runs.
     */
    private static Task[] deploymentTasks(Constants.Environment environment) {
        final List<Task> tasks = new ArrayList<>();

        tasks.add(new CleanWorkingDirectoryTask());

        // Places the service-descriptor artifact under service/, which is where
        // SERVICE_DESCRIPTOR_PATH in the deploy scripts expects it.
        tasks.add(new ArtifactDownloaderTask()
                .description("Download service-descriptor")
                .artifacts(new DownloadItem()
                        .artifact("service-descriptor")
                        .path("service")));

        // No path is set, so build-env lands in the working directory root.
        tasks.add(new ArtifactDownloaderTask()
                .description("Download build-env")
                .artifacts(new DownloadItem()
                        .artifact("build-env")
                ));

        // Checking out into fisc/ is what makes every fisc/bin/... script path in this class
        // resolve.
        tasks.add(new VcsCheckoutTask()
                .description("Check out FISC")
                .checkoutItems(new CheckoutItem()
                        .repository(new VcsRepositoryIdentifier()
                                .name("Business Platforms / Fisc"))
                        .path("fisc")));

        // Spinnaker swaps the whole deploy sequence for one trigger script; Staging and Production
        // get the policy and deploy steps.
        if (environment.equals(Constants.Environment.Spinnaker)) {
            tasks.add(getDeployToStagingViaSpinnaker(environment));
        } else {
            tasks.addAll(microsDeploymentTasks(environment));
        }

        return tasks.toArray(new Task[tasks.size()]);
    }

    /**
     * Runs upload, tag, deploy and image tagging in that order, so the policy is uploaded and
     * tagged before the service is deployed and the image is tagged only after the deploy script
     * has run.
     */
    private static List<Task> microsDeploymentTasks(Constants.Environment environment) {
        final List<Task> microsTasks = new ArrayList<>();
        microsTasks.add(uploadPocoPolicyTask(environment));
        microsTasks.add(tagPocoPolicyTask(environment.getName()));
        // The deploy script receives its settings as environment variables; for an environment
        // whose getName is prod, DEPLOY_ENV=prod, and JAVA_HOME points at the Java 17 path from
        // Constants with its bin folder put first on PATH.
        microsTasks.add(new ScriptTask()
                .description("Deploy to Micros environment")
                .location(ScriptTaskProperties.Location.FILE)
                .fileFromPath("fisc/bin/micros-deploy.sh")
                .environmentVariables(String.format("SERVICE_DESCRIPTOR_PATH=service/service-descriptor.yml DEPLOY_ENV=%s MICROS_SERVICE_ID=fisc "
                                + "DOCKER_NAMESPACE=sox JAVA_HOME=%s PATH=$JAVA_HOME/bin:$PATH",
                        environment.getName(), Constants.JAVA_17_PATH)));

        // Gets only DEPLOY_ENV and the Java settings, not the service descriptor path.
        microsTasks.add(new ScriptTask()
                .description("Tag latest environment deployment image")
                .location(ScriptTaskProperties.Location.FILE)
                .fileFromPath("fisc/bin/micros-env-tag.sh")
                .environmentVariables(String.format("DEPLOY_ENV=%s JAVA_HOME=%s PATH=$JAVA_HOME/bin:$PATH",
                        environment.getName(), Constants.JAVA_17_PATH)));
        return microsTasks;
    }

    /**
     * Passes the same variables as the deploy step in microsDeploymentTasks, but hands them to the
     * trigger script instead.
     */
    private static ScriptTask getDeployToStagingViaSpinnaker(Constants.Environment environment) {
        return new ScriptTask()
                .description("Deploy to Staging via Spinnaker")
                .location(ScriptTaskProperties.Location.FILE)
                .fileFromPath("fisc/bin/spinnaker-trigger-deployment.sh")
                .environmentVariables(String.format("SERVICE_DESCRIPTOR_PATH=service/service-descriptor.yml DEPLOY_ENV=%s MICROS_SERVICE_ID=fisc "
                                + "DOCKER_NAMESPACE=sox JAVA_HOME=%s PATH=$JAVA_HOME/bin:$PATH",
                        environment.getName(), Constants.JAVA_17_PATH));
    }

    public static void main(final String... argv) {
        // Publishes the deployment project and its permissions to the Bamboo instance the specs run on

        final String instanceName = RssRuntimeContext.getServerName().orElse(null);

        // With no server name in the runtime context nothing is published and the method returns
        // quietly.
        if (instanceName == null) {
            return;
        }

        // Only the two instances named in Constants are published to; for any other server name
        // main does nothing.
        if (Constants.DEPLOYMENT_BAMBOO.equals(instanceName) || Constants.SANDBOX_BAMBOO.equals(instanceName)) {
            // The server URL is built from the instance name, so the name decides both where specs
            // go and which OIDs are used.
            final BambooServer bambooServer = new BambooServer(String.format("https://%s.bamboo.example", instanceName));

            // Fills the instance fields that rootObject reads; keys are the same everywhere, OIDs
            // depend on the instance.
            final DeploySpec deploySpec = new DeploySpec();
            deploySpec.projectKey = PROJECT_KEY;
            deploySpec.planKey = PLAN_KEY;

            switch (instanceName) {
                case Constants.DEPLOYMENT_BAMBOO:
                    deploySpec.projectOid = DEPBAC_PROJECT_OID;
                    deploySpec.planOid = DEPBAC_PLAN_OID;
                    break;
                case Constants.SANDBOX_BAMBOO:
                    deploySpec.projectOid = SANDBOXBAC_PROJECT_OID;
                    deploySpec.planOid = SANDBOXBAC_PLAN_OID;
                    break;
                default:
                    return;
            }
            // The deployment project is published first because the permission objects look it up,
            // and its environments, by name.
            final Deployment plan = deploySpec.rootObject();
            bambooServer.publish(plan);

            // Each permission object is published separately, one call per object, after the
            // project exists.
            final DeploymentPermissions deploymentPermission = deploySpec.deploymentPermission();
            bambooServer.publish(deploymentPermission);

            final EnvironmentPermissions environmentPermissionStaging = deploySpec.environmentPermissionStaging();
            bambooServer.publish(environmentPermissionStaging);

            final EnvironmentPermissions environmentPermissionProduction = deploySpec.environmentPermissionProduction();
            bambooServer.publish(environmentPermissionProduction);

            final EnvironmentPermissions environmentPermissionSpinnaker = deploySpec.environmentPermissionSpinnaker();
            bambooServer.publish(environmentPermissionSpinnaker);
        }
    }
}
