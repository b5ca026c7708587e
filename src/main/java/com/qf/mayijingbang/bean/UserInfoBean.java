/*
 * Mutable holder of the signed-in account, with getters and setters for the session (token,
 * userId), the credentials, the third-party identity and the profile. thirdPartyType, userName and
 * gender have setters only, so they are written into the stored copy but never read back through
 * this class. The setters keep values as given and do no encoding.
 */
package com.qf.mayijingbang.bean;

/**
 * The signed-in user, kept by SpUtil under "USER_INFO". loginAccount, pwd and unionId are stored Base64-encoded.
 */
public class UserInfoBean {

    /**
     * Null until set, like every String field of a new object; userId and thirdPartyType start at
     * 0.
     */
    private String token;
    private int userId;
    private String loginAccount;
    private String pwd;
    private String unionId;
    private int thirdPartyType;
    private String nickname;
    private String headUrl;
    private String userName;
    private String gender;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    /**
     * Stored unchanged, so the caller must pass the value already Base64-encoded; the same holds
     * for setPwd and setUnionId.
     */
    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setThirdPartyType(int thirdPartyType) {
        this.thirdPartyType = thirdPartyType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
