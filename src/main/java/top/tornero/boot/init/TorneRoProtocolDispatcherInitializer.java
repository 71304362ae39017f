/*
 * Configures protocol dispatch for WebSocket and gateway traffic from Spring beans. Each is
 * optional, but at most one bean of each kind may exist, and any other count stops startup with an
 * exception. The WebSocket path and thread settings come from the TorneRoSocket annotation on the
 * bean's class.
 */
package top.tornero.boot.init;

import java.util.Collection;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

import top.tornero.boot.anno.TorneRoSocket;
import top.tornero.commons.exception.TurboGatewayException;
import top.tornero.commons.exception.TorneRoSocketException;
import top.tornero.core.initializer.factory.HttpProtocolDispatcherBuilder;
import top.tornero.gateway.Gateway;
import top.tornero.websocket.WebSocketHandler;

/**
 * <p> TorneRoProtocolDispatcherInitializer 协议转发器初始化器
 * <p> 初始化项主要包括:
 *  - websocket
 *  - gateway
 *
 */
public class TorneRoProtocolDispatcherInitializer {

    private final ApplicationContext applicationContext;

    public TorneRoProtocolDispatcherInitializer(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * 执行初始化
     */
    public void init(HttpProtocolDispatcherBuilder httpProtocolDispatcherBuilder) {
        // Looks up beans by annotation, so the bean's type is only checked further down.
        Collection<Object> websockets = applicationContext
                .getBeansWithAnnotation(TorneRoSocket.class)
                .values();

        if (!websockets.isEmpty()) {
            // Two or more annotated beans stop initialization, since only one WebSocket handler
            // can be configured.
            if (websockets.size() != 1) {
                throw new TorneRoSocketException(
                        "only one @TorneRoSocket bean is allowed"
                );
            }

            Object bean = websockets.iterator().next();
            // A bean that carries the annotation but does not implement WebSocketHandler is
            // rejected here.
            if (!(bean instanceof WebSocketHandler)) {
                throw new TorneRoSocketException(
                        "@TorneRoSocket bean must be a WebSocketHandler"
                );
            }
            WebSocketHandler webSocketHandler = (WebSocketHandler) bean;

            // The target class is used because a proxy's generated class does not carry this
            // annotation, which is not marked inherited.
            TorneRoSocket torneRoSocket =
                    AopUtils.getTargetClass(webSocketHandler).getAnnotation(TorneRoSocket.class);

            if (torneRoSocket.useForkJoin()) {
                int threadNum = torneRoSocket.forkJoinThreadNum();
                // Zero or negative counts fall back to the logical core count; the default -1 on
                // an 8-core machine gives 8 threads.
                if (threadNum <= 0) {
                    threadNum = Runtime.getRuntime().availableProcessors();
                }
                httpProtocolDispatcherBuilder.websocket(
                        torneRoSocket.path(),
                        webSocketHandler,
                        threadNum
                );
            } else {
                httpProtocolDispatcherBuilder.websocket(
                        torneRoSocket.path(),
                        webSocketHandler
                );
            }
        }

        // Gateways are found by type, not annotation, so any bean implementing Gateway counts.
        Collection<Gateway> gateways = applicationContext.getBeansOfType(Gateway.class)
                .values();
        if (!gateways.isEmpty()) {
            // More than one Gateway bean throws; exactly one is passed to the builder.
            if (gateways.size() != 1) {
                throw new TurboGatewayException(
                        "only one Gateway bean is allowed"
                );
            }
            httpProtocolDispatcherBuilder.gateway(
                    gateways.iterator().next()
            );
        }
    }

}
