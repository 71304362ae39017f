/*
 * Server-wide parameters; maxContentLength is the byte cap given to netty's HttpObjectAggregator,
 * with a default of 1024 * 1024 = 1048576 bytes.
 */
package top.tornero.core.config;

/**
 * 服务器参数配置
 *
 */
public class ServerParamConfig {

    /**
     * 请求体最大长度, 超出时返回 413
     */
    private int maxContentLength = 1024 * 1024;

    public int getMaxContentLength() {
        return maxContentLength;
    }

    public void setMaxContentLength(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

}
