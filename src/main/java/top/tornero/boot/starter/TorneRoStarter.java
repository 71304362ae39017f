/*
 * Ties the server to the Spring lifecycle. start binds to the host and port from the properties
 * without blocking, and marks the starter as running only if that bind succeeds. stop shuts the
 * server down only when it is marked as running.
 */
package top.tornero.boot.starter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.SmartLifecycle;

import top.tornero.boot.properties.TorneRoConfigurationProperties;
import top.tornero.core.server.TorneRoServer;

/**
 * 启动器
 *
 */
public class TorneRoStarter implements SmartLifecycle {

    /**
     * Atomic because the bind listener and the lifecycle calls may run on different threads.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final TorneRoServer torneRoServer;
    private final TorneRoConfigurationProperties properties;

    public TorneRoStarter(TorneRoServer torneRoServer, TorneRoConfigurationProperties properties) {
        this.torneRoServer = torneRoServer;
        this.properties = properties;
    }

    @Override
    public void start() {
        // isRunning stays false until the bind finishes, and stays false if the bind fails, so
        // stop then skips shutdown.
        this.torneRoServer.start(properties.getHost(), properties.getPort()).addListener(future -> {
            if (future.isSuccess()) {
                this.running.compareAndSet(false, true);
            }
        });
    }

    @Override
    public void stop() {
        // The compare-and-set makes repeated stop calls shut the server down only once.
        if (running.compareAndSet(true, false)) {
            this.torneRoServer.shutdown();
        }
    }

    @Override
    public boolean isRunning() {
        return this.running.get();
    }

}
