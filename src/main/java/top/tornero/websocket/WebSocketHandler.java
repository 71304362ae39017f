/*
 * Callbacks for one WebSocket endpoint; only onMessage must be implemented, while open and close
 * default to doing nothing.
 */
package top.tornero.websocket;

/**
 * WebSocket 处理器
 *
 */
public interface WebSocketHandler {

    default void onOpen(WebSocketSession session) {
    }

    void onMessage(WebSocketSession session, String message);

    /**
     * 连接关闭时调用一次
     */
    default void onClose(WebSocketSession session) {
    }

}
