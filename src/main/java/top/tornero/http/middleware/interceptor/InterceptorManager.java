package top.tornero.http.middleware.interceptor;

import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.Middleware;

/**
 * 拦截器管理器
 *
 */
public class InterceptorManager implements Middleware {

    @Override
    public Object invoke(HttpContext ctx) throws Exception {
        return ctx.doNext();
    }

}
