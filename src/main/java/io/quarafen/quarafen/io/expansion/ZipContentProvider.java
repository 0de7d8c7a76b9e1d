package io.quarafen.quarafen.io.expansion;

import android.net.Uri;

import com.android.vending.expansion.zipfile.APEZProvider;

import java.io.File;

public class ZipContentProvider extends APEZProvider {

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    /**
     * Must match the authority the provider is registered under in the manifest, or built URIs
     * resolve to nothing.
     */
    private static final String AUTHORITY = "io.quarafen.quarafen.provider";

    static public Uri buildUri(String pathIntoApk) {
        return Uri.parse("content://" + AUTHORITY + File.separator + pathIntoApk);
    }
}
