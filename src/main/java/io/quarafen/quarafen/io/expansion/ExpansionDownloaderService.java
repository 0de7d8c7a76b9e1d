/*
 * Configures the expansion downloader by giving DownloaderService, through these overrides, its
 * license salt, its public key and the class name of the alarm receiver.
 */
package io.quarafen.quarafen.io.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionDownloaderService extends DownloaderService {

    //
    // Public key belonging to the publisher account
    //
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    //
    // Salt used by the downloader's license obfuscation
    //
    public static final byte[] SALT = new byte[]{
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    @Override
    public byte[] getSALT() {
        // This returns the shared static array itself, so a change made through any caller is seen
        // by every later call.
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return ExpansionAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
}
