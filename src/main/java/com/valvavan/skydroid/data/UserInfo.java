/*
 * Holds a user's name, email, referral code and id, with a creation time used to decide when the
 * data is stale. Equality and hashing use the id alone, while ordering uses the first name. The
 * name shown falls back to whichever part is present, or a localized generic label.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.util.Preconditions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import valvavan.UserId;
import valvavan.unhapi.UpUser;

public final class UserInfo extends DataItem {

    private static final String TAG = UserInfo.class.getSimpleName();

    private final UserId userId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String referralCode;

    /**
     * Set to the creation time; needsCheckForUpdate measures age from this value.
     */
    private long lastUpdatedTimestamp;

    /**
     * 30 minutes, i.e. 1,800,000 ms.
     */
    private static final long MIN_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    public UserInfo(String firstName, String lastName, String email) {
        this(firstName, lastName, email, null, null);
    }

    public UserInfo(String firstName, String lastName, String email, UserId userId, String referralCode) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.referralCode = referralCode;
        // A null id is replaced by UserId.fromLong(0), so equals and hashCode can call the id
        // without a null check.
        this.userId = userId == null ? UserId.fromLong(0) : userId;
        this.lastUpdatedTimestamp = System.currentTimeMillis();
    }

    public boolean needsCheckForUpdate() {
        // True only once strictly more than 30 minutes have passed since the timestamp, e.g. 31
        // minutes after creation.
        return (System.currentTimeMillis() - lastUpdatedTimestamp) > MIN_UPDATE_INTERVAL;
    }

    public boolean isGhostUser() {
        // A user with neither first nor last name counts as a ghost, matching the case where
        // getName shows the generic label.
        return firstName == null && lastName == null;
    }

    public UserId getUserId() {
        return userId;
    }

    @Override
    public String getName() {
        // With both parts present the result is "First Last"; with one missing only the other is
        // returned.
        if (firstName == null && lastName == null) {
            return SkydroidApplication.getInstance().getString(R.string.contact_generic_user);
        } else if (firstName == null) {
            return lastName;
        } else if (lastName == null) {
            return firstName;
        } else {
            return firstName + " " + lastName;
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public static UserInfo fromUpUser(UpUser upUser, UserId userId) {
        Preconditions.checkNotNull(upUser);
        List<String> emails = upUser.getEmails();
        // Takes the first email from the list, or null when the list is empty; upUser must not be
        // null.
        String email = emails.size() > 0 ? emails.get(0) : null;
        return new UserInfo(upUser.getFirstName(), upUser.getLastName(), email, userId, upUser.getReferralCode());
    }

    @Override
    public String toString() {
        return new StringBuffer("User")
                .append("[id:")
                .append(userId)
                .append(", First: '")
                .append(getFirstName())
                .append("', Last: '")
                .append(getLastName())
                .append("', email: '")
                .append(getEmail())
                .append("]")
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UserInfo) {
            // Users with the same id are equal even when their names or emails differ.
            return ((UserInfo) obj).userId.equals(userId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public int compareTo(DataItem other) {
        if (this == other) {
            return 0;
        }

        if (other instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) other;

            // Orders by first name with users who have none placed after those who do, e.g. "Ann"
            // before a user with a null first name, and two nameless users compare equal.
            if (getFirstName() == null
                    && userInfo.getFirstName() == null) {
                return 0;
            } else if (getFirstName() == null) {
                return 1;
            } else if (userInfo.getFirstName() == null) {
                return -1;
            }

            return getFirstName().compareTo(userInfo.getFirstName());
        } else if (other == null) {
            throw new IllegalArgumentException("cannot compare item which is null");
        } else {
            throw new IllegalArgumentException("cannot compare item which is not User" + ": " + other.getClass());
        }
    }
}
