// Stand-in for the recipient-chips library (android-chips API), whose com.chips build is not
// served: suggests contacts whose name or e-mail address matches the typed text, read from the
// device's contacts provider.
package com.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    public static final int QUERY_TYPE_EMAIL = 0;
    public static final int QUERY_TYPE_PHONE = 1;
    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    private static final String[] EMAIL_PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email._ID,
    };

    /** Told whenever the suggestion list changes. */
    public interface EntriesUpdatedObserver {
        void onChanged(List<RecipientEntry> entries);
    }

    /** One row read from the contacts provider, before it becomes a {@link RecipientEntry}. */
    protected static class TemporaryEntry {
        public final String displayName;
        public final String destination;
        public final int destinationType;
        public final String destinationLabel;
        public final long contactId;
        public final long dataId;

        public TemporaryEntry(String displayName, String destination, int destinationType,
                              String destinationLabel, long contactId, long dataId) {
            this.displayName = displayName;
            this.destination = destination;
            this.destinationType = destinationType;
            this.destinationLabel = destinationLabel;
            this.contactId = contactId;
            this.dataId = dataId;
        }
    }

    private final Context context;
    private final int queryType;
    private final int preferredMaxResultCount;
    private DropdownChipLayouter dropdownChipLayouter;
    private EntriesUpdatedObserver entriesUpdatedObserver;
    private List<RecipientEntry> entries;
    /** The text the current suggestions were found for. */
    protected CharSequence currentConstraint;

    public BaseRecipientAdapter(Context context) {
        this(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, QUERY_TYPE_EMAIL);
    }

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount) {
        this(context, preferredMaxResultCount, QUERY_TYPE_EMAIL);
    }

    public BaseRecipientAdapter(int queryType, Context context) {
        this(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, queryType);
    }

    public BaseRecipientAdapter(int queryType, Context context, int preferredMaxResultCount) {
        this(context, preferredMaxResultCount, queryType);
    }

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryType) {
        this.context = context;
        this.preferredMaxResultCount = preferredMaxResultCount;
        this.queryType = queryType;
    }

    public Context getContext() {
        return context;
    }

    public int getQueryType() {
        return queryType;
    }

    public void setDropdownChipLayouter(DropdownChipLayouter dropdownChipLayouter) {
        this.dropdownChipLayouter = dropdownChipLayouter;
    }

    public DropdownChipLayouter getDropdownChipLayouter() {
        if (dropdownChipLayouter == null) {
            dropdownChipLayouter = new DropdownChipLayouter(LayoutInflater.from(context), context);
        }
        return dropdownChipLayouter;
    }

    public void registerUpdateObserver(EntriesUpdatedObserver observer) {
        entriesUpdatedObserver = observer;
    }

    /** The current suggestions, or null before the first search. */
    public List<RecipientEntry> getEntries() {
        return entries;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null) {
                    // The field's text is below the threshold (or cleared): no search, no results.
                    return results;
                }
                List<RecipientEntry> found = searchContacts(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                currentConstraint = constraint;
                // Only a search that ran updates the suggestions.
                if (results.values != null) {
                    updateEntries((List<RecipientEntry>) results.values);
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue instanceof RecipientEntry
                        ? ((RecipientEntry) resultValue).getDestination() : super.convertResultToString(resultValue);
            }
        };
    }

    private List<RecipientEntry> searchContacts(CharSequence constraint) {
        LinkedHashMap<Long, List<RecipientEntry>> entryMap = new LinkedHashMap<>();
        List<RecipientEntry> nonAggregatedEntries = new ArrayList<>();
        Set<String> existingDestinations = new HashSet<>();
        // Only e-mail searches run in this stub, so an adapter made with QUERY_TYPE_PHONE always
        // gets an empty list, unlike the library, which searches phone numbers for that query
        // type.
        if (constraint != null && constraint.length() > 0 && queryType == QUERY_TYPE_EMAIL) {
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                    Uri.encode(constraint.toString()));
            Cursor cursor = null;
            try {
                // Only the device's contacts provider is queried here, unlike the library, which
                // also searches the contact directories it finds for further results.
                cursor = context.getContentResolver().query(uri, EMAIL_PROJECTION, null, null, null);
                while (cursor != null && cursor.moveToNext()
                        && existingDestinations.size() < preferredMaxResultCount) {
                    putOneEntry(new TemporaryEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                                    cursor.getString(3), cursor.getLong(4), cursor.getLong(5)),
                            true, entryMap, nonAggregatedEntries, existingDestinations);
                }
            } catch (RuntimeException e) {
                // No contacts provider or no permission to read it: no suggestions.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        List<RecipientEntry> result = new ArrayList<>();
        for (List<RecipientEntry> contactEntries : entryMap.values()) {
            result.addAll(contactEntries);
        }
        result.addAll(nonAggregatedEntries);
        return result;
    }

    /**
     * Adds one provider row: rows of the same contact are grouped together, a destination already
     * seen is skipped.
     */
    protected void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
                               LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                               List<RecipientEntry> nonAggregatedEntries,
                               Set<String> existingDestinations) {
        if (!existingDestinations.add(entry.destination)) {
            return;
        }
        // Every row becomes a top-level entry in this stub, unlike the library, which makes later
        // rows of a contact already seen into second-level entries under the first one.
        RecipientEntry recipientEntry = RecipientEntry.constructTopLevelEntry(entry.displayName,
                entry.destination, entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId);
        if (!isAggregatedEntry) {
            nonAggregatedEntries.add(recipientEntry);
            return;
        }
        List<RecipientEntry> contactEntries = entryMap.get(entry.contactId);
        if (contactEntries == null) {
            contactEntries = new ArrayList<>();
            entryMap.put(entry.contactId, contactEntries);
        }
        contactEntries.add(recipientEntry);
    }

    /** Replaces the suggestions and tells the observer and the list. */
    protected void updateEntries(List<RecipientEntry> newEntries) {
        entries = newEntries;
        if (entriesUpdatedObserver != null) {
            entriesUpdatedObserver.onChanged(newEntries);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropdownChipLayouter().bindView(convertView, parent, getItem(position), position,
                DropdownChipLayouter.AdapterType.BASE_RECIPIENT,
                currentConstraint == null ? null : currentConstraint.toString());
    }
}
