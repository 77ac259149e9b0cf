import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the on-premise updater {@code <install>/conf/updater.jar} that CheckServerController
 * runs with {@code <install>/jre/bin/java -jar <install>/conf/updater.jar checkUpdate|startUpdate}.
 * <ul>
 * <li>checkUpdate: writes {@code <install>/tmp/updater_details.json} = {"version": null, "hasUpdates": false}
 * (the UpdateDetailsData the controller reads), prints "No update available" and exits 0.</li>
 * <li>startUpdate: changes nothing, says so and exits 0.</li>
 * </ul>
 * {@code <install>} is the folder above the one holding this jar.
 */
public class Updater {

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        if (command.equals("checkUpdate")) {
            Path jar = Paths.get(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path details = jar.toAbsolutePath().getParent().getParent().resolve("tmp").resolve("updater_details.json");
            write(details, "{\"version\": null, \"hasUpdates\": false}");
            System.out.println("No update available (" + details + ")");
        } else if (command.equals("startUpdate")) {
            System.out.println("No update to apply: this stand-in updater changes nothing.");
        } else {
            System.err.println("usage: java -jar updater.jar checkUpdate|startUpdate");
            System.exit(2);
        }
    }

    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }
}
