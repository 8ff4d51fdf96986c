// Stand-in for the DSBridge-Android library (wendu.dsbridge), written for this project.
package wendu.dsbridge;

/**
 * Given to an asynchronous bridge method; complete(v) answers the page's callback once, on the
 * main thread.
 */
public interface CompletionHandler<T> {
    void complete(T retValue);
}
