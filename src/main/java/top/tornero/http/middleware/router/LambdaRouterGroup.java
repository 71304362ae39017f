/*
 * Base class for declaring routes in a subclass constructor. Each helper stores the route under
 * "METHOD prefix+path", the key RouterManager looks up, and LambdaRouterManager copies the whole
 * map.
 */
package top.tornero.http.middleware.router;

import java.util.HashMap;
import java.util.Map;

import top.tornero.http.middleware.Middleware;

/**
 * Lambda 路由组, 子类在构造时声明路由: 接收 HttpContext 并返回响应内容的 lambda
 *
 */
public abstract class LambdaRouterGroup {

    final Map<String, Middleware> routes = new HashMap<>();
    private final String prefix;

    protected LambdaRouterGroup(String prefix) {
        this.prefix = prefix;
    }

    protected void get(String path, Middleware route) {
        route("GET", path, route);
    }

    protected void post(String path, Middleware route) {
        route("POST", path, route);
    }

    protected void put(String path, Middleware route) {
        route("PUT", path, route);
    }

    protected void delete(String path, Middleware route) {
        route("DELETE", path, route);
    }

    private void route(String method, String path, Middleware route) {
        // No separator is added, so prefix "/api" and path "/list" give "GET /api/list"; a
        // repeated key replaces the earlier route.
        routes.put(method + " " + prefix + path, route);
    }

}
