/*
 * Registers annotation-routed controller beans from the Spring context into the inherited
 * annotation router. The constructor passes the auto-bind flag from the properties to the
 * superclass. After the bean is set up, afterPropertiesSet scans the context and hands each
 * matching bean, with its unwrapped class, to addController. The class annotation makes this bean
 * conditional on no other RouterManager bean being present.
 */
package top.tornero.boot.router;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;

import top.tornero.boot.anno.TurboController;
import top.tornero.boot.properties.TorneRoConfigurationProperties;
import top.tornero.commons.anno.RequestPath;
import top.tornero.http.middleware.router.AnnoRouterManager;
import top.tornero.http.middleware.router.RouterManager;

/**
 * 对应Spring的注解类路由注册管理器
 *
 */
@ConditionalOnMissingBean(RouterManager.class)
public class SpringAnnoRouterManager extends AnnoRouterManager implements InitializingBean {

    /**
     * Kept so the controller lookup can run in afterPropertiesSet, once the context can supply the
     * beans.
     */
    private final ApplicationContext applicationContext;

    public SpringAnnoRouterManager(ApplicationContext applicationContext, TorneRoConfigurationProperties properties) {
        // The flag is read only once, here, so changing the property later does not affect this
        // instance.
        super(properties.isAnnoParamAutoBind());
        this.applicationContext = applicationContext;
    }

    /**
     * Runs once after this bean is built, so controllers are registered before the router is used.
     * Only TurboController beans whose target class also carries RequestPath are added.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.applicationContext
                .getBeansWithAnnotation(TurboController.class)
                .values()
                .stream()
                .filter(bean -> AopUtils.getTargetClass(bean).isAnnotationPresent(RequestPath.class))
                .forEach(bean -> {
                    // getTargetClass unwraps an AOP proxy, so the real class's annotations are
                    // read, while the bean itself, possibly a proxy, is what gets registered.
                    Class<?> clazz = AopUtils.getTargetClass(bean);
                    this.addController(bean, clazz);
                });
    }

}
