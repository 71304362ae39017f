/*
 * Reverse proxy built on Java's HttpClient. Nodes map a URI prefix to a base address. forward
 * picks the first node, in insertion order, whose prefix starts the raw request URI, and replays
 * the method, body and most headers there. The reply is rebuilt as a netty response, or a 502 when
 * the upstream call fails.
 */
package top.tornero.gateway;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

/**
 * 网关, 将路径以节点前缀开头的请求转发到节点地址, 上游不可达时返回 502
 *
 */
public class Gateway {

    // HttpClient 不允许设置的请求头
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final Map<String, String> nodes = new LinkedHashMap<>();

    /**
     * 添加节点: 路径前缀及上游地址
     */
    public Gateway addNode(String prefix, String url) {
        // Re-adding a prefix replaces its address but keeps its original position, since
        // LinkedHashMap keeps first-insertion order.
        nodes.put(prefix, url);
        return this;
    }

    /**
     * 异步转发请求, 没有匹配的节点时返回 null
     */
    public CompletableFuture<FullHttpResponse> forward(FullHttpRequest request) {
        for (Map.Entry<String, String> node : nodes.entrySet()) {
            // A raw URI prefix test where the first match wins: with "/api" added before
            // "/api/v2", a request for "/api/v2/x" goes to the "/api" node.
            if (request.uri().startsWith(node.getKey())) {
                // The full URI, query included, is appended to the base without stripping the
                // prefix, e.g. base B and "/api/users?id=1" give B/api/users?id=1.
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(node.getValue() + request.uri()))
                        .method(request.method().name(),
                                HttpRequest.BodyPublishers.ofByteArray(ByteBufUtil.getBytes(request.content())));
                request.headers().forEach(header -> {
                    // Names are lowercased before the check so that headers of any case are
                    // filtered.
                    if (!RESTRICTED_HEADERS.contains(header.getKey().toLowerCase())) {
                        builder.header(header.getKey(), header.getValue());
                    }
                });
                return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()).handle((upstream, e) -> {
                    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_GATEWAY);
                    if (upstream != null) {
                        // Only the status, body and Content-Type are carried over; other upstream
                        // headers are dropped.
                        response.setStatus(HttpResponseStatus.valueOf(upstream.statusCode())).content().writeBytes(upstream.body());
                        upstream.headers().firstValue("content-type")
                                .ifPresent(type -> response.headers().set(HttpHeaderNames.CONTENT_TYPE, type));
                    }
                    HttpUtil.setContentLength(response, response.content().readableBytes());
                    return response;
                });
            }
        }
        return null;
    }

}
