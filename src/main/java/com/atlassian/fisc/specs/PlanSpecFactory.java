/*
 * Static builders for the plan's three stages. The first verifies the project. The second has one
 * unit-test job plus a chosen number of integration-test batch jobs. The third builds and pushes a
 * Docker image and uploads policies. Every job runs in a per-build container from one base image,
 * cleans its working directory, checks out the default repository, and then runs scripts, mostly
 * from the repository's bin directory. Shared environment-variable strings are composed once as
 * constants, and getPerBuildContainerForJob adds a docker-in-docker sidecar to each job that uses
 * it.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.pbc.ContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainer;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.PerBuildContainerForJob;
import com.atlassian.bamboo.specs.api.builders.plan.Job;
import com.atlassian.bamboo.specs.api.builders.plan.Stage;
import com.atlassian.bamboo.specs.api.builders.plan.artifact.Artifact;
import com.atlassian.bamboo.specs.builders.task.CheckoutItem;
import com.atlassian.bamboo.specs.builders.task.CleanWorkingDirectoryTask;
import com.atlassian.bamboo.specs.builders.task.InjectVariablesTask;
import com.atlassian.bamboo.specs.builders.task.ScriptTask;
import com.atlassian.bamboo.specs.builders.task.TestParserTask;
import com.atlassian.bamboo.specs.builders.task.VcsCheckoutTask;
import com.atlassian.bamboo.specs.model.task.InjectVariablesScope;
import com.atlassian.bamboo.specs.model.task.ScriptTaskProperties;
import com.atlassian.bamboo.specs.model.task.TestParserTaskProperties;

/**
 * Holds only static factory methods; the constructor below blocks instantiation.
 */
public class PlanSpecFactory {

    /**
     * Container image used by every job built here, with or without the docker sidecar.
     */
    private static final String BASEAGENT_IMAGE = "docker.registry.example/sox/purchasing/agent-baseagent";
    private static final String TASK_DESCRIPTION = "Check out default repository";

    /**
     * Kept as a literal, so $JAVA_HOME and $PATH stay in the string as written rather than being
     * filled in by Java.
     */
    private static final String PATH = "PATH=$JAVA_HOME/bin:$PATH";
    /**
     * Space-separated NAME=value pairs: JAVA_HOME set to Constants.JAVA_17_PATH, followed by the
     * PATH entry above. Integration-test, unit-test and contract jobs pass this string directly.
     */
    private static final String ENVIRONMENT_VARIABLES_JAVA_PATH = "JAVA_HOME=" + Constants.JAVA_17_PATH + " " + PATH;
    /**
     * Adds the service id and the sox namespace in front of the Java settings; each script task in
     * the publish job uses this full string.
     */
    private static final String ENVIRONMENT_VARIABLES_PATH = "MICROS_SERVICE_ID=fisc DOCKER_NAMESPACE=sox " + ENVIRONMENT_VARIABLES_JAVA_PATH;

    /**
     * Name and image of the docker-in-docker sidecar container attached by
     * getPerBuildContainerForJob.
     */
    private static final String EXTRA_CONTAINER_DOCKER_NAME = "docker";
    private static final String EXTRA_CONTAINER_DOCKER_IMAGE = "docker:dind";

    /**
     * Throws even when reached through reflection, so no instance of this class can exist.
     */
    private PlanSpecFactory() {
        throw new IllegalStateException("Plan specification configuration class");
    }

    /**
     * Returns the verify stage with two jobs, both on the base image without a docker sidecar.
     */
    public static Stage getVerifyProjectStage() {
        // The first job sets JAVA_HOME and PATH inside its inline script and passes only the
        // service id and namespace as environment variables. %n in String.format inserts the line
        // separator of the JVM that runs the spec. The second job checks that
        // contract-testing.json exists and is non-empty and exits with status 3 otherwise. It is
        // built with enabled(false), so it is defined but switched off.
        return new Stage("Verify project")
                .jobs(new Job("Verify FiSC", new BambooKey("VERIFY"))
                                .pluginConfigurations(new PerBuildContainerForJob()
                                        .image(BASEAGENT_IMAGE)
                                        .size(ContainerSize.REGULAR))
                                .tasks(new CleanWorkingDirectoryTask(),
                                        new VcsCheckoutTask()
                                                .description(TASK_DESCRIPTION)
                                                .checkoutItems(new CheckoutItem().defaultRepository()),
                                        new ScriptTask()
                                                .description("Verify project")
                                                .inlineBody(String.format(
                                                    "export JAVA_HOME=%s%n" +
                                                        "export PATH=$JAVA_HOME/bin:$PATH%n" +
                                                        "java -version%n" +
                                                        "sh bin/verify-project.sh", Constants.JAVA_17_PATH))
                                                .environmentVariables("MICROS_SERVICE_ID=fisc DOCKER_NAMESPACE=sox")
                                ),

                        new Job("Verify contract config", new BambooKey("VERIFYCONTRACT"))
                                .enabled(false)
                                .pluginConfigurations(new PerBuildContainerForJob().image(BASEAGENT_IMAGE).size(ContainerSize.REGULAR))
                                .tasks(
                                        new CleanWorkingDirectoryTask(),
                                        new VcsCheckoutTask()
                                                .description(TASK_DESCRIPTION)
                                                .checkoutItems(new CheckoutItem().defaultRepository()),
                                        new ScriptTask()
                                                .description("Validate contract configuration")
                                                .inlineBody("java -version\n" +
                                                        "if [ ! -s contract-testing.json ]; then\n" +
                                                        "  echo \"[ERROR] A contract-testing.json configuration file is required at the project root as per\" \\\n" +
                                                        "    \"https://wiki.example/spaces/TESTA/pages/128609592/HOWTO+Add+Contract+Testing+CLI+to+a+Java+Provider+Codebase\" && \\\n" +
                                                        "    exit 3\n" +
                                                        "fi")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_JAVA_PATH)
                                )
                );
    }

    /**
     * Builds one array: the unit-test job at index 0, then integration batches 1 to
     * numIntegrationTests. For 4 that gives 5 jobs, UT and IT1 to IT4, all in one stage. With 0
     * only UT remains. With -1 the array is empty and storing index 0 throws, and any value below
     * -1 fails when the array is created.
     */
    public static Stage getTestStage(int numIntegrationTests) {
        // The extra slot holds the unit-test job ahead of the batches.
        Job[] jobs = new Job[numIntegrationTests + 1];
        jobs[0] = getUnitTestJob();

        // The loop runs from 1 to numIntegrationTests inclusive, which is exactly the range
        // buildIntegrationTestJob accepts, so its check never fails from here.
        for (int i = 1; i < numIntegrationTests + 1; i++) {
            jobs[i] = buildIntegrationTestJob(i, numIntegrationTests);
        }

        return new Stage("FiSC Stages")
                .jobs(jobs);
    }

    /**
     * Returns a stage with two jobs that both use the docker sidecar.
     */
    public static Stage getPublishDockerImageStage() {
        // The BUILD job's task order matters: set versions, build, deploy, then a version script
        // whose pom.version file the inject task reads into the inject namespace at result scope.
        // That makes the values available to later tasks, including the image build and push. Both
        // artifacts are shared and marked required. service-descriptor.yml comes from
        // Constants.SERVER_BUILD_OUTPUT_DIR and build.env from the working directory root. The
        // POCO job adds the task from DeploySpec.uploadPocoPolicyTask after checkout.
        return new Stage("Publish Docker Image and Poco Policies")
                .jobs(
                        new Job("Publish Docker Image", new BambooKey("BUILD"))
                                .pluginConfigurations(getPerBuildContainerForJob())
                                .artifacts(
                                        new Artifact()
                                                .name("service-descriptor")
                                                .copyPatterns("service-descriptor.yml")
                                                .location(Constants.SERVER_BUILD_OUTPUT_DIR)
                                                .shared(true)
                                                .required(true),
                                        new Artifact()
                                                .name("build-env")
                                                .copyPatterns("build.env")
                                                .shared(true)
                                                .required(true))
                                .tasks(new CleanWorkingDirectoryTask(),
                                        new VcsCheckoutTask()
                                                .description(TASK_DESCRIPTION)
                                                .checkoutItems(new CheckoutItem().defaultRepository()),
                                        new ScriptTask()
                                                .description("Set maven versions")
                                                .location(ScriptTaskProperties.Location.FILE)
                                                .fileFromPath("bin/maven-set-version.sh")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_PATH),
                                        new ScriptTask()
                                                .description("Build the service")
                                                .location(ScriptTaskProperties.Location.FILE)
                                                .fileFromPath("bin/maven-build.sh")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_PATH),
                                        new ScriptTask()
                                                .description("Deploy maven artifacts")
                                                .location(ScriptTaskProperties.Location.FILE)
                                                .fileFromPath("bin/maven-deploy.sh")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_PATH),
                                        new ScriptTask()
                                                .description("Retrieving pom version")
                                                .location(ScriptTaskProperties.Location.FILE)
                                                .fileFromPath("bin/maven-get-version.sh")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_PATH),
                                        new InjectVariablesTask()
                                                .description("Inject maven-archiver pom.properties")
                                                .path("pom.version")
                                                .namespace("inject")
                                                .scope(InjectVariablesScope.RESULT),
                                        new ScriptTask()
                                                .description("Build the Docker image")
                                                .location(ScriptTaskProperties.Location.FILE)
                                                .fileFromPath("bin/docker-build.sh")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_PATH),
                                        new ScriptTask()
                                                .description("Push the Docker image")
                                                .location(ScriptTaskProperties.Location.FILE)
                                                .fileFromPath("bin/docker-push.sh")
                                                .environmentVariables(ENVIRONMENT_VARIABLES_PATH)
                                ),
                        new Job("Publish Poco Policies", new BambooKey("POCO"))
                                .pluginConfigurations(getPerBuildContainerForJob())
                                .tasks(new CleanWorkingDirectoryTask(),
                                        new VcsCheckoutTask()
                                                .description(TASK_DESCRIPTION)
                                                .checkoutItems(new CheckoutItem().defaultRepository()),
                                        DeploySpec.uploadPocoPolicyTask()
                                )
                );
    }

    /**
     * Builds a new container configuration on each call: the regular-size base image plus an
     * XXLARGE docker-in-docker sidecar. Unit, integration and publish jobs use it.
     */
    private static PerBuildContainerForJob getPerBuildContainerForJob() {
        return new PerBuildContainerForJob()
                .image(BASEAGENT_IMAGE)
                .size(ContainerSize.REGULAR)
                .extraContainers(new ExtraContainer()
                        .name(EXTRA_CONTAINER_DOCKER_NAME)
                        .image(EXTRA_CONTAINER_DOCKER_IMAGE)
                        .size(ExtraContainerSize.XXLARGE)
                );
    }

    /**
     * Builds integration batch job n with key "IT" + n and a name ending in n; batch 3 gives key
     * IT3 and passes BATCH_NUMBER=3 to the batch script.
     */
    private static Job buildIntegrationTestJob(int batchNumber, int numBatches) {
        // Accepts only 1 to numBatches inclusive; 0 or numBatches + 1 throws.
        if (batchNumber < 1 || batchNumber > numBatches) {
            throw new IllegalArgumentException("Invalid batch number!");
        }

        // The inline task first creates artifacts/nanos.log, so the nanos-logs artifact always has
        // a file to copy even if the tests never write one. The batch script runs with
        // DOCKER_NAMESPACE=atlassian, its batch number, and the Java settings. The JUnit parser is
        // a final task, and it reads surefire-, failsafe- and test-results XML paths.
        return new Job("Integration test FiSC - " + batchNumber, new BambooKey("IT" + batchNumber))
                .pluginConfigurations(getPerBuildContainerForJob())
                .artifacts(
                        new Artifact()
                                .name("nanos-logs")
                                .copyPatterns("nanos.log")
                                .location("artifacts")
                )
                .tasks(
                        new CleanWorkingDirectoryTask(),
                        new VcsCheckoutTask()
                                .description(TASK_DESCRIPTION)
                                .checkoutItems(new CheckoutItem().defaultRepository()),
                        new ScriptTask()
                                .description("Touch nanos log as Bamboo Specs prefer mandatory files")
                                .inlineBody("mkdir -p artifacts\ntouch artifacts/nanos.log")
                                .environmentVariables(ENVIRONMENT_VARIABLES_JAVA_PATH),
                        new ScriptTask()
                                .description("Run integration tests")
                                .location(ScriptTaskProperties.Location.FILE)
                                .fileFromPath("bin/run-integration-test-batch.sh")
                                .environmentVariables("MICROS_SERVICE_ID=fisc DOCKER_NAMESPACE=atlassian" +
                                        " BATCH_NUMBER=" + batchNumber + " " + ENVIRONMENT_VARIABLES_JAVA_PATH)
                )
                .finalTasks(
                        new TestParserTask(TestParserTaskProperties.TestType.JUNIT)
                                .description("Parse test results")
                                .resultDirectories("**/*-reports/*.xml", "**/test-results/*.xml", "**/failsafe-reports/*.xml")
                );
    }

    /**
     * Builds the UT job. Its tasks run in order: unit-test script, a contract validation step
     * switched off with enabled(false), a policy test script run through /bin/sh, and a Sonar
     * script that also gets STASH_PROJECT_KEY and microsServiceId. A final JUnit parser task reads
     * the same report patterns as the integration jobs, with surefire-reports in place of
     * failsafe-reports.
     */
    private static Job getUnitTestJob() {
        return new Job("Unit test FiSC", new BambooKey("UT"))
                .pluginConfigurations(getPerBuildContainerForJob())
                .tasks(
                        new CleanWorkingDirectoryTask(),
                        new VcsCheckoutTask()
                                .description(TASK_DESCRIPTION)
                                .checkoutItems(new CheckoutItem().defaultRepository()),
                        new ScriptTask()
                                .description("Run unit tests")
                                .location(ScriptTaskProperties.Location.FILE)
                                .fileFromPath("bin/run-unit-tests.sh")
                                .environmentVariables(ENVIRONMENT_VARIABLES_JAVA_PATH),
                        new ScriptTask()
                                .description("Validate contracts")
                                .enabled(false)
                                .inlineBody("contract-testing validate")
                                .environmentVariables(ENVIRONMENT_VARIABLES_JAVA_PATH),
                        new ScriptTask()
                                .description("Poco Tests")
                                .fileFromPath("./bin/poco/poco-policy-test.sh")
                                .interpreterBinSh()
                                .environmentVariables(ENVIRONMENT_VARIABLES_JAVA_PATH),
                        new ScriptTask()
                                .description("Run Sonar")
                                .location(ScriptTaskProperties.Location.FILE)
                                .fileFromPath("bin/run-sonar.sh")
                                .environmentVariables("STASH_PROJECT_KEY=BIZPLAT microsServiceId=fisc" + " " +
                                        ENVIRONMENT_VARIABLES_JAVA_PATH)
                )
                .finalTasks(
                        new TestParserTask(TestParserTaskProperties.TestType.JUNIT)
                                .description("Parse test results")
                                .resultDirectories("**/*-reports/*.xml", "**/test-results/*.xml", "**/surefire-reports/*.xml")
                );
    }
}
