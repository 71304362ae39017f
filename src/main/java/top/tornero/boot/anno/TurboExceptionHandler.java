package top.tornero.boot.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * <p> TurboExceptionHandler注解
 * <p> 用于标记异常处理器
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface TurboExceptionHandler {

    /**
     * 用于表示容器对象名称
     * @return 容器对象名称
     */
    @AliasFor(annotation = Component.class)
    String value() default "";

}
