package top.tornero.http.session;

/**
 * session 管理器
 *
 */
public interface SessionManager {

    /**
     * @return id 对应的 session, 不存在时为 null
     */
    HttpSession getSession(String id);

    HttpSession createSession();

}
