/*
 * Feeds the HTTP scheduler builder from Spring beans. The middleware array keeps the container's
 * order, with the interceptor manager last when enabled. It also sets the router manager and
 * session manager, and registers the configuration's cors method as the CORS callback, so an
 * overriding subclass's cors is used. Every bean annotated with TurboExceptionHandler is then
 * registered as an exception handler.
 */
package top.tornero.boot.init;

import org.springframework.context.ApplicationContext;

import top.tornero.boot.anno.TurboExceptionHandler;
import top.tornero.boot.config.TorneRoConfiguration;
import top.tornero.boot.container.MiddlewareContainer;
import top.tornero.core.initializer.factory.HttpSchedulerInitBuilder;
import top.tornero.http.middleware.router.RouterManager;
import top.tornero.http.session.SessionManager;

/**
 * <p> TorneRoHttpSchedulerInitializer HTTP 调度器初始化器
 *
 */
public class TorneRoHttpSchedulerInitializer {

    /**
     * Queried during init for beans annotated with TurboExceptionHandler.
     */
    private final ApplicationContext applicationContext;
    private final MiddlewareContainer middlewareContainer;
    private final RouterManager routerManager;
    /**
     * Only its cors method is used, passed to the builder as a callback rather than called here.
     */
    private final TorneRoConfiguration torneRoConfiguration;
    private final SessionManager sessionManager;

    public TorneRoHttpSchedulerInitializer(ApplicationContext applicationContext,
                                            MiddlewareContainer middlewareContainer,
                                            RouterManager routerManager,
                                            TorneRoConfiguration torneRoConfiguration,
                                            SessionManager sessionManager) {
        this.applicationContext = applicationContext;
        this.middlewareContainer = middlewareContainer;
        this.routerManager = routerManager;
        this.torneRoConfiguration = torneRoConfiguration;
        this.sessionManager = sessionManager;
    }

    /**
     * 执行初始化
     */
    public void init(HttpSchedulerInitBuilder httpSchedulerInitBuilder) {

        // 中间件初始化
        httpSchedulerInitBuilder.middleware(
            middlewareContainer.getMiddlewares()
        );

        // 路由管理器
        httpSchedulerInitBuilder.routerManager(routerManager);

        // 跨域
        httpSchedulerInitBuilder.cors(torneRoConfiguration::cors);

        // session
        httpSchedulerInitBuilder.replaceSessionManager(sessionManager);

        // 注册所有 @TurboExceptionHandler 标记的异常处理器
        applicationContext.getBeansWithAnnotation(TurboExceptionHandler.class)
                .values()
                .forEach(httpSchedulerInitBuilder::exceptionHandler);
    }

}
