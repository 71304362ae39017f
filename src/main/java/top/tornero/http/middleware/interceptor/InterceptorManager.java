/*
 * Middleware that wraps the rest of the chain with the interceptors whose regex matches the whole
 * request path. It runs every preHandle in registration order, then doNext, then each postHandle
 * in reverse order.
 */
package top.tornero.http.middleware.interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.Middleware;

/**
 * 拦截器管理器: 路径匹配时按顺序执行前置方法, 路由后逆序执行后置方法
 *
 */
public class InterceptorManager implements Middleware {

    private final List<Map.Entry<Pattern, Interceptor>> interceptors = new ArrayList<>();

    /**
     * 添加拦截器, 作用于与 pathRegex 匹配的请求路径
     */
    public void addInterceptor(String pathRegex, Interceptor interceptor) {
        interceptors.add(Map.entry(Pattern.compile(pathRegex), interceptor));
    }

    @Override
    public Object invoke(HttpContext ctx) throws Exception {
        // Uses matches, so the pattern must cover the entire path, e.g. "/admin/.*" matches
        // "/admin/x" but not "/api/admin".
        List<Interceptor> matched = interceptors.stream()
                .filter(e -> e.getKey().matcher(ctx.getPath()).matches())
                .map(Map.Entry::getValue)
                .toList();
        for (Interceptor interceptor : matched) {
            if (!interceptor.preHandle(ctx)) {
                // Ends the chain with a null result, and interceptors already passed get no
                // postHandle; an exception in any step likewise skips the remaining postHandle
                // calls.
                return null;
            }
        }
        Object result = ctx.doNext();
        for (int i = matched.size() - 1; i >= 0; i--) {
            result = matched.get(i).postHandle(ctx, result);
        }
        return result;
    }

}
