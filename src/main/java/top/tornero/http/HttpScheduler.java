package top.tornero.http;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.EmptyHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.Middleware;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.http.session.SessionManager;

/**
 * <p> HttpScheduler HTTP 调度器
 * <p> 处理跨域后依次执行中间件及路由管理器, 返回值作为响应体: String 为文本, 其他对象为 JSON, null 为空
 *
 */
public class HttpScheduler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Middleware[] chain;
    private final CorsProcessor cors;
    private final SessionManager sessionManager;
    private final List<Object> exceptionHandlers;

    public HttpScheduler(Middleware[] chain, CorsProcessor cors, SessionManager sessionManager,
                         List<Object> exceptionHandlers) {
        this.chain = chain;
        this.cors = cors;
        this.sessionManager = sessionManager;
        this.exceptionHandlers = exceptionHandlers;
    }

    /**
     * 处理一个 HTTP 请求
     * @param request 请求
     * @return 响应
     */
    public FullHttpResponse execute(FullHttpRequest request) throws IOException {
        HttpContext ctx = new HttpContext(request, chain, sessionManager);
        HttpResponse response = ctx.getResponse();
        ByteBuf body;
        try {
            // 预检请求直接响应
            body = encode(ctx, cors.process(request, response) ? null : ctx.doNext());
        } catch (Throwable e) {
            body = encode(ctx, handleException(response, e));
        }
        FullHttpResponse fullResponse = new DefaultFullHttpResponse(response.protocolVersion(), response.status(),
                body, response.headers(), EmptyHttpHeaders.INSTANCE);
        HttpUtil.setContentLength(fullResponse, body.readableBytes());
        return fullResponse;
    }

    /**
     * 调用参数类型与异常类最接近的异常处理方法, 没有时返回 500
     */
    private Object handleException(HttpResponse response, Throwable e) {
        try {
            for (Class<?> type = e.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Object handler : exceptionHandlers) {
                    for (Method method : handler.getClass().getMethods()) {
                        if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == type) {
                            return method.invoke(handler, e);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
            // 异常处理方法本身出错, 返回 500
        }
        response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        return "Internal Server Error";
    }

    private ByteBuf encode(HttpContext ctx, Object result) throws IOException {
        if (result == null) {
            return Unpooled.EMPTY_BUFFER;
        }
        boolean text = result instanceof String;
        ctx.getResponse().headers().set(HttpHeaderNames.CONTENT_TYPE,
                text ? "text/plain; charset=UTF-8" : "application/json");
        return Unpooled.wrappedBuffer(text ? ((String) result).getBytes(StandardCharsets.UTF_8)
                : MAPPER.writeValueAsBytes(result));
    }

}
