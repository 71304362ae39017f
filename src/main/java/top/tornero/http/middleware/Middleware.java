package top.tornero.http.middleware;

import top.tornero.http.context.HttpContext;

/**
 * <p> 中间件
 * <p> 按注册顺序执行, 调用 {@link HttpContext#doNext()} 继续执行后续中间件
 *
 */
public interface Middleware {

    /**
     * @return 响应内容
     */
    Object invoke(HttpContext ctx) throws Exception;

}
