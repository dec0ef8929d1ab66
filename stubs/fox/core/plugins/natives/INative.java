package fox.core.plugins.natives;

import fox.core.ICallback;

/**
 * Stand-in for the hybrid host's plug-in type: the host calls an action with JSON parameters.
 */
public interface INative {
    void call(String action, String params, ICallback callback);
}
