/*
 * Unchecked exception that carries only a message.
 */
package top.tornero.commons.exception;

/**
 * 网关配置异常
 *
 */
public class TurboGatewayException extends RuntimeException {

    public TurboGatewayException(String message) {
        super(message);
    }

}
