/*
 * Per-request callbacks, run on the Api handler's thread; the error hooks default to empty.
 */
package ua.renlalix.framework.api;

public abstract class ResponseListener<T extends Response> {
    public abstract void onResponseOk(T t);
    public void onResponseError(){}
    public void onInternetAccessError(){}
}
