/*
 * Router that builds routes by reflection from RequestPath-annotated controllers. It invokes each
 * route either with only the HttpContext or, when annoParamAutoBind is set, with every parameter
 * filled from the query string or the JSON body.
 */
package top.tornero.http.middleware.router;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import top.tornero.commons.anno.RequestPath;
import top.tornero.http.context.HttpContext;

/**
 * <p> 注解类路由管理器
 * <p> 控制器类上的 {@link RequestPath} 为路径前缀, 方法上的为子路径及请求方法
 *
 */
public class AnnoRouterManager extends RouterManager {

    /**
     * 查询参数的值为列表, 单个值时展开
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS);

    /**
     * 为 true 时按参数类型绑定, 否则方法仅接收 {@link HttpContext}
     */
    private final boolean annoParamAutoBind;

    public AnnoRouterManager(boolean annoParamAutoBind) {
        this.annoParamAutoBind = annoParamAutoBind;
    }

    public void addController(Object bean, Class<?> clazz) {
        // The class must carry RequestPath. getMethods also lists inherited public methods, and a
        // later method with the same key replaces an earlier one.
        String prefix = clazz.getAnnotation(RequestPath.class).value();
        for (Method method : clazz.getMethods()) {
            RequestPath path = method.getAnnotation(RequestPath.class);
            if (path != null) {
                // For example, method "POST", prefix "/user" and value "/add" give "POST
                // /user/add"; the method text must be upper case to equal netty's method name.
                routes.put(path.method() + " " + prefix + path.value(), ctx -> call(bean, method, ctx));
            }
        }
    }

    private Object call(Object bean, Method method, HttpContext ctx) throws Exception {
        // Without auto-binding, the method must accept exactly one HttpContext.
        Object[] args = {ctx};
        if (annoParamAutoBind) {
            Class<?>[] types = method.getParameterTypes();
            args = new Object[types.length];
            String body = ctx.getRequest().content().toString(StandardCharsets.UTF_8);
            for (int i = 0; i < types.length; i++) {
                // Every non-context parameter is filled from the whole body when it is non-empty,
                // otherwise from the query map. For example, ?id=5 becomes a one-element list that
                // binds to id=5 through single-value unwrapping.
                args[i] = types[i] == HttpContext.class ? ctx
                        : body.isEmpty() ? MAPPER.convertValue(ctx.getQueryParams(), types[i]) : MAPPER.readValue(body, types[i]);
            }
        }
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            // 解开反射包装, 抛出路由自身的异常
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) e.getCause();
        }
    }

}
