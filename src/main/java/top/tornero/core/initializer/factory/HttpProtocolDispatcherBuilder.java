/*
 * Builds the single shared inbound handler that sends each aggregated HTTP request one of three
 * ways. A matching WebSocket upgrade goes to netty's handshake handler and a per-connection
 * WebSocketSession. A request matching a Gateway node is forwarded asynchronously. Everything else
 * goes synchronously to the HttpScheduler. The setters only store values, and the Dispatcher reads
 * these builder fields on every request, so all connections share them.
 */
package top.tornero.core.initializer.factory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Pattern;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import top.tornero.gateway.Gateway;
import top.tornero.core.initializer.factory.HttpSchedulerInitBuilder.HttpScheduler;
import top.tornero.websocket.WebSocketHandler;
import top.tornero.websocket.WebSocketSession;

/**
 * 协议分发器构建器, 分发器将请求交给 WebSocket、网关或 HTTP 调度器
 *
 */
public class HttpProtocolDispatcherBuilder {

    private Pattern webSocketPath;
    private WebSocketHandler webSocketHandler;
    // 默认在 netty IO 线程处理消息
    private Executor webSocketExecutor = Runnable::run;
    private Gateway gateway;
    private HttpScheduler scheduler;

    public void websocket(String pathRegex, WebSocketHandler handler) {
        this.webSocketPath = Pattern.compile(pathRegex);
        this.webSocketHandler = handler;
    }

    public void websocket(String pathRegex, WebSocketHandler handler, int forkJoinThreads) {
        // Each call creates a new ForkJoinPool; messages then run off the IO thread, and calls to
        // onMessage may overlap.
        this.webSocketExecutor = new ForkJoinPool(forkJoinThreads);
        websocket(pathRegex, handler);
    }

    public void gateway(Gateway gateway) {
        this.gateway = gateway;
    }

    /**
     * 构建协议分发器, 所有连接共用一个
     */
    public ChannelHandler build(HttpScheduler scheduler) {
        this.scheduler = scheduler;
        return new Dispatcher();
    }

    /**
     * Sharable is required because build returns one instance that every connection's pipeline
     * adds.
     */
    @ChannelHandler.Sharable
    private class Dispatcher extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            // The Upgrade header is compared case-insensitively. The regex must match the whole
            // path without the query string, e.g. /ws matches /ws?token=1 but not /ws/chat.
            if (webSocketHandler != null
                    && request.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)
                    && webSocketPath.matcher(new QueryStringDecoder(request.uri()).path()).matches()) {
                // 由 netty 完成握手, 之后的帧交给会话
                ctx.pipeline().addAfter(ctx.name(), null, new WebSocketSession(webSocketHandler, webSocketExecutor))
                        .addAfter(ctx.name(), null, new WebSocketServerProtocolHandler(request.uri()));
                // Both addAfter calls insert directly after this handler, so the protocol handler
                // ends up first and receives this request to perform the handshake. retain keeps
                // the request alive past SimpleChannelInboundHandler's release after channelRead0
                // returns.
                ctx.fireChannelRead(request.retain());
                return;
            }
            // forward returns null when no node matches; it copies the body during the call, so
            // the later automatic release does not affect the forwarded request.
            CompletableFuture<FullHttpResponse> forwarded = gateway == null ? null : gateway.forward(request);
            // 从 channel 写出, 后置处理器也能看到响应
            if (forwarded != null) {
                forwarded.thenAccept(ctx.channel()::writeAndFlush);
            } else {
                ctx.channel().writeAndFlush(scheduler.execute(request));
            }
        }

    }

}
