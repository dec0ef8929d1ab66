package fox.core;

/**
 * Stand-in for the hybrid host's callback type: a plug-in reports a status and its result through it.
 */
public interface ICallback {
    int SUCCESS = 0;
    int CANCEL = 1;
    int ERROR = 2;

    void callback(int status, Object result);
}
