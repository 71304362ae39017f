/*
 * Keeps two separate ordered sets of channel handler factories: one for handlers placed before the
 * framework's own processing and one for handlers placed after it. Configuration code fills them,
 * and TorneRoBasicInitializer walks each set in insertion order to install the handlers on the
 * server.
 */
package top.tornero.boot.container;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import top.tornero.core.handler.ChannelHandlerFactory;

/**
 * <p> NettyHandlerContainer 注册了 netty 的自定义处理器
 * <p> 通过 {@link ChannelHandlerFactory} 实现定义
 *
 */
public class NettyHandlerContainer {

    /**
     * Factories added through addHandlerBeforeTorneRo, kept in call order.
     */
    private final Set<ChannelHandlerFactory> frontHandlerFactories
            = new LinkedHashSet<>();

    /**
     * Factories added through addHandlerAfterTorneRo, kept in call order.
     */
    private final Set<ChannelHandlerFactory> backHandlerFactories
            = new LinkedHashSet<>();

    /**
     * 在 turbo-web 开始处理之前添加处理器
     * @param handlerFactory 处理器工厂
     * @return 当前容器，支持链式调用
     */
    public NettyHandlerContainer addHandlerBeforeTorneRo(
            ChannelHandlerFactory handlerFactory) {
        Objects.requireNonNull(handlerFactory, "handlerFactory cannot be null");
        // The duplicate check covers only the front set, so the same factory may also sit in the
        // back set.
        if (frontHandlerFactories.contains(handlerFactory)) {
            throw new IllegalArgumentException("handlerFactory already registered");
        }
        frontHandlerFactories.add(handlerFactory);
        return this;
    }

    /**
     * 在 turbo-web 结束处理之后添加处理器
     * @param handlerFactory 处理器工厂
     * @return 当前容器，支持链式调用
     */
    public NettyHandlerContainer addHandlerAfterTorneRo(
            ChannelHandlerFactory handlerFactory
    ) {
        Objects.requireNonNull(handlerFactory, "handlerFactory cannot be null");
        if (backHandlerFactories.contains(handlerFactory)) {
            throw new IllegalArgumentException("handlerFactory already registered");
        }
        backHandlerFactories.add(handlerFactory);
        return this;
    }

    /**
     * 获取前置处理器工厂
     * @return 前置处理器工厂集合
     */
    public Set<ChannelHandlerFactory> getFrontHandlerFactories() {
        // Returns the container's own set rather than a copy, in insertion order.
        return frontHandlerFactories;
    }

    /**
     * 获取后置处理器工厂
     * @return 后置处理器工厂集合
     */
    public Set<ChannelHandlerFactory> getBackHandlerFactories() {
        return backHandlerFactories;
    }

}
