/*
 * Collects the details for a new account. The affiliate is fixed at construction, while the
 * identity provider, promo, name, email and password are set afterwards through separate setters
 * and read back through getters. No setter validates its input, so null or empty values are stored
 * as given.
 */
package valvavan;

public class SignUpUserInfo {

    private final String affiliate;

    /**
     * Defaults to UNKNOWN, so getIdentityProvider returns null only if a caller explicitly sets
     * null.
     */
    private ValvavanSession.IdentityProvider identityProvider = ValvavanSession.IdentityProvider.UNKNOWN;

    private String promo;

    private String firstName;
    private String lastName;

    private String email;

    private String password;

    public SignUpUserInfo(String affiliate) {
        this.affiliate = affiliate;
    }

    public String getAffiliate() {
        return affiliate;
    }

    public void setIdentityProvider(ValvavanSession.IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    public ValvavanSession.IdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    /** Used to specify the promotion for a new account. */
    public void setPromo(String promo) {
        this.promo = promo;
    }

    public String getPromo() {
        return promo;
    }

    /** Used to specify the user's first and last name. */
    public void setName(String first, String last) {
        // Both parts are replaced together, so passing null for one clears it.
        this.firstName = first;
        this.lastName = last;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** Used to specify the user's email address. */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** Used to specify a password for a new account. */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password appears only as eight asterisks when set, or as null when unset, so neither
        // its length nor its content is printed. Every other field is printed as stored.
        return
            "[" +
            "\naffiliate:" + affiliate +
            "\nidentityProvider:" + identityProvider +
            "\npromo:" + promo +
            "\nfirstName:" + firstName +
            "\nlastName:" + lastName +
            "\nemail:" + email +
            "\npassword:" + (password == null ? null : "********") +
            "\n]";
    }

}
