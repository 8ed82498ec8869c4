package ua.renlalix.paylibliqpay.api;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.models.Session;

public abstract class NanoMessage<R extends Response> extends Message<Session, R> {
    public NanoMessage(Api api, Session session) {
        super(api, session);
    }

    /**
     * Subclasses append the method name, so this base must keep its trailing slash. The system
     * property liqpay.url, when set, points the library at another server.
     */
    @Override
    protected String getUrl() {
        return System.getProperty("liqpay.url", "https://www.liqpay.com/api/mob/");
    }
}
