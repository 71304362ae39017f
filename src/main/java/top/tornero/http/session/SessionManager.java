package top.tornero.http.session;

import java.util.Map;

/**
 * session 管理器, session 为按名称保存的属性
 *
 */
public interface SessionManager {

    /**
     * @return id 对应的 session, 不存在时为 null
     */
    Map<String, Object> getSession(String id);

    /**
     * @return 新 session 的 id
     */
    String createSession();

}
