/*
 * Start-up callbacks; both are no-ops unless overridden.
 */
package top.tornero.core.listener;

/**
 * 服务器启动监听器
 *
 */
public interface TorneRoListener {

    default void beforeServerStart() {
    }

    /**
     * 绑定端口成功后调用
     */
    default void afterServerStart() {
    }

}
