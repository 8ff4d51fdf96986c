// Stand-in for the DSBridge-Android library (wendu.dsbridge), written for this project.
package wendu.dsbridge;

/**
 * Receives, on the main thread, what a page handler called through DWebView.callHandler returned.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
