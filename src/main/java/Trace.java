/**
 * Accepts a log message and does nothing with it.
 */
final class Trace {
    static final void log(String message) {
    }
}
