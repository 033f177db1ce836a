package app.auth;

/**
 * login flow listener
 */
public interface LoginFlowListener{

}
