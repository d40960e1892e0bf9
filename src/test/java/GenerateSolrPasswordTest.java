/*
 * Tests the GenerateSolrPassword command end to end by starting it in a separate JVM and checking
 * its exit code, stdout and stderr. The run helper builds the java command from the current
 * java.home and class path, adds at most one JVM option, and collects the output. Each test checks
 * one outcome: a hash and salt that verify, a missing password, or a missing SHA-256 provider.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * Runs the command as a user does, in a child JVM, since main calls System.exit.
 */
public final class GenerateSolrPasswordTest {

  /**
   * Holds what one child process produced, filled in by run.
   */
  private static final class Run {
    int exit;
    String out;
    String err;
  }

  private static Run run(final String jvmOption, final String... args) throws Exception {
    final List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    if (jvmOption != null) {
      command.add(jvmOption);
    }
    command.add("GenerateSolrPassword");
    command.addAll(List.of(args));
    final Process process = new ProcessBuilder(command).start();
    final Run run = new Run();
    run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    run.err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    // Called after both streams are read to end of file, so the process has finished writing its
    // output.
    run.exit = process.waitFor();
    return run;
  }

  @Test
  public void printsHashThatChecksOutAgainstItsSalt() throws Exception {
    // The non-ASCII characters check that the password is hashed as UTF-8 bytes.
    final String password = "pässwörd €";
    final Run run = run(null, password);
    assertEquals(run.err, 0, run.exit);
    final String[] lines = run.out.split("\n");
    assertEquals(1, lines.length);
    final String[] hashAndSalt = lines[0].trim().split(" ");
    assertEquals(2, hashAndSalt.length);

    final byte[] salt = Base64.getDecoder().decode(hashAndSalt[1]);
    assertEquals(32, salt.length);
    // Rebuilds the expected hash as SHA-256 of salt plus password, then SHA-256 of that result;
    // each digest call resets the digest, so the second call hashes only the first result.
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(salt);
    final byte[] first = digest.digest(password.getBytes(StandardCharsets.UTF_8));
    assertArrayEquals(digest.digest(first), Base64.getDecoder().decode(hashAndSalt[0]));

    // A second run with the same password must print a different salt.
    assertNotEquals(hashAndSalt[1], run(null, password).out.trim().split(" ")[1]);
  }

  @Test
  public void exitsOneWithoutPassword() throws Exception {
    final Run run = run(null);
    assertEquals(1, run.exit);
    assertEquals("No password was specified.", run.err.trim());
    assertEquals("", run.out);
  }

  @Test
  public void exitsTwoWithoutSha256() throws Exception {
    final Path security = Files.createTempFile("security", ".properties");
    try {
      Files.writeString(security, "security.provider.1=SunJCE\n");
      // The double equals makes this file replace the JDK's provider list rather than extend it,
      // leaving only SunJCE, under which the test expects SHA-256 to be unavailable.
      final Run run = run("-Djava.security.properties==" + security, "password");
      assertEquals(run.err, 2, run.exit);
      assertTrue(run.err, run.err.startsWith("Unknown algorithm:"));
      assertEquals("", run.out);
    }
    finally {
      Files.delete(security);
    }
  }
}
