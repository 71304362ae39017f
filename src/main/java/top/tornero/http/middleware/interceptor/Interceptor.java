/*
 * Hook around routing: preHandle can stop a request before the router runs, and postHandle can
 * replace the result; the default postHandle keeps it unchanged.
 */
package top.tornero.http.middleware.interceptor;

import top.tornero.http.context.HttpContext;

/**
 * 拦截器
 *
 */
public interface Interceptor {

    /**
     * 路由前调用, 返回 false 时以已设置的响应结束请求
     */
    boolean preHandle(HttpContext ctx) throws Exception;

    /**
     * 路由后逆序调用, 返回新的结果
     */
    default Object postHandle(HttpContext ctx, Object result) throws Exception {
        return result;
    }

}
