/*
 * Runtime-retained annotation that is read by reflection to build route keys for controllers.
 */
package top.tornero.commons.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> RequestPath注解
 * <p> 标记在控制器类上表示路径前缀, 标记在方法上表示子路径及请求方法
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestPath {

    // Appended directly to the class prefix with no separator added, so "/user" plus "/info" gives
    // "/user/info".
    String value() default "";

    /**
     * 请求方法, 仅方法上生效
     */
    String method() default "GET";

}
