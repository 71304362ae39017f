/*
 * Applies container-level settings to an already created server. It replaces the server config
 * with the bound properties, hands over all registered listeners, and installs custom netty
 * handler factories. Front factories go first, then back factories, each set in its insertion
 * order.
 */
package top.tornero.boot.init;

import top.tornero.boot.container.ListenerContainer;
import top.tornero.boot.container.NettyHandlerContainer;
import top.tornero.boot.properties.TorneRoConfigurationProperties;
import top.tornero.core.handler.ChannelHandlerFactory;
import top.tornero.core.server.TorneRoServer;

/**
 * <p> TorneRoBasicInitializer 基本项初始化器
 * <p> 这里的基本项包括:
 *  - turboweb服务器配置
 *  - 监听器
 *  - netty处理链
 *
 */
public class TorneRoBasicInitializer {

    /**
     * Passed whole to replaceServerConfig, so the server config mirrors these properties.
     */
    private final TorneRoConfigurationProperties properties;
    private final ListenerContainer listeners;
    private final NettyHandlerContainer nettyHandlerContainer;

    public TorneRoBasicInitializer(TorneRoConfigurationProperties properties,
                                    ListenerContainer listeners,
                                    NettyHandlerContainer nettyHandlerContainer) {
        this.properties = properties;
        this.listeners = listeners;
        this.nettyHandlerContainer = nettyHandlerContainer;
    }

    /**
     * 执行初始化
     */
    public void init(TorneRoServer torneRoServer) {
        // 服务器配置
        torneRoServer.replaceServerConfig(properties);
        // 监听器添加
        torneRoServer.listeners(listeners.getListeners());

        // 添加自定义 netty 处理器
        for (ChannelHandlerFactory frontHandlerFactory : nettyHandlerContainer.getFrontHandlerFactories()) {
            // Each front factory is added in the set's iteration order, which is the order of
            // registration.
            torneRoServer.addNettyFrontHandler(frontHandlerFactory);
        }
        for (ChannelHandlerFactory backHandlerFactory : nettyHandlerContainer.getBackHandlerFactories()) {
            // Back factories are added only after every front factory has been added.
            torneRoServer.addNettyBackHandler(backHandlerFactory);
        }
    }

}
