package top.tornero.http.middleware.interceptor;

import top.tornero.http.context.HttpContext;

/**
 * 拦截器
 *
 */
public interface Interceptor {

    /**
     * 路由执行前调用
     * @return false 时结束请求, 以已设置的响应作答
     */
    default boolean preHandle(HttpContext ctx) throws Exception {
        return true;
    }

    /**
     * 路由执行后逆序调用
     * @return 新的结果
     */
    default Object postHandle(HttpContext ctx, Object result) throws Exception {
        return result;
    }

}
