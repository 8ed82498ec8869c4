/*
 * An empty Response, returned when a message decodes no payload.
 */
package ua.renlalix.paylibliqpay.api;

import ua.renlalix.framework.api.Response;

public final class ResponseStub implements Response {

    public ResponseStub() {

    }

}
