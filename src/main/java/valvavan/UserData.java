package valvavan;

import com.valvavan.util.NativeCallback;
import com.valvavan.util.UpLog;

/**
 * The UserData class encapsulates information about the currently signed-in user. This includes
 * information such as the user's first and last names, email address, billing information,
 * and such.
 */

public class UserData {

    /**
     * Instances are created and filled by native code. Each group of fields keeps its default
     * (null, false or 0) until its setter has been called.
     */
    private static final String TAG = "UserData";

    // Epoch milliseconds of 0001-01-01T00:00:00Z, treated as an unset date
    private static final long UNSET_DATE_MILLIS = - 62135596800000L;

    private String email;
    private String firstName;
    private String lastName;
    private long asOf;
    private String analyticsId;
    private boolean hasSharedContent;
    private long promotionEnd;
    private long trialEnd;
    private boolean eligibleForTrial;
    private long accountSize;
    private final UserId userId;
    private boolean optedIntoAnalytics;
    private boolean optedIntoMarketing;
    private long lastReviewed;

	@NativeCallback
	private UserData(long userId) {
        // The native layer passes the raw long user id.
        UpLog.debug(TAG, "constructor UserData, userId [" + userId + "]");
        this.userId = UserId.fromLong(userId);
    };

    @NativeCallback
    private void setUserInfo(String email, String firstName, String lastName, long asOf) {
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.asOf = asOf;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public long getAsOf() {
		return asOf;
	}

    @NativeCallback
    private void setUserStateInfo(String analyticsId, boolean hasSharedContent) {
		this.analyticsId = analyticsId;
		this.hasSharedContent = hasSharedContent;
	}

	/**
	 * Returns the analytics ID for the user.
	 * <p>
	 * Null could possibly be returned as the analytics id.
	 * @return the analytics ID
	 */
	public String getAnalyticsId() {
		return analyticsId;
	}

	/**
	 * Returns true if the user "has shared content", false otherwise. This indicates whether they
	 * have previously shared files to other people.
	 *
	 * @return true if the user has shared content, false otherwise
	 */
	public boolean hasSharedContent() {
		return hasSharedContent;
	}

    @NativeCallback
    private void setUserBillingInfo(long promotionEnd, long trialEnd, boolean eligibleForTrial, long accountSize) {
		// The end dates are epoch milliseconds, as the getters describe.
		this.promotionEnd = promotionEnd;
		this.trialEnd = trialEnd;
		this.eligibleForTrial = eligibleForTrial;
		this.accountSize = accountSize;
	}

    @NativeCallback
    private void setPrivacySettings(boolean optedIntoAnalytics, boolean optedIntoMarketing, long lastReviewed) {
        this.optedIntoAnalytics = optedIntoAnalytics;
        this.optedIntoMarketing = optedIntoMarketing;
        this.lastReviewed = lastReviewed;
    }

    /**
     * Returns the millisecond time format epoch of when promotion credits expire.
     */
    public long getPromotionEnd() {
        return this.promotionEnd;
    }

    /**
     * Returns the millisecond time format epoch of when the user's trial expires.
     */
	public long getTrialEnd() {
		return this.trialEnd;
	}

	/**
	 * If true, the user is eligible to start a trial.
	 */
	public boolean isEligibleForTrial() {
		return this.eligibleForTrial;
	}
	/**
	 * Returns the size of this user's account.
	 */
	public long getAccountSize() {
		return this.accountSize;
	}

	public UserId getUserId() {
	    return userId;
    }

    public boolean isOptedIntoAnalytics() {
        return optedIntoAnalytics;
    }

    public boolean isOptedIntoMarketing() {
        return optedIntoMarketing;
    }

    public long getLastReviewed() {
        return lastReviewed;
    }

    public boolean isLastReviewedUnset() {
        // Both 0 and UNSET_DATE_MILLIS count as never reviewed, so either zero-value convention
        // reads the same.
        return (lastReviewed == 0 || lastReviewed == UNSET_DATE_MILLIS);
    }

    @Override
    public String toString() {
        // The output includes the email and the first and last names.
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append(" [");
        sb.append(" userId: '").append(userId);
        sb.append(" email: '").append(email);
        sb.append(" firstName: ").append(firstName);
        sb.append(" lastName: ").append(lastName);
        sb.append(" asOf: ").append(asOf);
        sb.append(" analyticsId: ").append(analyticsId);
        sb.append(" hasSharedContent: ").append(hasSharedContent);
        sb.append(" promotionEnd: ").append(promotionEnd);
        sb.append(" trialEnd: ").append(trialEnd);
        sb.append(" eligibleForTrial: ").append(eligibleForTrial);
        sb.append(" accountSize: ").append(accountSize);
        sb.append(" optedIntoAnalytics: ").append(optedIntoAnalytics);
        sb.append(" optedIntoMarketing: ").append(optedIntoMarketing);
        sb.append(" lastReviewed: ").append(lastReviewed);
        sb.append(']');

        return sb.toString();
    }
}
