package org.egret.runtime.launcherInterface;

/**
 * The interface package that the launcher shares with the runtime it loads: the runtime's classes
 * are loaded with the launcher's class loader as their parent, so both see these types.
 */
public interface INativePlayer {
    //游戏与应用之间的外部接口
    interface INativeInterface {
        /**
         * This receives the message that the other side sent under the name this interface was
         * registered with.
         */
        void callback(String message);
    }
}
