package ua.renlalix.framework.api;

/**
 * Marker for the decoded reply of a Message, handed to its ResponseListener.
 */
public interface Response {
}
