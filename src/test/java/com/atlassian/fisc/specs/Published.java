/*
 * Test helper shared by the FiSC spec tests. run sets the scanner context, sends the YAML output
 * to a folder, calls a spec's main, and parses each written file back into its root entity. entity
 * then casts one result to the type the caller expects.
 */
package com.atlassian.fisc.specs;

import com.atlassian.bamboo.specs.api.context.RssRuntimeContext;
import com.atlassian.bamboo.specs.api.model.EntityProperties;
import com.atlassian.bamboo.specs.api.rsbs.RunnerSettings;
import com.atlassian.bamboo.specs.util.BambooSpecProperties;
import com.atlassian.bamboo.specs.util.Yamlizator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs a spec's main the way the Bamboo scanner does and reads back, in publishing order, the
 * entities it wrote. RssRuntimeContext reads the instance name and branch once per JVM, so they
 * are set on it directly.
 */
final class Published {

    static List<EntityProperties> run(Path yamlDir, String instanceName, String branch, Runnable main) throws Exception {
        // The value is stored as given, including null, which FiscSpecsTest uses to run with no
        // instance name or branch.
        setContext("serverName", instanceName);
        setContext("currentBranch", branch);
        RunnerSettings.setRestEnabled(false);
        RunnerSettings.setYamlDir(yamlDir);
        main.run();
        // The folder is created after main, so Files.walk has a folder to walk even when the spec
        // wrote nothing, and run returns an empty list instead of failing.
        Files.createDirectories(yamlDir);
        try (Stream<Path> files = Files.walk(yamlDir)) {
            // Sorting by file name is what gives publishing order, so index 0 is the first entity
            // written; files in subfolders are read too.
            return files.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::getFileName))
                    .map(Published::load)
                    .collect(Collectors.toList());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends EntityProperties> T entity(List<EntityProperties> published, int index) {
        // The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) published.get(index);
    }

    private static EntityProperties load(Path file) {
        try {
            // IOException is wrapped because load runs inside a stream map, which cannot throw
            // checked exceptions.
            return ((BambooSpecProperties) Yamlizator.getYaml().load(Files.readString(file))).getRootEntity();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void setContext(String field, String value) throws ReflectiveOperationException {
        Field contextField = RssRuntimeContext.class.getDeclaredField(field);
        // The fields are private static, so access is opened first and the value is then set with
        // a null instance.
        contextField.setAccessible(true);
        contextField.set(null, value);
    }
}
