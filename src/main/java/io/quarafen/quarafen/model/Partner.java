package io.quarafen.quarafen.model;

import io.quarafen.quarafen.R;
import io.realm.RealmObject;

/**
 * Realm model that holds only a partner key. The lookups below map that key to a logo and a
 * display name.
 */
public class Partner extends RealmObject {

    public static final String QUARAFEN = "quarafen";
    public static final String EVER_SKINCARE = "ever_skincare";
    public static final String STELLA_DOT = "stella_dot";
    public static final String KEEP_COLLECTIVE = "keep_collective";

    private String key;

    public Partner() {

    }

    public Partner(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * A null or unrecognized key falls back to the Quarafen logo, so every path returns a drawable.
     */
    public int getLogoResource() {
        if (key != null) {
            switch (key) {
                case QUARAFEN:
                    return R.drawable.partner_gallery_logo_quarafen;
                case EVER_SKINCARE:
                    return R.drawable.partner_gallery_logo_ever;
                case STELLA_DOT:
                    return R.drawable.partner_gallery_logo_stella;
                case KEEP_COLLECTIVE:
                    return R.drawable.partner_gallery_logo_keep;
            }
        }
        return R.drawable.partner_gallery_logo_quarafen;
    }

    /**
     * A null or unrecognized key gives an empty string, never null.
     */
    public String getDisplayName() {
        if (key != null) {
            switch (key) {
                case QUARAFEN:
                    return "Quarafen";
                case EVER_SKINCARE:
                    return "EVER";
                case STELLA_DOT:
                    return "Stella & Dot";
                case KEEP_COLLECTIVE:
                    return "Keep Collective";
            }
        }
        return"";
    }

    /**
     * Matches by substring anywhere in the link, testing the Stella & Dot patterns first. Returns
     * null for a null or unmatched link, and never returns QUARAFEN or EVER_SKINCARE.
     */
    public static String fromLink(String link) {
        String partnerKey = null;
        if (link != null) {
            if (link.contains("stelladot.com/ts") || link.contains("stelladot.com/sites")) {
                return STELLA_DOT;
            } else if (link.contains("keepcollective.com/soc")) {
                return KEEP_COLLECTIVE;
            }
        }
        return partnerKey;
    }
}
