/*
 * Callback that receives loading progress as a percentage value.
 */
package app.auth;

public interface LoadingListener {
    public void loading(int percentage);
}
