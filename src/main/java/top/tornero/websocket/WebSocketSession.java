/*
 * Per-connection netty handler placed after the handshake handler. It records the channel when the
 * handshake completes, passes each text frame to the handler through the executor, and reports the
 * close.
 */
package top.tornero.websocket;

import java.util.concurrent.Executor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * WebSocket 会话, 每个连接一个, 将文本消息交给处理器
 *
 */
public class WebSocketSession extends SimpleChannelInboundHandler<TextWebSocketFrame> {

    private final WebSocketHandler handler;
    private final Executor executor;
    /**
     * Null until the handshake completes, so sendText works only from onOpen onwards.
     */
    private Channel channel;

    public WebSocketSession(WebSocketHandler handler, Executor executor) {
        this.handler = handler;
        this.executor = executor;
    }

    public void sendText(String text) {
        channel.writeAndFlush(new TextWebSocketFrame(text));
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            channel = ctx.channel();
            handler.onOpen(this);
        }
        // Passes the event on so that later handlers still receive it.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
        // The text is read before handing off because SimpleChannelInboundHandler releases the
        // frame once channelRead0 returns.
        String text = frame.text();
        executor.execute(() -> handler.onMessage(this, text));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // onClose fires only for connections that completed the handshake, so it always pairs with
        // an earlier onOpen.
        if (channel != null) {
            handler.onClose(this);
        }
        ctx.fireChannelInactive();
    }

}
