package cn.drabeto.sdk.login;

/**
 * What a finished login hands to the game: the platform user id, the name and the token.
 */
public class QdLoginResult {
    public String userId;
    public String userName;
    public String token;
    public String expiresIn;
    public String isBindPhone;
    public String loginType;

    public QdLoginResult(String userId, String userName, String token, String expiresIn,
                         String isBindPhone, String loginType) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
        this.expiresIn = expiresIn;
        this.isBindPhone = isBindPhone;
        this.loginType = loginType;
    }
}
