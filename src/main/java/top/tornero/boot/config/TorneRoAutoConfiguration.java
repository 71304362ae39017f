/*
 * Spring Boot auto-configuration entry point: it enables binding of TorneRoConfigurationProperties
 * from the tornero prefix and imports four further classes, which are all registered together
 * whenever this auto-configuration is applied.
 */
package top.tornero.boot.config;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

import top.tornero.boot.factory.TorneRoServerFactory;
import top.tornero.boot.properties.TorneRoConfigurationProperties;
import top.tornero.boot.router.SpringAnnoRouterManager;
import top.tornero.boot.starter.TorneRoStarter;

/**
 * TorneRo 自动配置
 *
 */
@AutoConfiguration
@EnableConfigurationProperties(TorneRoConfigurationProperties.class)
@Import({
        TorneRoConfiguration.class,
        SpringAnnoRouterManager.class,
        TorneRoServerFactory.class,
        TorneRoStarter.class,
})
public class TorneRoAutoConfiguration {

}
