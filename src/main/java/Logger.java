/**
 * Static logging methods whose bodies are empty, so each call returns without output; limit and
 * keyTable are plain static fields.
 */
public class Logger {
    static int limit = 15;
    static long[] keyTable = new long[31];

    public static void log(String message) {
    }

    public static void logException(Exception exception) {
    }

    public static void logWarning(String message) {
    }

    public static void logDebug(String message) {
    }

    public static void logConditional(boolean condition, String message) {
    }
}
