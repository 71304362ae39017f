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

    /**
     * @return HTTP 调度器构建器
     */
    HttpSchedulerInitBuilder http();

    /**
     * @return 协议分发器构建器
     */
    HttpProtocolDispatcherBuilder protocol();

    void replaceServerConfig(ServerParamConfig config);

    void listeners(TorneRoListener... listeners);

    /**
     * 添加位于协议分发器之前的 netty 处理器
     */
    void addNettyFrontHandler(ChannelHandlerFactory handlerFactory);

    /**
     * 添加位于协议分发器之后的 netty 处理器
     */
    void addNettyBackHandler(ChannelHandlerFactory handlerFactory);

    /**
     * 启动服务器
     * @return 绑定端口的 future
     */
    ChannelFuture start(String host, int port);

    void shutdown();

}
