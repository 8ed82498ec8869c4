/*
 * Base for a single request: subclasses supply the URL, the encoded body and the parsing of the
 * answer, and Api's send thread calls encode first, then getUrl, isGet and getMimeType for the
 * request, then onReceive. The finish methods hand the outcome back to the owning Api, which posts
 * the listener callback, and goSync wakes a thread waiting in Api.syncWithMessage.
 */
package ua.renlalix.framework.api;

import ua.renlalix.framework.network.NetDevice;

public abstract class Message<S extends Session, R extends Response> {

    private final Api api;
    protected final S session;

    public enum ErrorCode {
        CODE_TIMEOUT, CODE_WRONG_OUTPUT, CODE_WRONG_ANSWER, CODE_NETWORK_ACCESS, CODE_PAGE_NOT_FOUND, CODE_SERVER_ERROR
    }

    public Message(Api api, S session) {
        this.api = api;
        this.session = session;
    }

    String encode() {
        return onSend();
    }

    /**
     * Synchronized because notify needs the monitor that syncWithMessage waits on.
     */
    synchronized void goSync() {
        notify();
    }

    protected abstract String getUrl();

    protected abstract String onSend();

    protected abstract R onReceive(String answer) throws Exception;

    protected boolean isGet() {
        return false;
    }

    protected String getMimeType() {
        return "text/json";
    }

    public boolean isRaw() {
        return true;
    }

    public NetDevice.ReadCallback getReadCallback() {
        return null;
    }

    protected void performFinishOk(R response) {
        api.makeResponceOk(this, response);
    }

    protected void performFinishFailed(ErrorCode code) {
        api.makeResponceFailed(this, code);
    }

    /**
     * An Error rather than an Exception, so Api catches it explicitly.
     */
    protected static class ServerError extends Error {
        public final String fail;
        public ServerError(String fail) {
            this.fail = fail;
        }
    }

}
