// Stand-in for the recipient-chips library (android-chips API), whose com.chips build is not
// served: one contact destination (an e-mail address) with its display name.
package com.chips;

public class RecipientEntry {
    public static final int ENTRY_TYPE_PERSON = 0;
    /** Contact id of an entry typed by the user rather than found among the contacts. */
    public static final int GENERATED_CONTACT = -2;

    private final String displayName;
    private final String destination;
    private final int destinationType;
    private final String destinationLabel;
    private final long contactId;
    private final long dataId;
    private final boolean isValid;

    private RecipientEntry(String displayName, String destination, int destinationType,
                           String destinationLabel, long contactId, long dataId, boolean isValid) {
        this.displayName = displayName;
        this.destination = destination;
        this.destinationType = destinationType;
        this.destinationLabel = destinationLabel;
        this.contactId = contactId;
        this.dataId = dataId;
        this.isValid = isValid;
    }

    /** An entry for text the user typed: the destination is the text, the name is empty. */
    public static RecipientEntry constructFakeEntry(String address, boolean isValid) {
        return new RecipientEntry(address, address, 0, null, GENERATED_CONTACT, GENERATED_CONTACT, isValid);
    }

    public static RecipientEntry constructTopLevelEntry(String displayName, String destination,
                                                        int destinationType, String destinationLabel,
                                                        long contactId, long dataId) {
        return new RecipientEntry(displayName, destination, destinationType, destinationLabel,
                contactId, dataId, true);
    }

    public int getEntryType() {
        return ENTRY_TYPE_PERSON;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    public int getDestinationType() {
        return destinationType;
    }

    public String getDestinationLabel() {
        return destinationLabel;
    }

    public long getContactId() {
        return contactId;
    }

    public long getDataId() {
        return dataId;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return displayName + " <" + destination + ">";
    }
}
