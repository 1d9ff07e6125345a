/*
 * Holds shared string constants and two enums for build and deployment plan specs. Each enum
 * constant pairs a machine identifier with a readable label, and the label strings keep
 * placeholders that are not resolved here.
 */
package com.atlassian.fisc.specs;

public class Constants {

    public static final String SERVER_BUILD_OUTPUT_DIR = "server/target/classes";
    /**
     * The ${bamboo_inject_version} part stays as literal text, to be filled in wherever the string
     * is later used.
     */
    public static final String POCO_POLICY_LABEL = "fisc-${bamboo_inject_version}";
    /**
     * $(git rev-parse HEAD) is shell command substitution, so it becomes a commit hash only if a
     * shell evaluates it.
     */
    public static final String POCO_POLICY_LABEL_SPINNAKER = "fisc-$(git rev-parse HEAD)";

    static final String SOX_BAMBOO = "sox-bamboo";
    static final String SANDBOX_BAMBOO = "sandbox-bamboo";
    static final String DEPLOYMENT_BAMBOO = "deployment-bamboo";
    static final String JAVA_17_PATH = "/java/openjdk17";
    static final String DEPLOYMENT_SPECS_BRANCH_NAME = "master";

    enum SlackChannel {

        /**
         * The first argument is the channel id and the second is the channel name.
         */
        COMMERCE_PLATFORM_BUILDS("CFG3DK3S4", "commerce-platform-builds"),
        COMMERCE_RELEASES_STG("CFH1JG545", "commerce-releases-stg"),
        COMMERCE_RELEASES("CFGL557PE", "commerce-releases"),
        COMMERCE_FISC_RELEASE("C011VE72MGT", "commerce-fisc-release");

        private final String channelId;
        private final String channelName;

        SlackChannel(String channelId, String channelName) {
            this.channelId = channelId;
            this.channelName = channelName;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }
    }

    enum Environment {
        Staging("stg-east", "Staging East"),
        Production("prod-east", "Prod East"),
        Spinnaker("spinnaker", "Spinnaker Staging deployment");

        private final String name;
        private final String description;

        Environment(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Returns the field, not Enum.name(): Staging gives "stg-east", while Staging.name() gives
         * "Staging".
         */
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
