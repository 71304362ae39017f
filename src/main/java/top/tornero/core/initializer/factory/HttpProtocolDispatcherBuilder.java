package top.tornero.core.initializer.factory;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import top.tornero.gateway.Gateway;
import top.tornero.http.HttpScheduler;
import top.tornero.websocket.WebSocketHandler;

/**
 * <p> 协议分发器构建器
 * <p> 分发器将请求交给 WebSocket、网关或 HTTP 调度器
 *
 */
public class HttpProtocolDispatcherBuilder {

    public HttpProtocolDispatcherBuilder websocket(String pathRegex, WebSocketHandler handler) {
        return this;
    }

    public HttpProtocolDispatcherBuilder websocket(String pathRegex, WebSocketHandler handler, int forkJoinThreads) {
        return this;
    }

    public HttpProtocolDispatcherBuilder gateway(Gateway gateway) {
        return this;
    }

    /**
     * 构建协议分发器, 所有连接共用一个
     */
    public ChannelHandler build(HttpScheduler scheduler) {
        return new Dispatcher(scheduler);
    }

    @ChannelHandler.Sharable
    private class Dispatcher extends SimpleChannelInboundHandler<FullHttpRequest> {

        private final HttpScheduler scheduler;

        Dispatcher(HttpScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            // 从 channel 写出, 后置处理器也能看到响应
            ctx.channel().writeAndFlush(scheduler.execute(request));
        }

    }

}
