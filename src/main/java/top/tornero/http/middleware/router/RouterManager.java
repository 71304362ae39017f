/*
 * Final middleware: looks up an exact route by request method and path without the query string,
 * and does not call doNext itself.
 */
package top.tornero.http.middleware.router;

import java.util.HashMap;
import java.util.Map;

import io.netty.handler.codec.http.HttpResponseStatus;
import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.Middleware;

/**
 * 路由管理器, 最后一个中间件: 按请求方法及路径查找路由, 未找到时返回 404
 *
 */
public abstract class RouterManager implements Middleware {

    /**
     * 路由表, 键为 "请求方法 路径"
     */
    final Map<String, Middleware> routes = new HashMap<>();

    @Override
    public Object invoke(HttpContext ctx) throws Exception {
        Middleware route = routes.get(ctx.getRequest().method().name() + " " + ctx.getPath());
        if (route == null) {
            ctx.getResponse().setStatus(HttpResponseStatus.NOT_FOUND);
            // Answers 404 with a null body. Matching is exact with no patterns, so "/a/" misses a
            // route for "/a".
            return null;
        }
        return route.invoke(ctx);
    }

}
