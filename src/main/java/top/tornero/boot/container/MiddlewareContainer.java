/*
 * Holds middlewares in registration order, rejecting null and duplicates. TorneRoConfiguration
 * fills it, adding the interceptor manager last when enabled. TorneRoHttpSchedulerInitializer then
 * passes the array to the HTTP builder.
 */
package top.tornero.boot.container;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import top.tornero.http.middleware.Middleware;

/**
 * <p> MiddlewareContainer 中间件容器
 * <p> 用于容纳 {@link Middleware} 实例
 *
 */
public class MiddlewareContainer {

    /**
     * The iteration order of this set becomes the order of the returned array.
     */
    private final Set<Middleware> middlewares = new LinkedHashSet<>();

    /**
     * 注册一个中间件到中间件容器中
     *
     * @param middleware 中间件实例
     * @return 当前容器，支持链式调用
     */
    public MiddlewareContainer register(Middleware middleware) {
        Objects.requireNonNull(middleware, "middleware cannot be null");
        // A second register of an equal instance throws instead of being silently ignored.
        if (middlewares.contains(middleware)) {
            throw new IllegalArgumentException("middleware already registered");
        }
        middlewares.add(middleware);
        return this;
    }

    /**
     * 获取已注册的中间件实例
     * @return 中间件实例数组
     */
    public Middleware[] getMiddlewares() {
        return middlewares.toArray(new Middleware[0]);
    }

}
