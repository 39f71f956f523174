/*
 * Holds the values one login sends; each setter stores its argument as given, without trimming,
 * checking or copying, so null or an empty string comes back unchanged from the matching getter
 * and any validation must happen around this class.
 */
package calrorel.spt.fm995.form;

/**
 * Username, password and push token id for a login; each stays null until set.
 */
public class LoginForm extends BaseForm {

    private String loginUsername;
    private String loginPassword;
    private String loginTokenId;


    public String getLoginUsername() {
        return loginUsername;
    }

    public void setLoginUsername(String loginUsername) {
        this.loginUsername = loginUsername;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getLoginTokenId() {
        return loginTokenId;
    }

    public void setLoginTokenId(String loginTokenId) {
        this.loginTokenId = loginTokenId;
    }

}
