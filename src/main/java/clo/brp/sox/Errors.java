package clo.brp.sox;

/**
 * The codes that a {@link SoxTask} ends with, and their messages.
 */
public final class Errors {
    /**
     * Zero is success. The others are returned by SoxTask.call().
     */
    public static final int OK = 0;
    public static final int NO_FILES = 1;
    public static final int FILES_FAILED = 2;
    public static final int SOX_NOT_FOUND = 3;

    private Errors() {
    }

    /**
     * @param code a code returned by the SoX task
     * @return what the code means
     */
    public static String getMessage(int code) {
        // Each new code needs its own case here; otherwise it is shown as "Unknown error".
        switch (code) {
            case OK:
                return "No error.";
            case NO_FILES:
                return "No input files of the chosen format were found.";
            case FILES_FAILED:
                return "One or more files could not be converted. See the results and the log.";
            case SOX_NOT_FOUND:
                return "The SoX program was not found.";
            default:
                return "Unknown error " + code + ".";
        }
    }
}
