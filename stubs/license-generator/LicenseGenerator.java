/**
 * Stand-in for the licence generator jar that OnPremiseLicenseManagerServiceImpl runs as
 * {@code java -jar license-generator.jar <keyXmlPath>} (working directory: license.generator.path).
 * It always refuses: it prints a refusal line, never the "GENERATED KEY ZIP##<file>" marker the
 * caller looks for, creates no file, and exits with status 1.
 */
public class LicenseGenerator {

    public static void main(String[] args) {
        String input = args.length > 0 ? args[0] : "(no key file given)";
        System.out.println("LICENSE GENERATION REFUSED: this stand-in never generates a licence key (input: " + input + ")");
        System.exit(1);
    }
}
