/*
 * Carries the six values of a registration; each setter stores its argument exactly as passed,
 * with no trimming, checking or copying, so validation of required fields, email format or
 * password rules must happen before the values are set or after they are read.
 */
package calrorel.spt.fm995.form;

/**
 * Fields of a new member's registration; each stays null until set.
 */
public class RegisterForm extends BaseForm {

    private String username;
    private String password;
    private String firstname;
    private String lastname;
    private String email;
    /**
     * Kept as a String, so leading zeros or a plus sign in a phone number survive unchanged.
     */
    private String mobile;


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

}
