package top.tornero.http.context;

import java.util.List;
import java.util.Map;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import top.tornero.http.middleware.Middleware;

/**
 * <p> HttpContext 请求上下文
 * <p> 包含请求、响应状态及响应头, 通过 doNext 执行下一个中间件
 *
 */
public class HttpContext {

    private final FullHttpRequest request;
    private final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    private final QueryStringDecoder uri;
    private final Middleware[] chain;
    private int index;

    public HttpContext(FullHttpRequest request, Middleware[] chain) {
        this.request = request;
        this.uri = new QueryStringDecoder(request.uri());
        this.chain = chain;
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
     * 执行下一个中间件
     * @return 后续中间件的返回值
     */
    public Object doNext() throws Exception {
        return index < chain.length ? chain[index++].invoke(this) : null;
    }

}
