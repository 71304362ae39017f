package top.tornero.boot.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

import top.tornero.boot.container.ListenerContainer;
import top.tornero.boot.container.MiddlewareContainer;
import top.tornero.boot.container.NettyHandlerContainer;
import top.tornero.http.middleware.interceptor.InterceptorManager;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.http.session.MemorySessionManager;
import top.tornero.http.session.SessionManager;

/**
 * <p> TorneRo 的配置项
 * <p> 包含中间件、拦截器、Session 管理器、netty 处理器、监听器及跨域配置
 *
 */
@ConditionalOnMissingBean(TorneRoConfiguration.class)
public class TorneRoConfiguration {

    /**
     * <p> 注册中间件容器
     * <p> 开启拦截器时, 拦截器管理器作为中间件注册到容器末尾
     */
    @Bean
    public MiddlewareContainer middlewareContainer() {
        MiddlewareContainer middlewareContainer = new MiddlewareContainer();
        registerMiddleware(middlewareContainer);
        // The container keeps insertion order, so the interceptor manager always lands after every
        // middleware added in registerMiddleware.
        if (openInterceptorManager()) {
            InterceptorManager interceptorManager = new InterceptorManager();
            // registerInterceptor is only called when openInterceptorManager returns true;
            // otherwise interceptors are never collected.
            registerInterceptor(interceptorManager);
            middlewareContainer.register(interceptorManager);
        }
        return middlewareContainer;
    }

    /**
     * 注册 session 管理器
     */
    @Bean
    @ConditionalOnMissingBean(SessionManager.class)
    public SessionManager sessionManager() {
        // Only created when no other SessionManager bean exists, so a user-defined one takes its
        // place.
        return new MemorySessionManager();
    }

    /**
     * 注册 netty 处理器容器
     */
    @Bean
    public NettyHandlerContainer nettyHandlerContainer() {
        NettyHandlerContainer nettyHandlerContainer = new NettyHandlerContainer();
        registerNettyHandler(nettyHandlerContainer);
        return nettyHandlerContainer;
    }

    /**
     * 注册监听器
     */
    @Bean
    public ListenerContainer listenerContainer() {
        ListenerContainer listenerContainer = new ListenerContainer();
        registerListener(listenerContainer);
        return listenerContainer;
    }

    /**
     * 注册中间件方法, 用户可覆写
     * @param container 中间件容器
     */
    protected void registerMiddleware(MiddlewareContainer container) {

    }

    /**
     * 注册拦截器方法, 用户可覆写
     * <p>
     * 拦截器需要 openInterceptorManager 开启
     * @param manager 拦截器管理器
     */
    protected void registerInterceptor(InterceptorManager manager) {

    }

    /**
     * 跨域配置, 用户可覆写
     * @param config 跨域配置类
     */
    @SuppressWarnings("unused")
    public void cors(CorsProcessor.Config config) {

    }


    /**
     * 注册 netty 处理器方法, 用户可覆写
     * @param container netty 处理器容器
     */
    protected void registerNettyHandler(NettyHandlerContainer container) {

    }

    /**
     * 注册监听器方法, 用户可覆写
     * @param container 监听器容器
     */
    protected void registerListener(ListenerContainer container) {

    }

    /**
     * 拦截器开关
     * <p>
     * 默认为关闭
     * @return true 开启， false 关闭
     */
    protected boolean openInterceptorManager() {
        // Because the default is false, overriding registerInterceptor has no effect unless this
        // method is also overridden to return true.
        return false;
    }

}
