/*
 * Hashes the first command-line argument as a password with a fresh 32-byte random salt, applying
 * SHA-256 twice, and prints the Base64 hash and Base64 salt separated by a space. hashPassword
 * reports success or a failure as a Result. main sends the encoded pair to stdout or the error to
 * stderr, then exits with the result code's ordinal.
 */
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * This class generates password hashes for Solr's Basic Authentication plugin.  It generates a random
 * salt and hashes the given password with it.
 */
public final class GenerateSolrPassword {

  /**
   * Order sets exit statuses, since main exits with the ordinal: SUCCESS is 0, NO_PASSWORD 1,
   * NO_SUCH_ALGORITHM 2.
   */
  public static enum ResultCode {
    SUCCESS,
    NO_PASSWORD,
    NO_SUCH_ALGORITHM
  }

  /**
   * Success results give a null error and both strings; error results give a message and null
   * strings, so callers branch on getError being null.
   */
  public static interface Result {
    ResultCode getCode();
    String getError();
    String getBase64EncodedPassword();
    String getBase64EncodedSalt();
  }

  private static final class SuccessfulResult implements Result {
    private final String base64Pw;
    private final String base64Salt;

    private SuccessfulResult(final String base64Pw, final String base64Salt) {
      this.base64Pw = base64Pw;
      this.base64Salt = base64Salt;
    }

    @Override
    public final ResultCode getCode() {return ResultCode.SUCCESS;};

    @Override
    public final String getError() { return null; }

    @Override
    public final String getBase64EncodedPassword() {
      return base64Pw;
    }

    @Override
    public String getBase64EncodedSalt() {
      return base64Salt;
    }
  }

  private static abstract class ErrorResult implements Result {
    private final String errorMessage;

    private ErrorResult(final String errorMessage) {
      this.errorMessage = errorMessage;
    }

    @Override
    public final String getError() {
      return errorMessage;
    }

    @Override
    public final String getBase64EncodedPassword() {
      return null;
    }

    @Override
    public final String getBase64EncodedSalt() {
      return null;
    }
  }

  /**
   * A single shared instance serves every missing-password call, since its message never varies.
   */
  private final static ErrorResult NO_PASSWORD_RESULT = new ErrorResult("No password was specified.") {
    @Override
    public final ResultCode getCode() {
      return ResultCode.NO_PASSWORD;
    }
  };

  private final static class NoSuchAlgorithmResult extends ErrorResult {
    private NoSuchAlgorithmResult(final String message) {
      super("Unknown algorithm: " + message);
    }

    @Override
    public final ResultCode getCode() {
      return ResultCode.NO_SUCH_ALGORITHM;
    }
  }

  public static final void main(final String[] args)
  {
    // Only the first argument is hashed and the rest are ignored; an empty array maps to null and
    // so to NO_PASSWORD.
    final Result result = hashPassword(args.length == 0 ? null : args[0]);

    final String error = result.getError();

    if (error == null) {
      System.out.println(result.getBase64EncodedPassword() + " " + result.getBase64EncodedSalt());
    }
    else {
      System.err.println(error);
    }

    System.exit(result.getCode().ordinal());
  }

  private static final MessageDigest sha256() throws NoSuchAlgorithmException
  {
    return MessageDigest.getInstance("SHA-256");
  }

  private static final Random random()
  {
    return new SecureRandom();
  }

  private static final byte[] salt()
  {
    // 32 bytes of salt encode to 44 Base64 characters.
    final byte[] salt = new byte[32];
    random().nextBytes(salt);
    return salt;
  }

  private static final Result hashPassword(final String pw)
  {
    if (pw == null) {
      return NO_PASSWORD_RESULT;
    }

    try {
      // salted SHA-256, then SHA-256 again over the result
      final MessageDigest digest = sha256();

      final byte[] salt = salt();

      digest.reset();

      // The first digest covers the salt bytes followed by the UTF-8 password bytes.
      digest.update(salt);

      byte[] btPass = digest.digest(pw.getBytes(StandardCharsets.UTF_8));

      digest.reset();

      // The second pass hashes only the 32-byte first digest, without the salt.
      btPass = digest.digest(btPass);

      return new SuccessfulResult(Base64.encodeBase64String(btPass), Base64.encodeBase64String(salt));
    }
    catch (final NoSuchAlgorithmException e) {
      // The error text becomes "Unknown algorithm: " followed by the exception message.
      return new NoSuchAlgorithmResult(e.getMessage());
    }
  }
}
