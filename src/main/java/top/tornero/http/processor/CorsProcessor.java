package top.tornero.http.processor;

/**
 * 跨域处理器
 *
 */
public class CorsProcessor {

    /**
     * 跨域配置
     */
    public static class Config {

    }

}
