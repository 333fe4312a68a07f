package cn.norvofen.mezitu.network;

/**
 * Receives the result of one request made through MezituApi.
 */
public interface ResultCallback<T> {
    void onSuccess(T data);

    void onError(Exception e);
}
