package top.tornero.http.session;

/**
 * session 管理器
 *
 */
public interface SessionManager {

}
