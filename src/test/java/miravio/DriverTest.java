/*
 * Runs miravio.Driver end to end in a child JVM and in-process, and checks what it writes and how
 * it reads its settings. In the child runs, start launches the program in a temporary folder and
 * logs its output to out.log, which output reads back. The first test then parses the written
 * miravio.txt, verifies it against conf/guard.jks and compares policy.txt with
 * conf/sample-policy.txt. In-process tests go through driver, which sets the JVM-wide miravio.home
 * property that clearHome removes after each test.
 */
package miravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriverTest {
    // The build runs the tests from the repository root, whose conf/ is the shipped one.
    private static final String HOME = new File("").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearHome() {
        // Without this, a later test would still see the home of a temporary folder that has
        // already been deleted.
        System.clearProperty("miravio.home");
    }

    /** Starts the program as README does, in dir; home null leaves -Dmiravio.home out. */
    private int start(File dir, String home) throws Exception {
        // The directory or jar that Driver was loaded from, given to the child as its classpath.
        String classes = new File(Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The child sees only the java.base and java.xml modules, and code on the classpath may
        // use the sun.security.x509 package.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "--limit-modules", "java.base,java.xml",
            "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED"));
        if (home != null) {
            cmd.add("-Dmiravio.home=" + home);
        }
        cmd.addAll(Arrays.asList("-cp", classes, "miravio.Driver"));
        // Relative paths in the child resolve against dir, which is where the tests look for
        // miravio.txt and policy.txt; stderr is merged into the same log.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "out.log")).start();
        return p.waitFor();
    }

    private String output(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "out.log").toPath()));
    }

    @Test
    public void programSignsVerifiesAndWritesThePolicyBack() throws Exception {
        File dir = tmp.newFolder();
        int exit = start(dir, HOME);
        // The log is the failure message, so a nonzero exit shows what the program printed.
        assertEquals(output(dir), 0, exit);

        PolicyCertificate pc = PolicyCertificate.generate(new File(dir, "miravio.txt").getPath());
        pc.verify(HOME + "/conf/guard.jks", "jks");
        // Byte for byte, so line endings and encoding must survive the round trip.
        assertArrayEquals(Files.readAllBytes(new File(HOME, "conf/sample-policy.txt").toPath()),
                          Files.readAllBytes(new File(dir, "policy.txt").toPath()));
    }

    @Test
    public void programWithoutHomeAsksForIt() throws Exception {
        File dir = tmp.newFolder();
        assertEquals(1, start(dir, null));
        assertTrue(output(dir), output(dir).contains("Please define \"miravio.home\" property"));
        // Refusing early means no certificate file is left behind.
        assertFalse(new File(dir, "miravio.txt").exists());
    }

    /** A Driver whose driver.properties holds the given lines besides the shipped director keystore. */
    private Driver driver(String... lines) throws Exception {
        File home = tmp.newFolder();
        File conf = new File(home, "conf");
        conf.mkdir();
        try (FileWriter w = new FileWriter(new File(conf, "driver.properties"))) {
            // Only these two lines are fixed; each test appends its own lines after them.
            w.write("director.keystore=" + HOME + "/conf/director.jks\n");
            w.write("director.key.password=CHANGE_ME\n");
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
        // Set before construction, because the tests expect the constructor to read the settings
        // and the director's key.
        System.setProperty("miravio.home", home.getPath());
        return new Driver();
    }

    @Test
    public void keyPasswordIsTheSetting() throws Exception {
        try {
            // This repeats the key set above; the test expects this later value to be the one
            // used.
            driver("director.key.password=other");
            fail("the director's key was read with another password than the setting's");
        } catch (Exception e) {
            assertEquals("Couldn't get directory's private key.", e.getMessage());
        }
    }

    @Test
    public void expandedPropertyFollowsOtherProperties() throws Exception {
        // This is resolved in two steps: policy.file becomes ${conf.dir}/p.txt, and then
        // ${miravio.home}/conf/p.txt, which expands to the temporary home plus /conf/p.txt.
        Driver d = driver("conf.dir=${miravio.home}/conf", "policy.file=${conf.dir}/p.txt");
        assertEquals(System.getProperty("miravio.home") + "/conf/p.txt", d.getExpandedProperty("policy.file"));
    }

    @Test
    public void expandedPropertyWithoutClosingBraceIsRefused() throws Exception {
        // Here the "${" is never closed, so reading the value must throw rather than return the
        // text as it is.
        Driver d = driver("policy.file=${miravio.home/p.txt");
        try {
            d.getExpandedProperty("policy.file");
            fail("no '}' was accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Missing '}'"));
        }
    }
}
