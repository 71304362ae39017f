/*
 * Collects the HTTP settings (middlewares, a router manager, CORS rules, a session manager and
 * exception handlers) and turns them into an HttpScheduler that produces one full response per
 * request. The scheduler fixes its middleware chain when it is built. It reads the CORS config
 * object, the session manager and the exception handler list through the builder, so later changes
 * to those still take effect. Each execute call runs CORS, then the chain, routes any failure to
 * the exception handlers, and encodes the result as text or JSON.
 */
package top.tornero.core.initializer.factory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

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
import top.tornero.http.middleware.router.RouterManager;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.http.session.MemorySessionManager;
import top.tornero.http.session.SessionManager;

/**
 * HTTP 调度器构建器
 *
 */
public class HttpSchedulerInitBuilder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Middleware[] middlewares = new Middleware[0];
    private RouterManager routerManager;
    private final CorsProcessor.Config corsConfig = new CorsProcessor.Config();
    private SessionManager sessionManager = new MemorySessionManager();
    private final List<Object> exceptionHandlers = new ArrayList<>();

    /**
     * Replaces rather than appends: a second call discards the first set.
     */
    public void middleware(Middleware... middlewares) {
        this.middlewares = middlewares;
    }

    public void routerManager(RouterManager routerManager) {
        this.routerManager = routerManager;
    }

    public void cors(Consumer<CorsProcessor.Config> consumer) {
        consumer.accept(corsConfig);
    }

    public void replaceSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void exceptionHandler(Object handler) {
        exceptionHandlers.add(handler);
    }

    public HttpScheduler build() {
        return new HttpScheduler();
    }

    /**
     * HTTP 调度器: 跨域, 中间件, 路由; 返回值为 String 时作为文本, 其他对象为 JSON
     */
    public class HttpScheduler {

        /**
         * The router manager always comes last, after the middlewares in the order given, e.g.
         * [auth, log] becomes [auth, log, router].
         */
        private final Middleware[] chain = Stream.concat(Arrays.stream(middlewares), Stream.of(routerManager))
                .toArray(Middleware[]::new);
        private final CorsProcessor cors = new CorsProcessor(corsConfig);

        public FullHttpResponse execute(FullHttpRequest request) throws IOException {
            // A new context is made per request, so its chain position starts at the first
            // middleware.
            HttpContext ctx = new HttpContext(request, chain, sessionManager);
            HttpResponse response = ctx.getResponse();
            ByteBuf body;
            try {
                // 预检请求直接响应
                body = encode(response, cors.process(request, response) ? null : ctx.doNext());
            } catch (Throwable e) {
                // Also reached when JSON encoding of a normal result fails. The handler's return
                // value is encoded the same way and keeps whatever status the response already
                // has.
                body = encode(response, handleException(response, e));
            }
            FullHttpResponse fullResponse = new DefaultFullHttpResponse(response.protocolVersion(), response.status(),
                    body, response.headers(), EmptyHttpHeaders.INSTANCE);
            // The length comes from the encoded bytes, e.g. "ok" gives 2, while a preflight or a
            // null result gives 0.
            HttpUtil.setContentLength(fullResponse, body.readableBytes());
            return fullResponse;
        }

        /**
         * 调用参数类型与异常类最接近的异常处理方法, 没有时返回 500
         */
        private Object handleException(HttpResponse response, Throwable e) {
            try {
                // Walks from the thrown class up toward Object, and at each level tries every
                // handler in registration order. For an IllegalArgumentException, a method taking
                // IllegalArgumentException therefore wins over one taking RuntimeException. Only
                // exact parameter types match, and the order among several matching methods on one
                // handler follows getMethods, which is unspecified.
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
                // 处理方法本身出错
            }
            // Reached when no method matches or when invoking the handler throws, including an
            // exception thrown by the handler itself.
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            return "Internal Server Error";
        }

        private ByteBuf encode(HttpResponse response, Object result) throws IOException {
            // A null result, e.g. from a preflight, a 404 or a stopped interceptor, gives an empty
            // body and no Content-Type.
            if (result == null) {
                return Unpooled.EMPTY_BUFFER;
            }
            boolean text = result instanceof String;
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, text ? "text/plain; charset=UTF-8" : "application/json");
            return Unpooled.wrappedBuffer(text ? ((String) result).getBytes(StandardCharsets.UTF_8)
                    : MAPPER.writeValueAsBytes(result));
        }

    }

}
