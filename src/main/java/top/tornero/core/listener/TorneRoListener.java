package top.tornero.core.listener;

/**
 * 服务器启动监听器
 *
 */
public interface TorneRoListener {

    /**
     * 服务器启动前调用
     */
    default void beforeServerStart() {
    }

    /**
     * 服务器绑定端口成功后调用
     */
    default void afterServerStart() {
    }

}
