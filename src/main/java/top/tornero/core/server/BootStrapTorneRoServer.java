/*
 * Netty implementation of TorneRoServer. Callers configure it through the http and protocol
 * builders, listeners and extra handler factories, and then call start. start builds one shared
 * dispatcher from those builders and binds with a single event loop group that serves both
 * accepting and IO. Each connection gets its own pipeline: HTTP codec, aggregator, front handlers,
 * dispatcher, then back handlers. Middlewares and routers registered after start are not in the
 * chain, because the scheduler is built at start.
 */
package top.tornero.core.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import top.tornero.core.config.ServerParamConfig;
import top.tornero.core.handler.ChannelHandlerFactory;
import top.tornero.core.initializer.factory.HttpProtocolDispatcherBuilder;
import top.tornero.core.initializer.factory.HttpSchedulerInitBuilder;
import top.tornero.core.listener.TorneRoListener;

/**
 * 基于 netty ServerBootstrap 的服务器
 *
 */
public class BootStrapTorneRoServer implements TorneRoServer {

    private final EventLoopGroup group;
    private final HttpSchedulerInitBuilder http = new HttpSchedulerInitBuilder();
    private final HttpProtocolDispatcherBuilder protocol = new HttpProtocolDispatcherBuilder();
    private final List<TorneRoListener> listeners = new ArrayList<>();
    private final List<ChannelHandlerFactory> frontHandlerFactories = new ArrayList<>();
    private final List<ChannelHandlerFactory> backHandlerFactories = new ArrayList<>();
    /**
     * Read each time a connection is set up, so a replacement affects only connections accepted
     * afterwards.
     */
    private ServerParamConfig config = new ServerParamConfig();

    private BootStrapTorneRoServer(int ioThread) {
        // An ioThread of 0 lets netty choose its default thread count.
        this.group = new NioEventLoopGroup(ioThread);
    }

    public static BootStrapTorneRoServer create(int ioThread) {
        return new BootStrapTorneRoServer(ioThread);
    }

    @Override
    public HttpSchedulerInitBuilder http() {
        return http;
    }

    @Override
    public HttpProtocolDispatcherBuilder protocol() {
        return protocol;
    }

    @Override
    public void replaceServerConfig(ServerParamConfig config) {
        this.config = config;
    }

    @Override
    public void listeners(TorneRoListener... listeners) {
        this.listeners.addAll(List.of(listeners));
    }

    @Override
    public void addNettyFrontHandler(ChannelHandlerFactory handlerFactory) {
        frontHandlerFactories.add(handlerFactory);
    }

    @Override
    public void addNettyBackHandler(ChannelHandlerFactory handlerFactory) {
        backHandlerFactories.add(handlerFactory);
    }

    @Override
    public ChannelFuture start(String host, int port) {
        // Runs before the dispatcher is built and before binding.
        listeners.forEach(TorneRoListener::beforeServerStart);
        ChannelHandler dispatcher = protocol.build(http.build());
        // Returns the bind future, so callers wait on it for the port to open, not for the server
        // to close.
        return new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // The codec and aggregator come first so that every later handler sees
                        // whole FullHttpRequest objects.
                        ChannelPipeline pipeline = channel.pipeline().addLast(new HttpServerCodec(),
                                new HttpObjectAggregator(config.getMaxContentLength()));
                        // Each factory is called once per connection, so every channel gets its
                        // own instances; front handlers sit before the dispatcher and back
                        // handlers after it.
                        frontHandlerFactories.forEach(factory -> pipeline.addLast(factory.create()));
                        pipeline.addLast(dispatcher);
                        backHandlerFactories.forEach(factory -> pipeline.addLast(factory.create()));
                    }
                })
                .bind(host, port)
                .addListener(future -> {
                    // afterServerStart runs only after a successful bind; on failure no listener
                    // is told, and the returned future carries the cause.
                    if (future.isSuccess()) {
                        listeners.forEach(TorneRoListener::afterServerStart);
                    }
                });
    }

    @Override
    public void shutdown() {
        // 等待端口释放后返回
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }

}
