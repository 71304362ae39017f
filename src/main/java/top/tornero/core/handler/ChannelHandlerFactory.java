/*
 * Produces a new netty handler on each call, once per accepted connection.
 */
package top.tornero.core.handler;

import io.netty.channel.ChannelHandler;

/**
 * netty 处理器工厂, 每个连接创建一个新的处理器
 *
 */
public interface ChannelHandlerFactory {

    ChannelHandler create();

}
