package top.tornero.gateway;

/**
 * 网关
 *
 */
public class Gateway {

}
