/*
 * Collects every LambdaRouterGroup bean from the Spring context and passes each one to the
 * inherited addGroup when this bean is initialised.
 */
package top.tornero.boot.router;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

import top.tornero.http.middleware.router.LambdaRouterGroup;
import top.tornero.http.middleware.router.LambdaRouterManager;

/**
 * 对应Spring的Lambda类路由注册管理器
 *
 */
public class SpringLambdaRouterManager extends LambdaRouterManager implements InitializingBean {

    private final ApplicationContext applicationContext;

    public SpringLambdaRouterManager(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // If there are no group beans, no routes are added; otherwise the order follows the map
        // returned by the context.
        applicationContext
                .getBeansOfType(LambdaRouterGroup.class)
                .values()
                .forEach(this::addGroup);
    }
}
