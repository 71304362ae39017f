package top.tornero.core.initializer.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import top.tornero.http.HttpScheduler;
import top.tornero.http.middleware.Middleware;
import top.tornero.http.middleware.router.RouterManager;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.http.session.MemorySessionManager;
import top.tornero.http.session.SessionManager;

/**
 * HTTP 调度器构建器
 *
 */
public class HttpSchedulerInitBuilder {

    private Middleware[] middlewares = new Middleware[0];
    private RouterManager routerManager;
    private final CorsProcessor.Config corsConfig = new CorsProcessor.Config();
    private SessionManager sessionManager = new MemorySessionManager();
    private final List<Object> exceptionHandlers = new ArrayList<>();

    public HttpSchedulerInitBuilder middleware(Middleware... middlewares) {
        this.middlewares = middlewares;
        return this;
    }

    public HttpSchedulerInitBuilder routerManager(RouterManager routerManager) {
        this.routerManager = routerManager;
        return this;
    }

    public HttpSchedulerInitBuilder cors(Consumer<CorsProcessor.Config> consumer) {
        consumer.accept(corsConfig);
        return this;
    }

    public HttpSchedulerInitBuilder replaceSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        return this;
    }

    public HttpSchedulerInitBuilder exceptionHandler(Object handler) {
        exceptionHandlers.add(handler);
        return this;
    }

    /**
     * 构建调度器, 路由管理器在所有中间件之后执行
     */
    public HttpScheduler build() {
        Middleware[] chain = Arrays.copyOf(middlewares, middlewares.length + 1);
        chain[middlewares.length] = routerManager;
        return new HttpScheduler(chain, new CorsProcessor(corsConfig), sessionManager, exceptionHandlers);
    }

}
