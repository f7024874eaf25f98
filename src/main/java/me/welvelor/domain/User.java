/*
 * Plain data holder for an account's login name, password, session token and pid.
 */
package me.welvelor.domain;

import lombok.Data;

@Data
public class User {
    private String username;
    private String password;
    private String token;
    private String pid;
}
