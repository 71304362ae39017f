package top.tornero.websocket;

/**
 * WebSocket 处理器
 *
 */
public interface WebSocketHandler {

}
