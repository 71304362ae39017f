package top.tornero.boot.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * <p> TorneRoSocket注解
 * <p> 用于标记 WebSocket
 * <p> 标记的 WebSocket 类仅支持一个
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface TorneRoSocket {

    /**
     * 用于表示容器对象名称
     * @return 容器对象名称
     */
    @AliasFor(annotation = Component.class)
    String value() default "";

    /**
     * WebSocket 路径正则表达式
     * @return path
     */
    String path() default "/(.*)";

    /**
     * 是否使用 {@link java.util.concurrent.ForkJoinPool} 并行处理消息
     * @return 是否启用, 默认不启用
     */
    boolean useForkJoin() default false;

    /**
     * useForkJoin为true时生效, ForkJoinPool线程数
     * @return 线程数, 默认为运行时逻辑核心数
     */
    int forkJoinThreadNum() default -1;

}
