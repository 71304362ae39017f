/*
 * Produces the single TorneRoServer bean. It creates the server with the configured IO thread
 * count, then passes the server's HTTP scheduler builder, its protocol dispatcher builder and the
 * server itself to the three imported initializers. Each initializer gets its dependencies from
 * the Spring context by constructor injection.
 */
package top.tornero.boot.factory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import top.tornero.boot.init.TorneRoBasicInitializer;
import top.tornero.boot.init.TorneRoHttpSchedulerInitializer;
import top.tornero.boot.init.TorneRoProtocolDispatcherInitializer;
import top.tornero.boot.properties.TorneRoConfigurationProperties;
import top.tornero.core.server.BootStrapTorneRoServer;
import top.tornero.core.server.TorneRoServer;

/**
 * <p> TorneRoServer 工厂类
 * <p> 导入
 * {@link TorneRoHttpSchedulerInitializer}、
 * {@link TorneRoProtocolDispatcherInitializer}、
 * {@link TorneRoBasicInitializer} 类
 *
 */
@Import({
        // Importing these classes registers them as beans, which lets the constructor below
        // receive them by injection.
        TorneRoHttpSchedulerInitializer.class,
        TorneRoProtocolDispatcherInitializer.class,
        TorneRoBasicInitializer.class,
})
public class TorneRoServerFactory {

    private final TorneRoConfigurationProperties properties;
    private final TorneRoHttpSchedulerInitializer torneRoHttpSchedulerInitializer;
    private final TorneRoProtocolDispatcherInitializer torneRoProtocolDispatcherInitializer;
    private final TorneRoBasicInitializer torneRoBasicInitializer;

    public TorneRoServerFactory(
            TorneRoConfigurationProperties properties,
            TorneRoHttpSchedulerInitializer torneRoHttpSchedulerInitializer,
            TorneRoProtocolDispatcherInitializer torneRoProtocolDispatcherInitializer,
            TorneRoBasicInitializer torneRoBasicInitializer
    ) {
        this.properties = properties;
        this.torneRoHttpSchedulerInitializer = torneRoHttpSchedulerInitializer;
        this.torneRoProtocolDispatcherInitializer = torneRoProtocolDispatcherInitializer;
        this.torneRoBasicInitializer = torneRoBasicInitializer;
    }

    @Bean
    public TorneRoServer torneRoServer() {
        // The IO thread count is read from the bound properties when the bean is created.
        TorneRoServer torneRoServer = BootStrapTorneRoServer.create(
            this.properties.getIoThread()
        );

        // The HTTP setup runs first and the WebSocket and gateway setup second. The basic
        // initializer runs last, replacing the server config with the properties and adding
        // listeners and netty handlers.
        this.torneRoHttpSchedulerInitializer.init(torneRoServer.http());
        this.torneRoProtocolDispatcherInitializer.init(torneRoServer.protocol());
        this.torneRoBasicInitializer.init(torneRoServer);

        return torneRoServer;
    }

}
