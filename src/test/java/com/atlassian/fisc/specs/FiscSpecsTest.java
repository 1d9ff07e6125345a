/*
 * Runs all three FiSC specs in one JVM and checks rules that hold across everything they publish.
 * Every Slack notification recipient, whether on a plan or on a deployment environment, must carry
 * the expected recipient string. Nothing may be published when the instance name is missing or is
 * one the specs do not publish to.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.model.EntityProperties;
import com.atlassian.bamboo.specs.api.model.deployment.DeploymentProperties;
import com.atlassian.bamboo.specs.api.model.notification.AnyNotificationRecipientProperties;
import com.atlassian.bamboo.specs.api.model.notification.NotificationProperties;
import com.atlassian.bamboo.specs.api.model.plan.PlanProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules that hold across the three FiSC specs.
 */
class FiscSpecsTest {

    /**
     * This is the complete module key of the Slack plugin's recipient type; recipients from other
     * plugins, or of other recipient classes, are ignored.
     */
    private static final String SLACK_RECIPIENT = "com.atlassian.bamboo.plugins.bamboo-slack:recipient.slack";

    @TempDir
    Path yamlDir;

    @Test
    void everySlackRecipientCarriesAChannelId() throws Exception {
        List<NotificationProperties> notifications = new ArrayList<>();
        // Notifications are collected from plans and from deployment environments; other entity
        // types, such as permissions, add nothing.
        for (EntityProperties entity : Published.run(yamlDir, "sandbox-bamboo", "feature", FiscSpecsTest::runAllSpecs)) {
            if (entity instanceof PlanProperties) {
                notifications.addAll(((PlanProperties) entity).getNotifications());
            } else if (entity instanceof DeploymentProperties) {
                ((DeploymentProperties) entity).getEnvironments().forEach(env -> notifications.addAll(env.getNotifications()));
            }
        }
        List<String> slackRecipients = notifications.stream()
                .flatMap(notification -> notification.getRecipients().stream())
                .filter(AnyNotificationRecipientProperties.class::isInstance)
                .map(AnyNotificationRecipientProperties.class::cast)
                .filter(recipient -> SLACK_RECIPIENT.equals(recipient.getAtlassianPlugin().getCompleteModuleKey()))
                .map(AnyNotificationRecipientProperties::getRecipientString)
                .collect(Collectors.toList());

        // The count guards the loop below, because if the filter matched nothing, an empty list
        // would pass every per-recipient check.
        assertEquals(10, slackRecipients.size());
        for (String recipient : slackRecipients) {
            // Each string must be a Bamboo variable reference, a pipe, a channel id of C followed
            // by digits or upper-case letters, then two pipes; the recipient itself is the failure
            // message.
            assertTrue(recipient.matches("\\$\\{bamboo\\.atlassian\\.slack\\.webhook\\.url\\.password}\\|C[0-9A-Z]+\\|\\|"), recipient);
        }
    }

    @Test
    void nothingIsPublishedWithoutAnInstanceNameOrOnAnUnknownInstance() throws Exception {
        // Each run writes into its own subfolder, so neither run reads files left by the other;
        // null instance name and branch are stored as they are.
        assertTrue(Published.run(yamlDir.resolve("none"), null, null, FiscSpecsTest::runAllSpecs).isEmpty());
        assertTrue(Published.run(yamlDir.resolve("unknown"), "build-bamboo", "feature", FiscSpecsTest::runAllSpecs).isEmpty());
    }

    private static void runAllSpecs() {
        DeploymentBambooPlanSpec.main();
        SoxBambooPlanSpec.main();
        DeploySpec.main();
    }
}
