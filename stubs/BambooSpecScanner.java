/*
 * Stand-in for the Bamboo server's repository-stored specs scanner. Bamboo itself is not
 * available here; this runs spec classes the way the scanner does, and no more: it sets the
 * instance name and branch, turns REST publishing off, points the YAML output at a folder and
 * calls each class's main.
 *
 * Usage: BambooSpecScanner <instance name|-> <branch|-> <output folder> <spec class>...
 */
import com.atlassian.bamboo.specs.api.rsbs.RunnerSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

public class BambooSpecScanner {

    public static void main(String... args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: BambooSpecScanner <instance name|-> <branch|-> <output folder> <spec class>...");
            System.exit(2);
        }
        // Bamboo hands these to the specs Base64-encoded; RssRuntimeContext decodes them once,
        // so they are set before any spec class is loaded.
        setEncoded("specs.bamboo.instanceName", args[0]);
        setEncoded("rss.current.branch", args[1]);

        RunnerSettings.setRestEnabled(false);
        RunnerSettings.setYamlDir(Paths.get(args[2]));

        for (String className : Arrays.copyOfRange(args, 3, args.length)) {
            Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }

    private static void setEncoded(String property, String value) {
        if (!"-".equals(value)) {
            System.setProperty(property, Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
