/*
 * Applies CORS headers from a mutable Config and reports whether the request is a preflight, which
 * the scheduler answers with an empty body instead of running the chain.
 */
package top.tornero.http.processor;

import java.util.List;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

/**
 * 跨域处理器, 为允许的来源设置跨域响应头
 *
 */
public class CorsProcessor {

    private final Config config;

    public CorsProcessor(Config config) {
        this.config = config;
    }

    /**
     * @return 是否为预检请求, 是则直接响应
     */
    public boolean process(HttpRequest request, HttpResponse response) {
        String origin = request.headers().get(HttpHeaderNames.ORIGIN);
        if (origin == null) {
            // Without an Origin header no headers are set, and even an OPTIONS request goes
            // through the chain.
            return false;
        }
        if (config.allowedOrigins.contains("*") || config.allowedOrigins.contains(origin)) {
            // Echoes the actual origin rather than "*", and joins the lists with commas, e.g.
            // [GET, POST] gives "GET,POST".
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, origin)
                    .set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, String.join(",", config.allowedMethods))
                    .set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, String.join(",", config.allowedHeaders));
        }
        // The preflight check does not depend on whether the origin was allowed, so a disallowed
        // origin still gets an empty 200 without CORS headers.
        return HttpMethod.OPTIONS.equals(request.method())
                && request.headers().contains(HttpHeaderNames.ACCESS_CONTROL_REQUEST_METHOD);
    }

    /**
     * 跨域配置, 默认全部允许
     */
    public static class Config {

        public List<String> allowedOrigins = List.of("*");
        public List<String> allowedMethods = List.of("*");
        public List<String> allowedHeaders = List.of("*");

    }

}
