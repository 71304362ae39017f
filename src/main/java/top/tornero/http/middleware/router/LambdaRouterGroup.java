package top.tornero.http.middleware.router;

/**
 * Lambda 路由组
 *
 */
public abstract class LambdaRouterGroup {

}
