/*
 * Callback with two methods receiving an untyped result, on success or on error.
 */
package network;

public interface ResponseCallback {
    void onSuccess(Object object);
    void onError(Object object);
}
