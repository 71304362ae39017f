/*
 * Per-request state passed along the middleware chain. It holds the request, a response whose
 * status and headers middlewares set before HttpScheduler encodes the body, the decoded URI, a
 * lazily loaded session and the position in the chain. doNext advances that position, so each
 * middleware runs at most once per context.
 */
package top.tornero.http.context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import top.tornero.http.middleware.Middleware;
import top.tornero.http.session.SessionManager;

/**
 * <p> HttpContext 请求上下文
 * <p> 包含请求、响应状态及响应头、session, 通过 doNext 执行下一个中间件
 *
 */
public class HttpContext {

    private static final String SESSION_COOKIE = "TORNERO_SESSION";

    private final FullHttpRequest request;
    private final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    private final QueryStringDecoder uri;
    private final Middleware[] chain;
    private final SessionManager sessionManager;
    private Map<String, Object> session;
    /**
     * Index of the next middleware to run; starts at 0.
     */
    private int index;

    public HttpContext(FullHttpRequest request, Middleware[] chain, SessionManager sessionManager) {
        this.request = request;
        this.uri = new QueryStringDecoder(request.uri());
        this.chain = chain;
        this.sessionManager = sessionManager;
    }

    public FullHttpRequest getRequest() {
        return request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public String getPath() {
        return uri.path();
    }

    public Map<String, List<String>> getQueryParams() {
        return uri.parameters();
    }

    /**
     * 按 cookie 获取 session, 没有时新建并设置 cookie
     */
    public Map<String, Object> getSession() {
        if (session == null) {
            String cookies = request.headers().get(HttpHeaderNames.COOKIE);
            // Uses STRICT decoding. If several cookies carry the session name, the last one read
            // decides, even when its id is unknown.
            for (Cookie cookie : cookies == null ? Set.<Cookie>of() : ServerCookieDecoder.STRICT.decode(cookies)) {
                if (SESSION_COOKIE.equals(cookie.name())) {
                    session = sessionManager.getSession(cookie.value());
                }
            }
            // Covers both a missing cookie and an id the manager does not know; the new id goes to
            // the client in a Set-Cookie header for the whole site.
            if (session == null) {
                String id = sessionManager.createSession();
                session = sessionManager.getSession(id);
                response.headers().add(HttpHeaderNames.SET_COOKIE, SESSION_COOKIE + "=" + id + "; Path=/");
            }
        }
        return session;
    }

    /**
     * 执行下一个中间件, 返回其结果
     */
    public Object doNext() throws Exception {
        // The index advances before invoking, so a middleware calling doNext reaches the next one.
        // For example, with the chain [interceptors, router], the first call runs the interceptors
        // and their call runs the router. Past the end it returns null.
        return index < chain.length ? chain[index++].invoke(this) : null;
    }

}
