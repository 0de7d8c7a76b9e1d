package io.quarafen.quarafen.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.Toast;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class to handle social interactions
 */

public class SocialUtils {



    // Package names for various apps
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String FACEBOOK_MESSENGER = "com.facebook.orca";
    public static final String TWITTER = "com.twitter.android";
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String WHATSAPP = "com.whatsapp";
    public static final String GROUPME = "com.groupme.android";
    /**
     * Not a package name: this marks "any app" and selects the plain chooser in shareEvent.
     */
    public static final String ALL_AVAILABLE = "all_available";
    /**
     * Not a package name: this is the Settings.Secure key holding the default SMS app's package.
     */
    public static final String SMS_DEFAULT_APPLICATION = "sms_default_application";


    /**
     * Share the app
     *
     * @param context the context (should be an activity)
     */
    public static void shareApp(Context context) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text));
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.open_with)));
    }


    /**
     * Share an event through the given application
     *
     * @param context the context of the application
     * @param app     the application to share the event
     * @param event   the event object
     */
    public static void shareEvent(Context context, String app, Event event) {

        // A null event shares nothing and shows nothing.
        if (event != null) {
            // Get default text to share
            String defaultText = constructDefaultTextToShare(context, event);

            // Create the intent
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));

            // Set text to share
            String shareText;

            // A null app would make the string switch throw NullPointerException, so it is mapped
            // to the "any app" case, which takes the default branch.
            if (app == null) app = ALL_AVAILABLE;

            switch (app) {

                case FACEBOOK:
                    shareText = defaultText + "\n" + event.getShareLinkFacebook();
                    break;

                case WHATSAPP:
                    shareText = defaultText + "\n" + event.getShareLinkWhatsapp();
                    break;

                case TWITTER:
                    // Unlike the other apps, the Twitter text leaves out date and address: it
                    // holds only the invitation line, the handle and the link.
                    String summary = String.format(context.getString(R.string.you_re_invited_to), event.getName()) + " via @hobnobinvites\n";
                    shareText = summary + event.getShareLinkTwitter();
                    break;

                case GROUPME:
                    shareText = defaultText + "\n" + event.getShareLinkGroupme();
                    break;

                case FACEBOOK_MESSENGER:
                    shareText = defaultText + "\n" + event.getShareLinkMessenger();
                    break;

                default:
                    shareText = defaultText + "\n" + event.getShareLink();
            }


            // Add the story behind the event and set the URL which is INCLUDED before
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            // Set the application
            if (ALL_AVAILABLE.equals(app)) {
                shareIntent.setType("text/plain");
            } else if (!hasPackageInstalled(context, app)) {
                // The named app is not installed, so only a toast is shown and nothing is shared.
                Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_LONG).show();
                return;
            } else {
                // Restricting the package means the chooser lists only that app's share targets.
                shareIntent.setPackage(app);
            }

            // Start activity if intent can be handled
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                // The resolveActivity check above prevents ActivityNotFoundException when no app
                // can take the intent.
                context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.open_with)));
            }
        }
    }


    /**
     * Share a Community
     *
     * @param communityId id of community
     */
    public static void shareCommunity(Context context, String communityId) {

        // Safe null check
        if (!TextUtils.safeNullCheck(communityId)) return;

        // Get the instance
        Realm realm = Realm.getDefaultInstance();

        // Get the community
        Community community = Community.findById(communityId, realm);

        // Check if community exists
        if (community != null) {

            // Get share text
            String text;

            // Check if you are the creator
            if (community.isAdmin()) {

                // Organizer
                text = String.format(context.getString(R.string.community_share_text_organizer), community.getName(), community.getShareUrl());

            } else if (community.isJoined()) {

                // Member
                text = String.format(context.getString(R.string.community_share_text_member), community.getName(), community.getShareUrl());

            } else {

                // Non-Member (anonymous)
                text = String.format(context.getString(R.string.community_share_text_anonymous), community.getName(), community.getShareUrl());
            }

            // Set the subject for email
            String subject = community.getName() + " on " + context.getString(R.string.app_name);

            // Create intent ans sources
            Intent intent = new Intent();

            // Create the intent
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // Set subject + Text
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // All community values are copied into strings before the realm is closed below. Realm
            // objects cannot be read once their instance is closed.
            intent.putExtra(Intent.EXTRA_TEXT, text);

            // Start the CHOOSER activity in a resolved intent
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.open_with)));
            }
        }

        // Close the realm
        realm.close();
    }






    /**
     * Construct default share text
     *
     * @param context the context
     * @param event   the event
     * @return text to share
     */
    private static String constructDefaultTextToShare(Context context, Event event) {

        // Create string builder
        StringBuilder builder = new StringBuilder();

        // A null event yields an empty string.
        if (event != null) {

            // Story behind app
            builder.append(String.format(context.getString(R.string.you_re_invited_to), event.getName()));
            if (event.getStartsAt() != null) {
                // Locale.US keeps month names in English whatever the device language, and no year
                // is shown. For example, a start on the fifth of June gives "June 5".
                SimpleDateFormat inFormat = new SimpleDateFormat("MMMM d", Locale.US);
                inFormat.format(event.getStartsAt());
                builder.append(" ").append(context.getString(R.string.on)).append(" ").append(inFormat.format(event.getStartsAt()));
            }

            // Add address if Available
            String address = event.formatLocationForDisplay();
            // The address is appended only when TextUtils.safeNullCheck accepts it. Otherwise the
            // text ends after the name or the date.
            if (TextUtils.safeNullCheck(address)) {
                builder.append(" ").append(context.getString(R.string.at)).append(" ").append(address);
            }
        }

        // Return the share text
        return builder.toString();
    }


    /**
     * Share an {@link Event} by Email.
     * <p/>
     * A flyer is downloaded first,
     * then it is shared with proper text.
     *
     * @param event    the event
     * @param callback the callback
     */
    public static void shareEventWithEmail(final Context context, final Event event, final DoneCallback<Exception> callback) {

        // Firstly, get the flyer ready to share
        getFlyerReadyToShare(context, event, new ResultCallback<String, Exception>() {
            @Override
            public void done(String result, Exception e) {

                // Check flag
                if (e == null) {

                    // Create the intent for sharing
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a bare "mailto:" limits handlers to email apps.
                    i.setData(Uri.parse("mailto:"));
                    Uri flyerUri = DiskUtils.getUriFromPath(context, result);
                    i.putExtra(Intent.EXTRA_STREAM, flyerUri);
                    i.setClipData(ClipData.newRawUri(null, flyerUri));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Set the subject for email
                    String subject = String.format(context.getString(R.string.you_re_invited_to), event.getName());

                    // Add the story behind the event and set the URL which is included before
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The email link goes on its own line after the default text.
                    i.putExtra(Intent.EXTRA_TEXT, constructDefaultTextToShare(context, event) +
                            "\n" + event.getShareLinkEmail());

                    // Start activity if intent can be handled
                    if (i.resolveActivity(context.getPackageManager()) != null) {
                        // The callback below runs whether or not an email app was found. When the
                        // flyer failed, it gets that error.
                        context.startActivity(i);
                    }
                }

                // Pass back on callback to indicate the end of action
                if (callback != null) callback.done(e);
            }
        });
    }


    /**
     * Share an event with SMS
     *
     * @param event    the event object
     * @param callback the callback
     */
    public static void shareEventWithSms(final Context context, final Event event, final DoneCallback<Exception> callback) {

        // Firstly, get the flyer ready to share
        getFlyerReadyToShare(context, event, new ResultCallback<String, Exception>() {
            @Override
            public void done(String result, Exception e) {

                // Check flag
                if (e == null) {

                    // Create the intent
                    Intent i = new Intent();

                    // Set the action to SEND
                    i.setAction(Intent.ACTION_SEND);

                    // Get default text for this event
                    String defaultText = constructDefaultTextToShare(context, event);
                    // The SMS link follows a colon, and one emoji, written as a UTF-16 surrogate
                    // pair, ends the message.
                    defaultText += ": " + event.getShareLinkSms() + " \uD83C\uDF89";

                    // Add the story behind the event and set the URL which is included before
                    i.putExtra(Intent.EXTRA_TEXT, defaultText);
                    // The same text goes in EXTRA_TEXT and in "sms_body", since messaging apps
                    // differ in which extra they read.
                    i.putExtra("sms_body", defaultText);

                    // Add the image
                    i.putExtra(Intent.EXTRA_STREAM, DiskUtils.getUriFromPath(context, result));
                    // The type describes the attached flyer image. The text travels only as
                    // extras.
                    i.setType("image/*");

                    // Get the default application
                    String app = Settings.Secure.getString(context.getContentResolver(), SMS_DEFAULT_APPLICATION);
                    // The intent is pinned to the default SMS app only when that package lookup
                    // succeeds. Otherwise any app handling image sends may take it.
                    if (hasPackageInstalled(context, app)) {
                        i.setPackage(app);
                    }

                    // Start activity if intent can be handled
                    if (i.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(i);
                    }
                }

                // Pass back on callback to indicate the end of action
                if (callback != null) callback.done(e);
            }
        });
    }


    /**
     * Map a phone number to an sms quick message
     *
     * @param context the context
     * @param phone   the phone number
     */
    public static void sendSmsTo(Context context, String phone) {
        // A null phone gives "smsto:" with no recipient, so the user picks one in the SMS app.
        Intent smsIntent = new Intent();
        smsIntent.setAction(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + (phone == null ? "" : phone)));
        String app = Settings.Secure.getString(context.getContentResolver(), SMS_DEFAULT_APPLICATION);
        if (hasPackageInstalled(context, app)) {
            smsIntent.setPackage(app);
        }
        if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(smsIntent);
        }
    }


    /**
     * Map a phone number to an sms quick message
     *
     * @param context     the context
     * @param phones      the phone numbers
     * @param defaultText the default text to show
     */
    public static void sendSmsTo(Context context, String[] phones, String defaultText) {
        Intent smsIntent = new Intent();
        smsIntent.setAction(Intent.ACTION_SENDTO);
        if (phones != null) {
            StringBuilder result = new StringBuilder();
            // Numbers are joined with ";". For example, {"555", "777"} gives "smsto:555;777", and
            // an empty array gives "smsto:".
            for (String phone : phones) {
                if (result.length() > 0) result.append(";");
                result.append(phone);
            }
            smsIntent.setData(Uri.parse("smsto:" + result.toString()));
        }
        smsIntent.putExtra(Intent.EXTRA_TEXT, defaultText);
        smsIntent.putExtra("sms_body", defaultText);
        smsIntent.putExtra("finishActivityOnSaveCompleted", true);
        String app = Settings.Secure.getString(context.getContentResolver(), SMS_DEFAULT_APPLICATION);
        if (hasPackageInstalled(context, app)) {
            smsIntent.setPackage(app);
        }
        if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(smsIntent);
        }
    }


    /**
     * Share the referral link for the authenticated user
     *
     * @param context the context
     */
    public static void referFriendsViaSms(Context context) {

        // Get the authenticated user
        String linkUrl = AuthUtils.get(context).getAuthUserReferralLink();
        // Without a stored referral link, nothing is sent yet. The link is requested through
        // Api.getMyReferralLink, and the screen on top calls this again once it has come.
        if (!TextUtils.safeNullCheck(linkUrl)) {

            // Message cannot be sent
            Api.getMyReferralLink(context);

            // Return
            return;
        }

        // Create the intent
        Intent smsIntent = new Intent();
        smsIntent.setAction(Intent.ACTION_SEND);

        // Create the default text
        String defaultText = "";

        // Get the friendly name for this user
        String friendName = AuthUtils.get(context).getAuthUserFirstname();
        if (!TextUtils.safeNullCheck(friendName)) friendName = context.getString(R.string.a_friend);

        // Construct the intro of the invitation
        defaultText += context.getString(R.string.refer_friend_text_1) + " \uD83C\uDF89! " + context.getString(R.string.refer_friend_text_2) + " \uD83C\uDF7B "
                + linkUrl + " .";

        // Add the story behind the event and set the URL which is included before
        smsIntent.putExtra(Intent.EXTRA_TEXT, defaultText);
        smsIntent.putExtra("sms_body", defaultText);

        // Attach the GIF image that explains the referral system
        try {
            // If the GIF cannot be attached, the error is ignored and no MIME type is set, so the
            // message goes out as text only.
            smsIntent.putExtra(Intent.EXTRA_STREAM, ImageUtils.getUriToResource(context, R.drawable.referral_gif_optimized));
            smsIntent.setType("image/*");
        } catch (Exception ignored) {
        }

        smsIntent.putExtra("finishActivityOnSaveCompleted", true);
        String app = Settings.Secure.getString(context.getContentResolver(), SMS_DEFAULT_APPLICATION);
        if (hasPackageInstalled(context, app)) {
            smsIntent.setPackage(app);
        }
        if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(smsIntent);
        }
    }


    /**
     * Map an email address to an email quick message
     *
     * @param context the context
     * @param email   the email address
     */
    public static void sendEmailTo(Context context, String email) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // The single address is wrapped in an array because EXTRA_EMAIL expects a String array.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }
    }


    /**
     * Call this method to test installed packages
     *
     * @param context the context
     * @param appId   the application id
     * @return true, if the app is installed
     */
    public static boolean hasPackageInstalled(Context context, String appId) {
        // Flag 0 asks for no extra package details. Any NameNotFoundException counts as not
        // installed. On Android 11 and later, packages hidden by package visibility rules also
        // report false.
        try {
            context.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }


    /**
     * Share an event on Instagram
     * <p>
     * NOTE: If the app is not installed on the device, a message is shown instead.
     *
     * @param activity the activity
     * @param event    the event
     */
    public static void shareEventOnInstagram(final Context activity, final Event event, final DoneCallback<Exception> callback) {

        // Firstly, get the flyer ready to share
        getFlyerReadyToShare(activity, event, new ResultCallback<String, Exception>() {
            @Override
            public void done(String result, Exception e) {
                // Instagram is opened only when the flyer is ready. The callback always runs
                // afterwards with the same error, or null on success.
                if (e == null) {
                    sendIntentForInstagram(activity, result);
                }

                if (callback != null) callback.done(e);
            }
        });
    }


    /**
     * Make sure that the flyer is downloaded to the device to be shared directly from disk
     *
     * @param activity the activity
     * @param event    the event
     * @param callback the callback invoked when flyer is ready on disk
     */
    public static void getFlyerReadyToShare(final Context activity, final Event event, final ResultCallback<String, Exception> callback) {

        // Check if event is not null
        if (event == null || event.getFlyer() == null) {
            // Fails at once, before any disk or network work, with IllegalArgumentException.
            if (callback != null) callback.done(null, new IllegalArgumentException("Event or event flyer is null..."));
            return;
        }

        // Fetch the flyer
        final Flyer flyer = event.getFlyer();
        // An existing generated flyer is copied to external storage. Otherwise it is downloaded.
        // Either way, the public path is saved on the flyer.
        if (DiskUtils.fileExists(flyer.getGeneratedFlyerLocalPath())) {
            try {
                final File file = DiskUtils.copyToExternal(activity, flyer.getGeneratedFlyerLocalPath());
                if (file != null) {
                    // Save file path to the realm
                    Realm realm = Realm.getDefaultInstance();
                    // Setting the path on the Realm object must happen inside a write transaction.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            event.getFlyer().setFlyerPublicLocalPath(file.getAbsolutePath());
                        }
                    });
                    realm.close();

                    // Invoke callback
                    if (callback != null) callback.done(file.getAbsolutePath(), null);
                } else {
                    if (callback != null)
                        callback.done(null, new IOException("Could not create external file..."));
                }
            } catch (IOException e) {
                // Callers receive a new IOException with a fixed message, without the original
                // exception as its cause.
                e.printStackTrace();
                if (callback != null) {
                    callback.done(null, new IOException("Could not copy flyer image to external storage..."));
                }
            }
        } else {
            // The downloaded path is stored only when there is no error and the path is non-null.
            // The callback gets the download result unchanged in every case.
            event.downloadFlyer(activity, new ResultCallback<String, Exception>() {
                @Override
                public void done(final String result, Exception e) {

                    // Save the local path for later access
                    if (e == null && result != null) {

                        // Save the downloaded path
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                event.getFlyer().setFlyerPublicLocalPath(result);
                            }
                        });

                        // Close the realm
                        realm.close();
                    }

                    // Pass back on callback
                    if (callback != null) callback.done(result, e);
                }
            });
        }
    }


    /**
     * Sends the flyer image only to Instagram. When Instagram is not installed, a toast is shown
     * instead.
     */
    private static void sendIntentForInstagram(Context activity, String flyerPath) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            // Set the image
            shareIntent.putExtra(Intent.EXTRA_STREAM, DiskUtils.getUriFromPath(activity, flyerPath));

            // Set the application
            if (hasPackageInstalled(activity, INSTAGRAM)) {

                // Set the package of instagram
                shareIntent.setPackage(INSTAGRAM);

                // Start activity if intent can be handled
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(shareIntent, "Share to"));
                }
            } else {
                Toast.makeText(activity, R.string.app_not_installed, Toast.LENGTH_LONG).show();
            }
    }


    /**
     * Share a photo
     *
     * @param context  the context
     * @param photoUrl the photo url
     */
    private static void sharePhoto(final Context context, String photoUrl) {
        // When the download gives no path, nothing is shared and the error is not reported.
        ImageUtils.downloadImage(context, photoUrl, new ResultCallback<String, Exception>() {
            @Override
            public void done(String result, Exception e) {

                if (TextUtils.safeNullCheck(result)) {
                    // Create share intent for photo
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, DiskUtils.getUriFromPath(context, result));
                    if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(Intent.createChooser(shareIntent, "Share to"));
                    }
                }
            }
        });
    }


    /**
     * Compose in default email application a new email
     *
     * @param context the context
     * @param to      the to
     * @param subject the subject
     */
    public static void composeEmail(Context context, String[] to, String subject) {
        // Same as the four-argument version without body text.
        composeEmail(context, to, subject, null);
    }

    /**
     * Compose in default email application a new email
     *
     * @param context the context
     * @param to      the to
     * @param subject the subject
     * @param text    the text
     */
    public static void composeEmail(Context context, String[] to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is added only when TextUtils.safeNullCheck accepts the text.
        if (TextUtils.safeNullCheck(text)) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }


    /**
     * Add an event to calendar
     *
     * @param context        the context
     * @param eventName      the event name
     * @param eventLocation  the event location
     * @param startTime      the start time (assuming desired timezone).
     * @param endTime        the end time
     * @param desiredTimezone    the desired timezone {@link java.util.TimeZone#getID()}
     */
        public static void addEventToCalendar(Context context,
                                          String eventName,
                                          String eventLocation,
                                          Date startTime,
                                          Date endTime,
                                          String desiredTimezone) {

        // Transform to timezone
        Date transformedStart = DateUtils.getDateFromAnotherTimezone(startTime, desiredTimezone);
        Date transformedEnd = DateUtils.getDateFromAnotherTimezone(endTime, desiredTimezone);

        // Check for null dates
        long gmtStart = transformedStart != null ? transformedStart.getTime() : new Date().getTime();
        // A missing start falls back to the current time. A missing end becomes the start plus
        // 3,600,000 ms, which is one hour: a start of 18:00 with no end gives 19:00. Both are
        // passed as epoch milliseconds.
        long gmtEnd = transformedEnd != null ? transformedEnd.getTime() : gmtStart + 3600000;

        // Prepare an intent to add an event to calendar and specify its fields
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, eventName)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, gmtStart)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, gmtEnd);

        // Start if the intent can be resolved
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
