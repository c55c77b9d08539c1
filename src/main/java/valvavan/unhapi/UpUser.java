/*
 * Final value class holding a user's first and last name, email addresses and referral code. All
 * are set once in the constructor and read through getters.
 */
package valvavan.unhapi;

import java.util.Collections;
import java.util.List;

public final class UpUser {
    private final String firstName;
    private final String lastName;
    private final List<String> emails;
    private final String referralCode;

    public UpUser(String firstName, String lastName, List<String> emails, String referralCode) {
        this.firstName = firstName;
        this.lastName = lastName;
        // A null email list becomes an empty list, so getEmails and toString can iterate without a
        // null check. A non-null list is kept as the same reference.
        this.emails = (emails == null) ? Collections.<String>emptyList() : emails;
        this.referralCode = referralCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public List<String> getEmails() {
        return emails;
    }

    public String getReferralCode() {
        return referralCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UpUser:[")
            .append(" first: '").append(firstName)
            .append("', last: '").append(lastName)
            .append("', referral code: '").append(referralCode)
            .append("', email: [");
        // Each address is followed by ", ", so a separator is left before the closing bracket. For
        // example, two addresses a and b give "a, b, ]".
        for (String email : emails) {
            sb.append(email)
                .append(", ");
        }
        sb.append(']');
        return sb.toString();
    }
}
