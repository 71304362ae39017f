package top.tornero.http.middleware.router;

/**
 * Lambda 类路由管理器
 *
 */
public class LambdaRouterManager extends RouterManager {

    /**
     * 添加路由组的全部路由
     * @param group 路由组
     */
    public void addGroup(LambdaRouterGroup group) {
        routes.putAll(group.routes);
    }

}
