/*
 * Static helpers that screens call for UI chores: tinting backgrounds, showing or hiding the soft
 * keyboard, launching camera, gallery and store intents, converting dp to pixels, and showing
 * snackbars, pickers and many dialog fragments. Most methods first check that the passed Activity
 * or Context is not null and do nothing otherwise. The camera and gallery launchers deliver their
 * results to the activity's onActivityResult under request codes from RequestCodes. The date
 * picker chains into the time picker, and only the time picker reports the final Date to the
 * callback. The subscription dialog overloads all pass through to one method that builds
 * SubscriptionDialog.
 */
package io.quarafen.quarafen.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.CommunityClickListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.customview.CustomTypefaceSpan;
import io.quarafen.quarafen.view.customview.dialog.ContactMethodFormatDialog;
import io.quarafen.quarafen.view.customview.dialog.EditGuestListCountDialog;
import io.quarafen.quarafen.view.customview.dialog.FeedbackDialog;
import io.quarafen.quarafen.view.customview.dialog.OkDialog;
import io.quarafen.quarafen.view.customview.dialog.OkDialogClear;
import io.quarafen.quarafen.view.customview.dialog.RateTheAppDialog;
import io.quarafen.quarafen.view.customview.dialog.SelectCommunityDialog;
import io.quarafen.quarafen.view.customview.dialog.SubscriptionDialog;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.Realm;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no state; every member is a static method called directly on the class.
 */
public class LayoutUtils {

    /**
     * Replaces the view's background with a tinted copy built from the current background's
     * constant state.
     */
    public static void tintView(View view, @ColorInt int color) {
        // View.setBackground needs API 16 (Jelly Bean), so on older releases the view is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ConstantState constantState = view.getBackground().getConstantState();
            // A background without a constant state cannot be copied this way, and it stays
            // untinted.
            if(constantState != null) {
                // newDrawable builds a fresh drawable from the shared state, so the colour filter
                // applies to this copy and not to drawables of other views that share the same
                // state.
                Drawable drawable = constantState.newDrawable();

                // SRC_IN keeps the drawable's alpha shape and paints every visible pixel in the
                // given colour.
                drawable.setColorFilter(
                        AppCompatDrawableManager.getPorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                );

                view.setBackground(drawable);
            }
        }
    }

    /**
     * Hides the input method using the window token of the currently focused view; with a null
     * activity or no focused view, nothing happens.
     */
    public static void dismissKeyboard(Activity activity) {
        if(activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View viewToFocus) {
        if(activity != null && viewToFocus != null) {
            // Focus is requested first so the input method has a focused view to attach to before
            // showSoftInput runs.
            viewToFocus.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT makes this a non-forced request for the keyboard.
            inputMethodManager.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Creates an empty JPEG file through DiskUtils and launches the camera to write into it,
     * returning that file's absolute path so the caller can read the photo when the result
     * arrives. Returns null when no camera app resolves the intent or when an exception is thrown
     * before the path is set. If a later step throws, the path already set is still returned while
     * the error snackbar shows.
     */
    public static String startTakingPicture(Activity activity, View mainLayout) {
        String filePath = null;
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = DiskUtils.createImageFile(activity,
                        3, Bitmap.CompressFormat.JPEG);
                // The path is recorded before launch, and EXTRA_OUTPUT below points the camera at
                // the same file through the URI DiskUtils builds, so the full image is written
                // there.
                filePath = photoFile.getAbsolutePath();
                // Continue only if the File was successfully created
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        DiskUtils.getUriFromPath(activity, photoFile.getAbsolutePath()));
                // Request code REQUEST_TAKE_PICTURE identifies the camera result in the activity's
                // onActivityResult and must match the value checked there.
                activity.startActivityForResult(takePictureIntent, RequestCodes.REQUEST_TAKE_PICTURE);

            }
        }
        catch (ActivityNotFoundException e) {
            // Reached when no activity can handle the capture intent.
            Snackbar.make(mainLayout, R.string.dialog_error_capture_image, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        catch (Exception e) {
            // Any other exception is logged and reported with the file-creation error message.
            Log.e("Quarafen - LayoutUtils", "Error when creating file: " + e.getMessage());
            e.printStackTrace();
            Snackbar.make(mainLayout, R.string.dialog_error_create_file, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        return filePath;
    }

    /**
     * Single-image form of the gallery picker.
     */
    public static void startChoosingImage(Activity activity, View mainLayout) {
        startChoosingImage(activity, mainLayout, false);
    }

    /**
     * Wraps an ACTION_GET_CONTENT request for any image type in a system chooser.
     * EXTRA_ALLOW_MULTIPLE lets apps that support it return several images. The result arrives
     * under REQUEST_PICK_IMAGE, and a null activity does nothing.
     */
    public static void startChoosingImage(Activity activity, View mainLayout, boolean allowMultiplePick) {
        if (activity != null) {
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiplePick);
                // Request code REQUEST_PICK_IMAGE marks the gallery result and must match the value handled in
                // onActivityResult.
                activity.startActivityForResult(
                        Intent.createChooser(intent, activity.getString(R.string.select_picture)),
                        RequestCodes.REQUEST_PICK_IMAGE);
            }
            catch (android.content.ActivityNotFoundException e) {
                // Reached when no app can handle the content request.
                Snackbar.make(mainLayout, R.string.dialog_error_select_image, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    public static void startRatingApp(Context context) {
        if (context != null) {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // To count with Play market backstack, After pressing back button,
            // to taken back to our application, we need to add following flags to intent.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates: 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.0, so 5; 16 dp at density 2.625 gives 42.0 + 0.5 = 42.5, so 42. A null
     * context returns 0.
     */
    public static int dpToPx(Context context, int dp) {
        int ret = 0;
        if (context != null) {
            float density = context.getResources().getDisplayMetrics().density;
            ret = (int) (dp * density + 0.5f);
        }
        return ret;
    }

    /**
     * Hides the keyboard, then shows a date picker whose choice opens the time picker, so the
     * callback receives one Date carrying both the picked day and the picked time. A null
     * initialDate seeds both pickers with the current moment.
     */
    public static void showDateTimePicker(final FragmentActivity activity, Date initialDate,
        final ResultCallback<Date, Exception> callback) {
        if (activity != null) {
            dismissKeyboard(activity);
            // This Calendar is captured by the listener and carries the initial time of day into
            // showTimePicker.
            final Calendar date = Calendar.getInstance();
            if (initialDate != null) {
                date.setTime(initialDate);
            }
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // The date is applied and the time picker opened only while the date
                        // dialog still reports itself visible.
                        if(view.isVisible()) {
                            // monthOfYear is zero-based, as Calendar.set expects; hour and minute
                            // still come from initialDate at this point.
                            date.set(year, monthOfYear, dayOfMonth);
                            // The callback is passed through unchanged, so only the time picker's
                            // listener ever calls it.
                            showTimePicker(activity, date.getTime(), callback);
                        }
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
            // Uses the platform FragmentManager from getFragmentManager(), the type this picker's
            // show accepts, unlike the support manager that the other dialogs here use.
            datePickerDialog.show(activity.getFragmentManager(), "datePicker");
        }
    }

    /**
     * Shows a time picker seeded from initialDate, or from now when it is null, and hands the
     * chosen Date to the callback with a null error.
     */
    public static void showTimePicker(final FragmentActivity activity, Date initialDate,
        final ResultCallback<Date, Exception> callback) {
        if (activity != null) {
            dismissKeyboard(activity);
            final Calendar date = Calendar.getInstance();
            if (initialDate != null) {
                date.setTime(initialDate);
            }
            // The trailing false turns off 24-hour mode, so the picker shows a 12-hour clock.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute,
                                          int second) {
                        // Only hour and minute are set and the picked second is ignored, so
                        // seconds and milliseconds keep their seeded values: seeded 10:30:45 and
                        // picked 14:15 gives 14:15:45.
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);

                        if (callback != null) {
                            callback.done(date.getTime(), null);
                        }
                    }
                }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);
            // Hours step by 1 and minutes by 15, so the selectable minutes are 0, 15, 30 and 45.
            timePickerDialog.setTimeInterval(1, 15);
            timePickerDialog.show(activity.getFragmentManager(), "timePicker");
        }
    }

    /**
     * Shows the network error text as a long snackbar anchored to mainLayout; a null context shows
     * nothing.
     */
    public static void showNetworkError(Context context, View mainLayout) {
        if (context != null) {
            Snackbar.make(mainLayout, context.getString(R.string.network_error), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Shows the contact method format dialog for the given photo and phone number through the
     * support fragment manager.
     */
    public static void showContactMethodFormatDialog(
        FragmentActivity activity, Uri photoUri, String phoneNumber) {
        if (activity != null) {
            ContactMethodFormatDialog.newInstance(photoUri, phoneNumber)
                    .show(activity.getSupportFragmentManager(), "phoneFormatDialog");
        }
    }

    /**
     * Shows the rate-the-app dialog; a null activity does nothing.
     */
    public static void showRateTheAppDialog(FragmentActivity activity) {
        if (activity != null) {
            RateTheAppDialog.newInstance()
                    .show(activity.getSupportFragmentManager(), "rateTheAppDialog");
        }
    }

    /**
     * Shortest overload: passes a null positive text, shows the skip button and attaches no
     * listeners.
     */
    public static void showSubscriptionDialog(FragmentActivity activity,
        @DrawableRes int headerImageRes, @StringRes int titleStringRes, CharSequence description) {
        showSubscriptionDialog(activity,
                headerImageRes,
                titleStringRes,
                description,
                null,
                true,
                null
        );
    }

    /**
     * Adds the positive button text and the skip flag, with no click listener.
     */
    public static void showSubscriptionDialog(FragmentActivity activity,
        @DrawableRes int headerImageRes, @StringRes int titleStringRes,
        CharSequence description, String positiveButtonText, boolean showSkipButton) {
        showSubscriptionDialog(activity,
                headerImageRes,
                titleStringRes,
                description,
                positiveButtonText,
                showSkipButton,
                null
        );
    }

    /**
     * Adds the primary click listener; no secondary button text or listener is passed.
     */
    public static void showSubscriptionDialog(FragmentActivity activity,
        @DrawableRes int headerImageRes, @StringRes int titleStringRes,
        CharSequence description, String positiveButtonText, boolean showSkipButton,
        View.OnClickListener clickListener) {
        showSubscriptionDialog(activity,
                headerImageRes,
                titleStringRes,
                description,
                positiveButtonText,
                showSkipButton,
                clickListener,
                null,
                null
        );
    }

    /**
     * Every other overload ends here, and this is the only one that builds the SubscriptionDialog;
     * a null activity shows nothing.
     */
    public static void showSubscriptionDialog(FragmentActivity activity,
        @DrawableRes int headerImageRes, @StringRes int titleStringRes,
        CharSequence description, String positiveButtonText, boolean showSkipButton,
        View.OnClickListener firstClickListener, String secondaryButtonText,
        View.OnClickListener secondaryClickListener) {
        if (activity != null) {
            SubscriptionDialog.newInstance(headerImageRes, titleStringRes, description,
                    positiveButtonText, showSkipButton, firstClickListener, secondaryButtonText,
                    secondaryClickListener).show(activity.getSupportFragmentManager(),
                    "subscriptionDialog");
        }
    }

    /**
     * Builds the text "part one, space, part two, period" with only part two in bold, shows it as
     * a subscription prompt, then records a view event.
     */
    public static void showSubscriptionCohostDialog(final FragmentActivity activity) {
        if (activity != null) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(activity.getString(R.string.dialog_subscription_cohost_description_1)).append(" ");
            // start is the index just after part one and its trailing space: a 12-character part
            // one gives 13.
            int start = text.length();
            text.append(activity.getString(R.string.dialog_subscription_cohost_description_2));
            // The span runs from start to the current end, so it covers part two alone.
            text.setSpan(
                 new CustomTypefaceSpan(
                         FontCache.getTypeface(activity, "GothamSSm-Bold.otf")
                 ),
                 start,
                 text.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // SPAN_EXCLUSIVE_EXCLUSIVE does not grow over text inserted at its end, so this period
            // stays in the regular typeface.
            text.append(".");

            showSubscriptionDialog(activity, R.drawable.header_subscription_cohost,
                    R.string.dialog_subscription_cohost_title, text);

            // The analytics event is tracked after the dialog is requested, at the Mixpanel.HIGH
            // level.
            final Mixpanel mixpanel = Mixpanel.getInstance(activity);
            mixpanel.track("Add Co-host Upgrade Prompt Viewed", Mixpanel.HIGH);
        }

    }

    /**
     * Same bold-middle pattern as the co-host prompt, with a third regular part, and a positive
     * button that starts an SMS referral.
     */
    public static void showSubscriptionFreeInvitesDialog(final FragmentActivity activity) {
        if (activity != null) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(
                    activity.getString(R.string.dialog_subscription_free_invites_description_1))
                    .append(" ");
            // start points just past part one and its space, so only part two falls inside the
            // bold span.
            int start = text.length();
            text.append(
                    activity.getString(R.string.dialog_subscription_free_invites_description_2));
            text.setSpan(
                new CustomTypefaceSpan(
                        FontCache.getTypeface(activity, "GothamSSm-Bold.otf")
                ),
                start,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // Appended after the span's end, part three stays in the regular typeface.
            text.append(" ").append(
                    activity.getString(R.string.dialog_subscription_free_invites_description_3));
            text.append(" \uD83C\uDF89\uD83D\uDCAF\uD83D\uDD25");

            // Uses the six-argument-plus-listener overload: custom button text, skip button shown,
            // and a click that refers friends by SMS.
            showSubscriptionDialog(activity,
                    R.drawable.header_subscription_quarafen_user,
                    R.string.dialog_subscription_free_invites_title,
                    text,
                    activity.getString(R.string.dialog_subscription_free_invites_button),
                    true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialUtils.referFriendsViaSms(activity);
                        }
                    }
            );
        }

    }

    /**
     * Looks up the event in the default Realm. The host gets an upgrade prompt; anyone else gets a
     * prompt whose button opens a chat with the host. An unknown id shows nothing.
     */
    public static void showLockedEventDialog(final FragmentActivity activity, String eventId) {
        if (activity != null) {
            // This Realm instance is closed at the end whether or not the event was found.
            Realm realm = Realm.getDefaultInstance();
            Event event = Event.findById(eventId, realm);
            if (event != null) {
                if (event.isMyEvent(activity)) {
                    showSubscriptionDialog(activity, R.drawable.header_quarafen,
                            R.string.dialog_locked_event_title_host,
                            activity.getString(R.string.dialog_locked_event_description_host));
                } else {
                    // The host id is copied into a plain String while the Realm is open, because
                    // the click listener runs after realm.close() and must not read the managed
                    // Event. A missing host gives a null id to ChatActivity.
                    final String finalHostId =
                            event.getHost() != null ? event.getHost().getId() : null;

                    LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_quarafen,
                            R.string.dialog_locked_event_title_guest,
                            activity.getString(R.string.dialog_locked_event_description_guest),
                            activity.getString(R.string.dialog_locked_event_button_guest),
                            true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ChatActivity.startUsingUser(activity, finalHostId);
                                }
                            });
                }
            }
            realm.close();
        }
    }

    /**
     * Shows the feedback dialog, passing whether the user liked the app.
     */
    public static void showFeedbackDialog(FragmentActivity activity, boolean liked) {
        if (activity != null) {
            FeedbackDialog.newInstance(liked)
                    .show(activity.getSupportFragmentManager(), "feedbackDialog");
        }
    }

    /**
     * Shows a non-cancellable dialog with the given message whose button opens actionUrl with a
     * VIEW intent.
     */
    public static void showOutOfDateDialog(
        final FragmentActivity activity, String message, final String actionUrl) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.out_of_date_dialog_title,
                    message,
                    R.string.out_of_date_dialog_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                            // If no installed app can open the URL, pressing the button starts
                            // nothing instead of throwing.
                            if(intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(intent);
                            }
                        }
                    }
            );
            // Not cancellable, so back and outside touches do not dismiss it; the button is the
            // way out.
            okDialog.setCancelable(false);
            okDialog.show(activity.getSupportFragmentManager(), "outOfDateDialog");
        }
    }

    /**
     * Non-cancellable error dialog whose only button runs the caller's listener.
     */
    public static void showFlyerNotSupportedErrorDialog(
        final FragmentActivity activity, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.flyer_not_supported_error_title,
                    activity.getString(R.string.flyer_not_supported_error_message),
                    R.string.flyer_not_supported_error_button,
                    clickListener
            );
            okDialog.setCancelable(false);
            okDialog.show(activity.getSupportFragmentManager(), "flyerNotSupportedErrorDialog");
        }
    }

    /**
     * Non-cancellable dialog for a blocked phone number; the caller's listener handles the button.
     */
    public static void showPhoneNumberBlockedDialog(
        final FragmentActivity activity, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.phone_number_blocked_error_title,
                    activity.getString(R.string.phone_number_blocked_error_message),
                    R.string.phone_number_blocked_error_button,
                    clickListener
            );
            okDialog.setCancelable(false);
            okDialog.show(activity.getSupportFragmentManager(), "phoneNumberBlockedErrorDialog");
        }
    }

    /**
     * Cancellable informational dialog with an OK button and no listener.
     */
    public static void showContactNotMessageableDialog(final FragmentActivity activity) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.error_contact_not_messageable_title,
                    activity.getString(R.string.error_contact_not_messageable_text),
                    R.string.ok,
                    null
            );
            okDialog.setCancelable(true);
            okDialog.show(activity.getSupportFragmentManager(),
                    "contactNotMessageableErrorDialog");
        }
    }

    /**
     * Same shape as the not-messageable dialog but built with OkDialogClear.
     */
    public static void showContactsInfoDialog(final FragmentActivity activity) {
        if (activity != null) {
            OkDialogClear okDialog = OkDialogClear.newInstance(
                    R.string.info_contacts_not_visible_title,
                    activity.getString(R.string.info_contacts_not_visible_text),
                    R.string.ok,
                    null
            );
            okDialog.setCancelable(true);
            okDialog.show(activity.getSupportFragmentManager(), "contactNotMessageableErrorDialog");
        }
    }

    /**
     * Cancellable dialog telling the user they cannot message themselves.
     */
    public static void showSelfMessageErrorDialog(final FragmentActivity activity) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.self_messaging_dialog_title,
                    activity.getString(R.string.self_messaging_dialog_text),
                    R.string.ok, null);
            okDialog.setCancelable(true);
            okDialog.show(activity.getSupportFragmentManager(), "selfMessageErrorDialog");
        }
    }

    /**
     * Cancellable dialog shown when no member was selected.
     */
    public static void showEmptyMembersErrorDialog(final FragmentActivity activity) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.no_one_selected,
                    activity.getString(R.string.no_one_selected_message),
                    R.string.ok, null);
            okDialog.setCancelable(true);
            okDialog.show(activity.getSupportFragmentManager(), "emptyMembersErrorDialog");
        }
    }

    /**
     * Non-cancellable dialog that shows a caller-supplied ban message and runs the caller's
     * listener on its button.
     */
    public static void showUserBannedDialog(
        final FragmentActivity activity, String message,
        DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    R.string.user_banned_error_title,
                    message,
                    R.string.user_banned_error_button,
                    clickListener
            );
            okDialog.setCancelable(false);
            okDialog.show(activity.getSupportFragmentManager(), "userBannedErrorDialog");
        }
    }

    /**
     * Uses the OkDialog factory that takes a message and button text but no title.
     */
    public static void showSubscriptionFromOtherStoreDialog(final FragmentActivity activity) {
        if (activity != null) {
            OkDialog okDialog = OkDialog.newInstance(
                    activity.getString(R.string.manage_subscription_on_other_store),
                    R.string.ok, null
            );
            okDialog.setCancelable(true);
            okDialog.show(activity.getSupportFragmentManager(), "subscriptionFromOtherStoreDialog");
        }
    }

    /**
     * YesNoDialog takes the caller's listener in the first listener slot, beside the positive
     * text, and null in the second.
     */
    public static void showFlyerNotSupportedWarningDialog(
        final FragmentActivity activity, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    R.string.flyer_not_supported_warning_title,
                    R.string.flyer_not_supported_warning_message,
                    R.string.flyer_not_supported_warning_positive_text,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(),
                    "flyerNotSupportedWarningDialog");
        }
    }

    /**
     * String.format fills the warning's placeholder with userName before the dialog is built.
     */
    public static void showDeleteMemberWarningDialog(
        final FragmentActivity activity, String userName,
        DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    R.string.delete_member,
                    String.format(activity.getString(R.string.delete_member_warning), userName),
                    R.string.yes_delete,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(), "deleteMemberWarningDialog");
        }
    }

    /**
     * Same confirmation flow as showDeleteMemberWarningDialog, but with the remove-member texts.
     */
    public static void showDeleteCommunityMemberWarningDialog(
            final FragmentActivity activity, String userName,
            DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    R.string.remove_member_dialog_title,
                    String.format(
                            activity.getString(R.string.remove_member_dialog_message), userName),
                    R.string.yes_remove,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(), "deleteMemberWarningDialog");
        }
    }

    /**
     * Asks whether to save a draft; the caller's listener is attached beside the save label.
     */
    public static void showSaveDraftWarningDialog(
        final FragmentActivity activity, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    R.string.save_draft_warning_title,
                    R.string.save_draft_warning_text,
                    R.string.save,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(), "saveDraftWarningDialog");
        }
    }

    /**
     * The same title value is formatted into both the dialog title and its body text.
     */
    public static void showRequestToJoinWarningDialog(
        final FragmentActivity activity, String title, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    String.format(activity.getString(R.string.group_join_confirm_title), title),
                    String.format(activity.getString(R.string.group_join_confirm_text), title),
                    R.string.yes,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(), "requestToJoinWarningDialog");
        }
    }

    /**
     * Confirmation before leaving a group, with the caller's listener beside the yes label.
     */
    public static void showLeaveGroupWarningDialog(
            final FragmentActivity activity, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    R.string.leave_group,
                    R.string.leave_group_confirmation,
                    R.string.yes,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(), "leaveGroupWarningDialog");
        }
    }

    /**
     * Confirmation before discarding changes; the positive label is the OK string.
     */
    public static void showDiscardChangesDialog(final FragmentActivity activity,
                                                DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    R.string.discard_dialog_title,
                    R.string.discard_dialog_text,
                    R.string.ok,
                    R.string.cancel,
                    clickListener,
                    null
            );
            yesNoDialog.show(activity.getSupportFragmentManager(), "discardChangesDialog");
        }
    }

    /**
     * Shows the community selection dialog, which reports the choice to clickListener.
     */
    public static void showCommunityPicker(
            final FragmentActivity activity, CommunityClickListener clickListener) {
        if (activity != null) {
            SelectCommunityDialog dialog = SelectCommunityDialog.newInstance(clickListener);

            dialog.show(activity.getSupportFragmentManager(), "selectCommunityDialog");
        }
    }

    /**
     * Passes the guest and event identifiers, the attend flag and the activity itself to the guest
     * count dialog.
     */
    public static void editGuestListCount(final FragmentActivity activity,
                                          String customUniqueId,
                                          String guestName,
                                          String eventId,
                                          boolean isAttend) {
        if (activity != null) {
            EditGuestListCountDialog editGuestDialog =
                    EditGuestListCountDialog.newInstance(customUniqueId, guestName, eventId, isAttend, activity);

            editGuestDialog.show(activity.getSupportFragmentManager(), "editGuestListCountDialog");
        }
    }

    /**
     * Fills a Point with the default display's size in pixels; a null context returns a Point of
     * (0, 0).
     */
    public static Point getScreenSize(Context context) {
        Point size;

        if (context != null) {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            size = new Point();
            display.getSize(size);
        }
        else {
            size = new Point();
        }

        return size;

    }

    /**
     * dark set ORs in SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the status bar icons draw dark; dark
     * clear masks out only that bit. Other visibility flags are kept in both cases. Below API 23
     * nothing changes.
     */
    public static void changeStatusBarIconsColor(Activity activity, boolean dark)  {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = activity.getWindow().getDecorView();
                if (dark) {
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                else {
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }
    }

    /**
     * Opens the store's subscription management page with a VIEW intent.
     */
    public static void openStoreSubscriptions(Context context) {
        context.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")
        ));
    }

}
