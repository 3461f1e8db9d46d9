package MiroNex;

/**
 * Reports a fault that stops the work at hand, such as a resource of the wrong version.
 */
public final class Errors {
    private static Errors instance = new Errors();

    public static Errors get() {
        return instance;
    }

    /**
     * Throws a RuntimeException with the message; the loader that called it shows the message.
     */
    public final void fail(String message) {
        throw new RuntimeException(message);
    }
}
