package ua.renlalix.framework.api;

/**
 * Base of an Api's session; debug turns on request logging and stack traces.
 */
public class Session {

    public final boolean debug;

    public Session(boolean debug) {
        this.debug = debug;
    }
}
