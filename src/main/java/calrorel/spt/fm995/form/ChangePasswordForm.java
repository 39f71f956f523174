/*
 * Holds the username, current password and new password for a password change, each as a plain
 * string. The current-password accessors are named getCurrentPassword and setCurrentPassword,
 * without the login prefix the other two pairs use.
 */
package calrorel.spt.fm995.form;

public class ChangePasswordForm extends BaseForm {

    private String loginUsername;
    private String loginCurrentPassword;
    private String loginNewPassword;


    public String getLoginUsername() {
        return loginUsername;
    }

    public void setLoginUsername(String loginUsername) {
        this.loginUsername = loginUsername;
    }

    /**
     * This accessor pair exposes the loginCurrentPassword field under the property name
     * currentPassword, so code that refers to the property by name must use that shorter name.
     */
    public String getCurrentPassword() {
        return loginCurrentPassword;
    }

    public void setCurrentPassword(String loginCurrentPassword) {
        this.loginCurrentPassword = loginCurrentPassword;
    }

    public String getLoginNewPassword() {
        return loginNewPassword;
    }

    public void setLoginNewPassword(String loginNewPassword) {
        this.loginNewPassword = loginNewPassword;
    }

}
