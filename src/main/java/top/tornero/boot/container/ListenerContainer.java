/*
 * Collects listeners in registration order, rejecting null and duplicates; configuration code
 * chains addListener calls and TorneRoBasicInitializer later reads them all once through
 * getListeners.
 */
package top.tornero.boot.container;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import top.tornero.core.listener.TorneRoListener;

/**
 * <p> ListenerContainer 监听器容器
 * <p> 用于容纳 {@link TorneRoListener} 实例
 *
 */
public class ListenerContainer {

    /**
     * Insertion order is preserved, and duplicates are judged by equals and hashCode.
     */
    private final Set<TorneRoListener> listeners = new LinkedHashSet<>();

    /**
     * 添加一个监听器到容器中
     *
     * @param listener 监听器实例
     * @return 返回监听器容器实例
     */
    public ListenerContainer addListener(TorneRoListener listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        if (listeners.contains(listener)) {
            throw new IllegalArgumentException("listener already registered");
        }
        listeners.add(listener);
        return this;
    }

    /**
     * 返回容器内的监听器实例
     *
     * @return 监听器实例数组
     */
    public TorneRoListener[] getListeners() {
        // Returns a new array on each call, so changing the array leaves the container unchanged.
        return listeners.toArray(new TorneRoListener[0]);
    }

}
