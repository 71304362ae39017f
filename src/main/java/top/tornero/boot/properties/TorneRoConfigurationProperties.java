/*
 * Settings bound by Spring Boot from keys under tornero, such as tornero.port. Because it extends
 * ServerParamConfig, the same object also carries maxContentLength and can be passed wherever a
 * ServerParamConfig is expected. Every field has a plain getter and setter, which the binder uses.
 */
package top.tornero.boot.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

import top.tornero.core.config.ServerParamConfig;

/**
 * TorneRo 配置属性, 前缀 tornero
 *
 */
@ConfigurationProperties(prefix = "tornero")
public class TorneRoConfigurationProperties extends ServerParamConfig {

    private String host = "0.0.0.0";
    private int port = 8080;
    private int ioThread = 0;
    private boolean annoParamAutoBind = false;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getIoThread() {
        return ioThread;
    }

    public void setIoThread(int ioThread) {
        this.ioThread = ioThread;
    }

    public boolean isAnnoParamAutoBind() {
        return annoParamAutoBind;
    }

    public void setAnnoParamAutoBind(boolean annoParamAutoBind) {
        this.annoParamAutoBind = annoParamAutoBind;
    }

}
