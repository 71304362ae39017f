/*
 * Unchecked exception that carries only a message.
 */
package top.tornero.commons.exception;

/**
 * WebSocket 配置异常
 *
 */
public class TorneRoSocketException extends RuntimeException {

    public TorneRoSocketException(String message) {
        super(message);
    }

}
