/*
 * Defines a Bamboo build plan and its permissions, then publishes both to one of two Bamboo
 * servers chosen by the runtime server name. main reads that name and returns early for any other
 * server. It fills the instance's key and OID fields, calls plan() to build the plan from those
 * fields, and decides whether the plan is enabled. It then publishes the plan followed by
 * planPermission().
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.BambooOid;
import com.atlassian.bamboo.specs.api.builders.Variable;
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
public class SoxBambooPlanSpec {

    /**
     * Project and plan keys are the same on both servers, while the OIDs below differ per server.
     */
    private static final BambooKey PROJECT_KEY = new BambooKey("PUR");
    private static final BambooKey PLAN_KEY = new BambooKey("FISCTESTSOX");

    /**
     * main copies this pair into the instance when running on the SOX server.
     */
    private static final BambooOid SOXBAC_PROJECT_OID = new BambooOid("3pc9iutvri81");
    private static final BambooOid SOXBAC_PLAN_OID = new BambooOid("3p2kb9go2br5");

    /**
     * main copies this pair into the instance when running on the sandbox server.
     */
    private static final BambooOid SANDBOXBAC_PROJECT_OID = new BambooOid("1clfwwz6jfchw");
    private static final BambooOid SANDBOXBAC_PLAN_OID = new BambooOid("1cl67pdtbrn0n");

    /**
     * These four fields are set by main before plan() runs; plan() reads them without checking
     * them.
     */
    BambooKey projectKey;
    BambooKey planKey;
    BambooOid projectOid;
    BambooOid planOid;

    /**
     * Passed to the test-stage factory as the batch count for the test stage.
     */
    private static final int NUM_BATCHES = 4;

    /**
     * Variable values are vault-path references rather than literal values. Plan branches are
     * created for pull requests and are removed 3 days after their branch leaves the repository or
     * after 14 days inactive. Job failures notify the responsible recipients.
     */
    public Plan plan() {
        return new Plan(new Project()
                    .oid(projectOid).key(projectKey).name("Purchasing"),
                    "FiSC - Tests", planKey)
                    .oid(planOid)
                    .pluginConfigurations(new ConcurrentBuilds(), new PlanOwner("jdoe"))
                    .variables(
                            new Variable("vault.bot.auth.key", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/purchasing-tools-bot-password"),
                            new Variable("bitbucket.token.password", "%vault%:/secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/bitbucket-token-password"),
                            new Variable("fisc.netsuite.email", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/fisc-netsuite-email"),
                            new Variable("fusion.mpv.access.token", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/bamboo_fusion_mpv_access_token"),
                            new Variable("fisc.netsuite.password", "%vault%:secret/data/builds/pursre-acl-dl-pur-soxbac-plan-template-access/fisc-netsuite-password")
                    )
                    .stages(
                            PlanSpecFactory.getVerifyProjectStage(), PlanSpecFactory.getTestStage(NUM_BATCHES)
                    )
                    .linkedRepositories("Business Platforms / Fisc")
                    .triggers(new BitbucketServerTrigger())
                    .planBranchManagement(new PlanBranchManagement()
                            .createForPullRequest()
                            .delete(new BranchCleanup()
                                    .whenRemovedFromRepositoryAfterDays(3)
                                    .whenInactiveInRepositoryAfterDays(14)))
                    .notifications(
                            new Notification()
                                    .type(new JobFailedNotification())
                                    .recipients(new ResponsibleRecipient())
                    )
                    .forceStopHungBuilds();
    }

    /**
     * Uses the static keys, not the instance fields, so it does not depend on main's setup. It
     * gives every logged-in user view, build and clone rights.
     */
    public PlanPermissions planPermission() {
        return new PlanPermissions(new PlanIdentifier(PROJECT_KEY, PLAN_KEY))
                .permissions(new Permissions()
                        .loggedInUserPermissions(PermissionType.VIEW, PermissionType.BUILD, PermissionType.CLONE));
    }

    public static void main(String... args) {
        // An absent server name becomes null and ends the run without publishing anything.
        String instanceName = RssRuntimeContext.getServerName().orElse(null);

        if (instanceName == null) return;

        // Any server name other than these two constants publishes nothing.
        if (Constants.SOX_BAMBOO.equals(instanceName) || Constants.SANDBOX_BAMBOO.equals(instanceName)) {
            BambooServer bambooServer = new BambooServer(String.format("https://%s.internal.example", instanceName));
            // A fresh instance whose fields must all be set before plan() is called.
            SoxBambooPlanSpec planSpec = new SoxBambooPlanSpec();

            planSpec.projectKey = PROJECT_KEY;
            planSpec.planKey = PLAN_KEY;

            // override plan oids based on instance
            switch (instanceName) {
                // The outer check already limits the name to these two cases, so the default
                // branch only returns.
                case Constants.SOX_BAMBOO -> {
                    planSpec.projectOid = SOXBAC_PROJECT_OID;
                    planSpec.planOid = SOXBAC_PLAN_OID;
                }
                case Constants.SANDBOX_BAMBOO -> {
                    planSpec.projectOid = SANDBOXBAC_PROJECT_OID;
                    planSpec.planOid = SANDBOXBAC_PLAN_OID;
                }
                default -> { return; }
            }

            Plan plan = planSpec.plan();
            // Only the SOX server gets an enabled plan, so the sandbox copy is published disabled.
            plan.enabled(Constants.SOX_BAMBOO.equals(instanceName));

            // A missing branch counts as master, and a non-master branch disables the plan on
            // either server.
            if (!RssRuntimeContext.getCurrentRssBranch().orElse("master").equals("master")) {
                plan.enabled(false);
            }

            // The plan is published before its permissions, which name it by the same project and
            // plan keys.
            bambooServer.publish(plan);

            PlanPermissions planPermission = planSpec.planPermission();
            bambooServer.publish(planPermission);
        }
    }
}
