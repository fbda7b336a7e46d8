/*
 * The login reply, with getters only. phone and email turn null into "", while id, pwd, ip,
 * username and token return null when the reply lacks them.
 */
package com.raltazo.acebell.bean;

/** data of /user/login.html. */
public class UserInfo {
    private String id;
    private String phone;
    private String email;
    private String pwd;
    private String ip;
    private String username;
    private String token;

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public String getPwd() {
        return pwd;
    }

    public String getIp() {
        return ip;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
