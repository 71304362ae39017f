/*
 * Server contract: configure it through http, protocol, replaceServerConfig, listeners and the
 * front and back handler hooks, then call start to bind the host and port, and shutdown to stop.
 */
package top.tornero.core.server;

import io.netty.channel.ChannelFuture;
import top.tornero.core.config.ServerParamConfig;
import top.tornero.core.handler.ChannelHandlerFactory;
import top.tornero.core.initializer.factory.HttpProtocolDispatcherBuilder;
import top.tornero.core.initializer.factory.HttpSchedulerInitBuilder;
import top.tornero.core.listener.TorneRoListener;

/**
 * TorneRo 服务器
 *
 */
public interface TorneRoServer {

    HttpSchedulerInitBuilder http();

    HttpProtocolDispatcherBuilder protocol();

    void replaceServerConfig(ServerParamConfig config);

    void listeners(TorneRoListener... listeners);

    void addNettyFrontHandler(ChannelHandlerFactory handlerFactory);

    void addNettyBackHandler(ChannelHandlerFactory handlerFactory);

    /**
     * The returned future completes when binding finishes.
     */
    ChannelFuture start(String host, int port);

    void shutdown();

}
