/*
 * Publishes a Bamboo build plan and its permissions to one of two Bamboo servers, chosen by the
 * server name that the runtime context reports. main resolves that name and fills the instance's
 * key and OID fields for the matching server. It then calls plan() and planPermission() and
 * publishes each result. plan() reads those instance fields, so they must be set before it runs.
 * The stages come from PlanSpecFactory, and the plan is enabled only on the deployment server, so
 * the sandbox copy is published disabled.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.AtlassianModule;
import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.BambooOid;
import com.atlassian.bamboo.specs.api.builders.Variable;
import com.atlassian.bamboo.specs.api.builders.notification.AnyNotificationRecipient;
import com.atlassian.bamboo.specs.api.builders.notification.Notification;
import com.atlassian.bamboo.specs.api.builders.owner.PlanOwner;
import com.atlassian.bamboo.specs.api.builders.permission.PermissionType;
import com.atlassian.bamboo.specs.api.builders.permission.Permissions;
import com.atlassian.bamboo.specs.api.builders.permission.PlanPermissions;
import com.atlassian.bamboo.specs.api.builders.plan.Plan;
import com.atlassian.bamboo.specs.api.builders.plan.PlanIdentifier;
import com.atlassian.bamboo.specs.api.builders.plan.branches.BranchCleanup;
import com.atlassian.bamboo.specs.api.builders.plan.branches.PlanBranchManagement;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.ConcurrentBuilds;
import com.atlassian.bamboo.specs.api.builders.project.Project;
import com.atlassian.bamboo.specs.api.context.RssRuntimeContext;
import com.atlassian.bamboo.specs.builders.notification.JobFailedNotification;
import com.atlassian.bamboo.specs.builders.notification.ResponsibleRecipient;
import com.atlassian.bamboo.specs.builders.trigger.BitbucketServerTrigger;
import com.atlassian.bamboo.specs.util.BambooServer;

@BambooSpec
public class DeploymentBambooPlanSpec {

    /**
     * Both servers use the same project and plan keys; only the OIDs below differ per server.
     */
    private static final BambooKey PROJECT_KEY = new BambooKey("PUR");
    private static final BambooKey PLAN_KEY = new BambooKey("FISCDEPLOY");
    /**
     * Per-server OID pairs; the switch in main picks one pair for the project and one for the
     * plan.
     */
    private static final BambooOid DEPBAC_PROJECT_OID = new BambooOid("xodtn4jg9khy");
    private static final BambooOid DEPBAC_PLAN_OID = new BambooOid("xo44fj68mvbk");
    private static final BambooOid SANDBOXBAC_PROJECT_OID = new BambooOid("1clfwwz6jfchw");
    private static final BambooOid SANDBOXBAC_PLAN_OID = new BambooOid("1cl67pdtbrn0m");

    /**
     * Instance state that main sets and plan() reads; a field left unset reaches the builders as
     * null.
     */
    BambooKey projectKey;
    BambooKey planKey;
    BambooOid projectOid;
    BambooOid planOid;

    /**
     * Number of integration-test batch jobs; the test stage gets NUM_BATCHES + 1 jobs, so 4 gives
     * UT, IT1, IT2, IT3 and IT4.
     */
    private static final int NUM_BATCHES = 4;

    /**
     * Run main to publish the plan on Bamboo
     */
    public static void main(String... argv) {
        // An absent server name becomes null, so running outside a recognised runtime context
        // returns without publishing anything.
        String instanceName = RssRuntimeContext.getServerName().orElse(null);
        if (instanceName == null) {
            return;
        }

        // Only the two known server names go on; any other name skips the whole block and main
        // ends without output.
        if (Constants.DEPLOYMENT_BAMBOO.equals(instanceName) || Constants.SANDBOX_BAMBOO.equals(instanceName)) {
            //noinspection SsBasicAuthorization
            BambooServer bambooServer = new BambooServer(String.format("https://%s.ci.example", instanceName));

            // A fresh instance is filled in field by field, because plan() builds from instance
            // fields rather than from arguments.
            DeploymentBambooPlanSpec planSpec = new DeploymentBambooPlanSpec();
            planSpec.projectKey = PROJECT_KEY;
            planSpec.planKey = PLAN_KEY;
            // The switch picks the OID pair that belongs to the server being published to; the
            // keys set above stay the same either way.
            switch (instanceName) {
                case Constants.SANDBOX_BAMBOO:
                    planSpec.projectOid = SANDBOXBAC_PROJECT_OID;
                    planSpec.planOid = SANDBOXBAC_PLAN_OID;
                    break;
                case Constants.DEPLOYMENT_BAMBOO:
                    planSpec.projectOid = DEPBAC_PROJECT_OID;
                    planSpec.planOid = DEPBAC_PLAN_OID;
                    break;
                default:
                    return;
            }

            // enabled is true only for the deployment server, so the sandbox receives the same
            // plan switched off.
            Plan plan = planSpec.plan().enabled(Constants.DEPLOYMENT_BAMBOO.equals(instanceName));
            bambooServer.publish(plan);

            // Permissions are published after the plan whose key pair they name.
            PlanPermissions planPermission = planSpec.planPermission();
            bambooServer.publish(planPermission);
        }
    }

    /**
     * Builds the project and plan from the instance fields, adds concurrent-build and owner
     * settings, and defines variables whose values are vault references rather than literal
     * values. It chains the verify, test and publish stages in that order and links one repository
     * with a server-push trigger. Branch plans are deleted 3 days after their branch is removed or
     * after 14 days of inactivity. Job failures notify the responsible users and a chat webhook
     * recipient whose string is the webhook variable, a pipe, then the channel id and two trailing
     * pipes.
     */
    public Plan plan() {
        return new Plan(new Project()
                .oid(projectOid)
                .key(projectKey)
                .name("Purchasing"),
                "FiSC - Test and Publish", planKey)
                .oid(planOid)
                .pluginConfigurations(
                        new ConcurrentBuilds(),
                        new PlanOwner("jdoe")
                )
                .variables(
                        new Variable("vault.bot.auth.key", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/purchasing-tools-bot-password"),
                        new Variable("bitbucket.token.password", "%vault%:/secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/bitbucket-token-password"),
                        new Variable("fisc.netsuite.email", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/fisc-netsuite-email"),
                        new Variable("fusion.mpv.access.token", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/bamboo_fusion_mpv_access_token"),
                        new Variable("fisc.netsuite.password", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/fisc-netsuite-password")
                ).stages(
                        PlanSpecFactory.getVerifyProjectStage(),
                        PlanSpecFactory.getTestStage(NUM_BATCHES),
                        PlanSpecFactory.getPublishDockerImageStage()
                )
                .linkedRepositories("Business Platforms / Fisc")
                .triggers(new BitbucketServerTrigger())
                .planBranchManagement(new PlanBranchManagement()
                        .delete(new BranchCleanup()
                                .whenRemovedFromRepositoryAfterDays(3)
                                .whenInactiveInRepositoryAfterDays(14)))
                .notifications(new Notification()
                        .type(new JobFailedNotification())
                        .recipients(new ResponsibleRecipient(),
                                new AnyNotificationRecipient(new AtlassianModule("com.atlassian.bamboo.plugins.bamboo-slack:recipient.slack"))
                                        .recipientString(String.format("${bamboo.atlassian.slack.webhook.url.password}|%s||",
                                                Constants.SlackChannel.COMMERCE_PLATFORM_BUILDS.getChannelId())))
                ).forceStopHungBuilds();
    }

    /**
     * Grants logged-in users view and build rights and anonymous users view rights. The identifier
     * strings match PROJECT_KEY and PLAN_KEY.
     */
    public PlanPermissions planPermission() {
        return new PlanPermissions(new PlanIdentifier("PUR", "FISCDEPLOY"))
                .permissions(new Permissions()
                        .loggedInUserPermissions(PermissionType.VIEW, PermissionType.BUILD)
                        .anonymousUserPermissionView());
    }
}
