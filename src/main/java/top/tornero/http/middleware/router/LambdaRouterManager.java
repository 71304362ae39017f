package top.tornero.http.middleware.router;

/**
 * Lambda 类路由管理器
 *
 */
public class LambdaRouterManager extends RouterManager {

    public void addGroup(LambdaRouterGroup group) {
    }

}
