package me.welvelor.service;

/**
 * Checks the credentials against the remote login service.
 */
public interface UserService {
    /**
     * @param username
     * @param password
     * @return login successfully or not : "success" "wrongPID" "wrongUserNameOrPassword" "noInfo" "failure"
     */
    String userLogin(String username, String password);
}
