package io.quarafen.quarafen.model;

import android.content.Context;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * Realm entry for one emoji. FREQUENTLY_USED is not a stored category; it is selected by the
 * frequentlyUsed flag instead of the category field.
 */
public class Emoji extends RealmObject {
    @PrimaryKey
    private String key;
    private String category;
    private String value;
    private int sortOrder;
    private boolean frequentlyUsed;
    private int usedCount;

    // Order of categories to display. FrequentlyUsed appears first.
    public static final String[] LIST_ORDER = {"FrequentlyUsed", "People", "Nature", "Foods", "Activity", "Places", "Objects", "Symbols", "Flags"};
    public static final String FREQUENTLY_USED = "FrequentlyUsed";

    /**
     * These names must equal the stored category values and the entries of LIST_ORDER, because the
     * queries and the switch compare them directly.
     */
    public static final String PEOPLE = "People";
    public static final String NATURE = "Nature";
    public static final String FOODS = "Foods";
    public static final String ACTIVITY = "Activity";
    public static final String PLACES = "Places";
    public static final String OBJECTS = "Objects";
    public static final String SYMBOLS = "Symbols";
    public static final String FLAGS = "Flags";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isFrequentlyUsed() {
        return frequentlyUsed;
    }

    public void setFrequentlyUsed(boolean frequentlyUsed) {
        this.frequentlyUsed = frequentlyUsed;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public static String getCategoryTitle(String category, Context context)
    {
        // A category that fails the check returns "", and an unknown one gets the generic emoji
        // title.
        if(!TextUtils.safeNullCheck(category))
            return "";

        switch(category)
        {
            case Emoji.FREQUENTLY_USED:
                category = context.getString(R.string.reactions_section_frequently_used);
                break;

            case Emoji.PEOPLE:
                category = context.getString(R.string.reactions_section_people);
                break;

            case Emoji.NATURE:
                category = context.getString(R.string.reactions_section_nature);
                break;

            case Emoji.FOODS:
                category = context.getString(R.string.reactions_section_foods);
                break;

            case Emoji.ACTIVITY:
                category = context.getString(R.string.reactions_section_activity);
                break;

            case Emoji.PLACES:
                category = context.getString(R.string.reactions_section_places);
                break;

            case Emoji.OBJECTS:
                category = context.getString(R.string.reactions_section_objects);
                break;

            case Emoji.SYMBOLS:
                category = context.getString(R.string.reactions_section_symbols);
                break;

            case Emoji.FLAGS:
                category = context.getString(R.string.reactions_section_flags);
                break;
            default:
                category = context.getString(R.string.emoji);
        }

        return category;
    }

    public static Emoji findByKey(String key, Realm realm)
    {
        if(realm == null || realm.isClosed() || !TextUtils.safeNullCheck(key))
            return null;

        return realm.where(Emoji.class).equalTo("key", key).findFirst();
    }

    public static Emoji findByValue(String value, Realm realm)
    {
        if(realm == null || realm.isClosed() || !TextUtils.safeNullCheck(value))
            return null;

        return realm.where(Emoji.class).equalTo("value", value).findFirst();
    }

    public static RealmResults<Emoji> findAll(Realm realm)
    {
        // A null category and a null search apply no filter, so this returns every emoji sorted by
        // sortOrder ascending.
        return findAllByCategory(null, null, realm);
    }

    public static RealmResults<Emoji> findAllByCategory(String category, String search, Realm realm)
    {
        // Returns null, not an empty result, when the Realm is unusable, so callers must check for
        // it.
        if(realm == null || realm.isClosed())
            return null;

        // for Frequently Used, find all emoji flagged as frequently used, and sort them by usedCount, descending.
        String sortField = "sortOrder";
        // These defaults apply to every category except FREQUENTLY_USED, which replaces both
        // below.
        Sort sortOrder = Sort.ASCENDING;

        RealmQuery<Emoji> emojiQuery = realm.where(Emoji.class);
        if(TextUtils.safeNullCheck(category))
        {
            if(FREQUENTLY_USED.equals(category))
            {
                emojiQuery.equalTo("frequentlyUsed", true);
                sortField = "usedCount";
                sortOrder = Sort.DESCENDING;
            }
            else
                emojiQuery.equalTo("category", category);

        }

        // The search is a substring match on key and is combined with the category filter.
        if(TextUtils.safeNullCheck(search))
            emojiQuery.contains("key", search);

        return emojiQuery.findAllSorted(sortField, sortOrder);
    }

    /**
     * Filters the same way as findAllByCategory but ignores search. Returns 0 when the Realm is
     * unusable.
     */
    public static long countAllByCategory(String category, Realm realm)
    {
        if(realm == null || realm.isClosed())
            return 0;

        RealmQuery<Emoji> emojiQuery = realm.where(Emoji.class);
        if(TextUtils.safeNullCheck(category))
        {
            if(FREQUENTLY_USED.equals(category))
                emojiQuery.equalTo("frequentlyUsed", true);
            else
                emojiQuery.equalTo("category", category);

        }

        return emojiQuery.count();
    }
}
