/*
 * Runs a four-step community creation wizard and a bottom sheet for adding topics to the community
 * being created. onCreate deletes any leftover drafts, stores a fresh Realm draft under a random
 * id, and shows the name step. The Next button goes through handleNextButton: the current step's
 * fragment validates its input, and then the next fragment replaces it on the back stack. The
 * cover image step instead queues a background banner job and waits for the
 * CommunityBannerGenerated event before moving on. currentStep drives the toolbar, the progress
 * bars, back navigation, and whether activity and permission results go to the cover image
 * fragment.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.birbit.android.jobqueue.JobManager;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.animation.transition.ProgressTransition;
import io.quarafen.quarafen.events.CommunityBannerGenerated;
import io.quarafen.quarafen.events.ShouldCreateTopic;
import io.quarafen.quarafen.interfaces.DataValidationListener;
import io.quarafen.quarafen.jobqueue.ImageProcessingQueue;
import io.quarafen.quarafen.jobqueue.jobs.GenerateCommunityBannerJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.EditCommunityCoverImageFragment;
import io.quarafen.quarafen.view.fragment.EditCommunityDescriptionFragment;
import io.quarafen.quarafen.view.fragment.EditCommunityNameFragment;
import io.quarafen.quarafen.view.fragment.EditCommunityTopicsFragment;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Four-step wizard for creating a community: name, then cover image, then description, then
 * topics. Each step is a fragment in R.id.fragment_container. The community is kept as a Realm
 * draft in state "initiated", and a bottom sheet lets the user add topics to it.
 */
public class CreateCommunityActivity extends BaseActivity implements DataValidationListener, View.OnClickListener {

	/**
	 * Step values are consecutive integers because stepBack moves back one step by decrementing
	 * currentStep.
	 */
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private static final int STEP_4 = 4;

	/**
	 * Limit on a topic's description length, checked in validateFields; the counter shows the
	 * typed length against it, e.g. "12/140".
	 */
	public static final int MAX_DESCRIPTION_CHAR_COUNT = 140;




	private CoordinatorLayout rootLayout;
	private LinearLayout progressBar;
	private ProgressBar progressStep1;
	private ProgressBar progressStep2;
	private ProgressBar progressStep3;
	private HudAlert hudView;

	private FrameLayout fragmentContainer;
	private ImageView nextButtonArrow;
	private TextView nextButtonText;
	private ActionBar actionBar;

	/**
	 * Drives which fragment is looked up by tag, the toolbar state, and the routing of activity
	 * and permission results.
	 */
	private int currentStep = STEP_1;
	/**
	 * Set only through showLoading; while true, taps on the Next button are ignored.
	 */
	private boolean isLoading = false;

	/**
	 * Starts as true, so the setNextEnabled(false) call in onCreate sees a change and actually
	 * applies the grey disabled style.
	 */
	private boolean nextEnabled = true;
	private boolean shouldClickOnNextButton = false;

	private String communityId;
	private Community community;

	// Bottom sheet
	private boolean bottomSheetIsShowing = false;
	private View defaultFocusView;
	private View bottomSheetBackground;
	private View addTopicSheet;
	private EditText editTopicName;
	private EditText editTopicDescription;
	private ImageView clearTopicNameButton;
	private TextView saveTopicButton;
	private TextView descriptionCharCount;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window transitions are only available from Lollipop on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Any exception from setting the window transitions is swallowed, so the activity
			// still opens without the slide.
			try {
				getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
				getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
			} catch (Exception ignored) {}
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_community);

		// Bind views
		this.rootLayout = findViewById(R.id.root_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		this.progressBar = findViewById(R.id.progress_bar);
		this.progressStep1 = findViewById(R.id.progress_step_1);
		this.progressStep2 = findViewById(R.id.progress_step_2);
		this.progressStep3 = findViewById(R.id.progress_step_3);
		this.hudView = findViewById(R.id.hud);

		// The app bar view is stored in a field not declared in this class.
		this.appBarLayout = findViewById(R.id.appbar);
		this.fragmentContainer = findViewById(R.id.fragment_container);
		this.nextButtonArrow = findViewById(R.id.next_icon);
		this.nextButtonText = findViewById(R.id.next_button);
		this.defaultFocusView = findViewById(R.id.default_focus_view);
		this.bottomSheetBackground = findViewById(R.id.bottom_sheet_background);
		this.addTopicSheet = findViewById(R.id.add_topic_sheet);
		this.editTopicName = findViewById(R.id.edit_topic_name);
		this.editTopicDescription = findViewById(R.id.edit_topic_description);
		this.clearTopicNameButton = findViewById(R.id.clear_topic_name);
		this.saveTopicButton = findViewById(R.id.save_topic_button);
		this.descriptionCharCount = findViewById(R.id.description_char_count);


		// Open first fragment
		EditCommunityNameFragment editCommunityNameFragment = EditCommunityNameFragment.newInstance(null);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, editCommunityNameFragment, EditCommunityNameFragment.TAG);
		fragmentTransaction.commit();
		
		// Initialize toolbar
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
			actionBar.setTitle("");
		}
		// currentStep is still STEP_1 here, so this resets all progress bars and animates the
		// first bar to full.
		updateToolbar();

		// Set listeners
		editTopicName.addTextChangedListener(new MyTextWatcher(editTopicName));
		editTopicDescription.addTextChangedListener(new MyTextWatcher(editTopicDescription));
		findViewById(R.id.close_button).setOnClickListener(this);
		bottomSheetBackground.setOnClickListener(this);
		clearTopicNameButton.setOnClickListener(this);
		saveTopicButton.setOnClickListener(this);

		nextButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isLoading) {
					handleNextButton();
				}
			}
		});

		// Disable button
		setNextEnabled(false);

		// If there is no community yet, initialize a new object
		if (community == null) {
			// First remove existing community drafts
			try {
				// Removes every Community still in state "initiated", so at most one unfinished
				// draft exists at a time.
				final RealmResults<Community> initiatedCommunities = getRealm().where(Community.class).equalTo("state", "initiated").findAll();
				getRealm().executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						initiatedCommunities.deleteAllFromRealm();
					}
				});
			} catch (Exception ignored) {}

			// Add object to realm
			this.community = new Community();
			this.community.setState("initiated");
			// The same random id is passed to every step fragment, the banner job, new topics and
			// the loading page.
			this.communityId = UUID.randomUUID().toString();
			this.community.setId(communityId);
			this.community.setLandingPageIndexable(true);
			this.community.setAdmin(true);
			this.community.setJoined(true);
			getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					// copyToRealmOrUpdate returns the managed copy; keeping it in the field lets
					// isValid and deleteFromRealm work on the stored object later.
					community = realm.copyToRealmOrUpdate(community);
				}
			});

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so the banner and topic events are handled
		// only while the activity is started.
		EventBus.getDefault().register(this);

		// Pass the communityId to the fragment added in onCreate
		EditCommunityNameFragment editCommunityNameFragment = (EditCommunityNameFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityNameFragment.TAG);
		if(editCommunityNameFragment != null) {
			editCommunityNameFragment.setCommunityId(communityId);
		}

	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Only the cover image step gets the post-resume callback.
		if(currentStep == STEP_2) {
			EditCommunityCoverImageFragment editCommunityCoverImageFragment = (EditCommunityCoverImageFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityCoverImageFragment.TAG);
			if (editCommunityCoverImageFragment != null) {
				editCommunityCoverImageFragment.onActivityPostResume();

			}
		}
	}
	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CommunityBannerGenerated event){
		// Ends the loading state begun in the STEP_2 branch of handleNextButton, then advances to
		// the description step.
		showLoading(false);
		showDescriptionStep();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ShouldCreateTopic event){
		// Opens the topic sheet when a ShouldCreateTopic event is posted.
		showBottomSheet(true);
	}

	/**
	 * The first step shows a close icon; later steps show a back arrow.
	 */
	private void showBackArrow(boolean show) {
		if (actionBar != null) {
			if (show) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			} else {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
			}
		}
	}

	private void handleNextButton() {
		switch(currentStep){
			case STEP_1:
				EditCommunityNameFragment editCommunityNameFragment = (EditCommunityNameFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityNameFragment.TAG);
				// Validation runs synchronously, so the HUD is shown and hidden within the same
				// click.
				showLoading(true);
				if(editCommunityNameFragment != null && editCommunityNameFragment.validateStep()) {
					showDesignStep();
				}
				showLoading(false);

				break;

			case STEP_2:
				showLoading(true, R.string.saving_cover_image);
				EditCommunityCoverImageFragment editCommunityCoverImageFragment = (EditCommunityCoverImageFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityCoverImageFragment.TAG);
				if(editCommunityCoverImageFragment != null && editCommunityCoverImageFragment.validateStep()) {
					// Loading stays visible until the CommunityBannerGenerated event arrives
					JobManager imageProcessingQueue = ImageProcessingQueue.getInstance(this);
					imageProcessingQueue.addJobInBackground(new GenerateCommunityBannerJob(communityId));
				}
				else{
					showLoading(false);
				}

				break;

			case STEP_3:

				EditCommunityDescriptionFragment editCommunityDescriptionFragment = (EditCommunityDescriptionFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityDescriptionFragment.TAG);
				showLoading(true);
				if(editCommunityDescriptionFragment != null && editCommunityDescriptionFragment.validateStep()) {
					showTopicsStep();
				}
				showLoading(false);

				break;

			case STEP_4:
				// No loading HUD is shown here; a valid topics step hands off to the loading page
				// with the community id.
				EditCommunityTopicsFragment editCommunityTopicsFragment = (EditCommunityTopicsFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityTopicsFragment.TAG);
				if(editCommunityTopicsFragment != null && editCommunityTopicsFragment.validateStep()) {
					CommunityLoadingPageActivity.startForResultUsing(this, communityId);
				}

				break;
		}
	}

	/**
	 * Each step transition uses the same pattern: it replaces the container with the next fragment
	 * on the back stack, sets currentStep, and refreshes the toolbar. The back stack entry is what
	 * lets super.onBackPressed in stepBack return to the previous fragment.
	 */
	private void showDesignStep() {

		// Initialize fragment
		EditCommunityCoverImageFragment editCommunityCoverImageFragment = EditCommunityCoverImageFragment.newInstance(communityId);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.fragment_container, editCommunityCoverImageFragment, EditCommunityCoverImageFragment.TAG);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		// Set after the commit call but within the same method, so updateToolbar reads the new
		// step.
		currentStep = STEP_2;
		updateToolbar();

	}

	private void showDescriptionStep() {

		//Initialize fragment
		EditCommunityDescriptionFragment editCommunityDescriptionFragment = EditCommunityDescriptionFragment.newInstance(communityId);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.fragment_container, editCommunityDescriptionFragment, EditCommunityDescriptionFragment.TAG);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		currentStep = STEP_3;
		updateToolbar();

	}

	private void showTopicsStep() {
		EditCommunityTopicsFragment editCommunityTopicsFragment = EditCommunityTopicsFragment.newInstance(communityId);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.fragment_container, editCommunityTopicsFragment, EditCommunityTopicsFragment.TAG);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		currentStep = STEP_4;
		updateToolbar();
	}

	@Override
	public void updateUI(boolean validData, boolean isEmpty) {
		setNextEnabled(validData);
	}

	public void setNextEnabled(boolean enabled) {
		// Skips restyling when the state is unchanged, e.g. repeated updateUI(true) calls only set
		// the green style once.
		if (nextEnabled != enabled) {
			nextEnabled = enabled;
			nextButtonText.setEnabled(enabled);
			nextButtonText.setClickable(enabled);
			nextButtonText.setBackgroundResource(enabled ? R.drawable.button_fullwidth_green_ripple : R.drawable.button_fullwidth_grey_ripple);
		}
	}

	private void updateToolbar() {
		updateToolbar(false);
	}

	/**
	 * Updates the toolbar to match the current step
	 * @param comingBack Flag indicating whether the user has just gone back from the following step
	 */
	private void updateToolbar(boolean comingBack) {

		switch (currentStep) {
			// Any unexpected step value is treated as the first step.
			default:
			case STEP_1:
				if (!comingBack) {
					// Reset all
					progressStep1.setProgress(0);
					progressStep2.setProgress(0);
					progressStep3.setProgress(0);
					TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
					progressStep1.setProgress(100);
				} else {
					progressStep1.setProgress(100);
					progressStep2.setProgress(100);
					progressStep3.setProgress(0);
					TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
					progressStep2.setProgress(0);
				}
				showBackArrow(false);
				actionBar.setTitle(R.string.create_community_step_1_title);
				updateNextButton();
				break;

			case STEP_2:
				if (!comingBack) {
					progressStep1.setProgress(100);
					progressStep2.setProgress(0);
					progressStep3.setProgress(0);
					TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
					progressStep2.setProgress(100);
				} else {
					progressStep1.setProgress(100);
					progressStep2.setProgress(100);
					progressStep3.setProgress(0);
					TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
					// Bar 3 is already 0 here, so going back from step 3 to step 2 leaves the bars
					// at 100, 100, 0 without a visible animation.
					progressStep3.setProgress(0);
				}
				showBackArrow(true);
				actionBar.setTitle(R.string.create_community_step_2_title);
				updateNextButton();
				break;

			case STEP_3:
				if (!comingBack) {
					progressStep1.setProgress(100);
					progressStep2.setProgress(100);
					progressStep3.setProgress(0);
					TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
					progressStep3.setProgress(100);
				} else {
					progressStep1.setProgress(100);
					progressStep2.setProgress(100);
					progressStep3.setProgress(100);
					TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
					// Coming back from step 4 starts with all three bars full and animates bar 3
					// down to 0.
					progressStep3.setProgress(0);
				}
				showBackArrow(true);
				actionBar.setTitle(R.string.create_community_step_3_title);
				updateNextButton();
				break;

			case STEP_4:
				showBackArrow(true);
				actionBar.setTitle(R.string.create_community_step_4_title);
				updateNextButton();
				break;
		}

	}

	private void updateNextButton() {

		// STEP_3 has no case and falls to the default "next" label with the arrow shown; STEP_4
		// hides the arrow.
		switch (currentStep) {
			default:
				setNextText(getString(R.string.next));
				break;
			case STEP_1:
				setNextText(getString(R.string.create_community_step_1_action));
				break;
			case STEP_2:
				setNextText(getString(R.string.create_community_step_2_action));
				break;
			case STEP_4:
				setNextText(getString(R.string.create_community_step_4_action), false);
				break;
		}
	}

	private void setNextText(String text) {
		setNextText(text, true);
	}

	private void setNextText(String text, boolean showArrow) {
		if (nextButtonText != null && text != null) {
			nextButtonText.setText(text);
		}
		if (nextButtonArrow != null) {
			nextButtonArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
		}
	}

	// Bottom sheet

	private void showBottomSheet(boolean show) {
		// The flag is set here but nothing else in this class reads it.
		bottomSheetIsShowing = show;

		if(!show){
			// Focus moves off the topic fields before the keyboard is dismissed.
			defaultFocusView.requestFocus();
			LayoutUtils.dismissKeyboard(this);
		}
		else{
			// Clearing the fields fires the text watchers, and validateFields then turns the empty
			// name's hint red. The next lines restore the normal hint colour and focus the name
			// field.
			resetForm();
			editTopicName.requestFocus();
			editTopicName.setHintTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
		}

		// The transition is begun before the visibility changes so the background fades and the
		// sheet slides from the bottom.
		TransitionManager.beginDelayedTransition(rootLayout, new TransitionSet().addTransition(new Fade().addTarget(bottomSheetBackground)).addTransition(new com.transitionseverywhere.Slide(Gravity.BOTTOM).addTarget(addTopicSheet)));
		bottomSheetBackground.setVisibility(show ? View.VISIBLE : View.GONE);
		addTopicSheet.setVisibility(show ? View.VISIBLE : View.GONE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				// The toolbar's close or back icon follows the same path as the system back key.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		switch(currentStep) {
			case STEP_1:

				// The draft created in onCreate keeps the state "initiated", so for that draft the
				// flow is cancelled and the draft deleted without a confirmation dialog.
				if (community != null && community.isValid() && !"initiated".equals(community.getState())) {
					LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelCreationFlow(true);
						}
					});
				}
				else{
					cancelCreationFlow(true);
				}
				break;

			case STEP_2:
				EditCommunityCoverImageFragment editCommunityCoverImageFragment = (EditCommunityCoverImageFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityCoverImageFragment.TAG);
				if(editCommunityCoverImageFragment != null) {
					// The boolean result is ignored; the wizard steps back whether or not the
					// input is valid.
					editCommunityCoverImageFragment.validateStep();
				}
				stepBack();
				break;

			case STEP_3:
				EditCommunityDescriptionFragment editCommunityDescriptionFragment = (EditCommunityDescriptionFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityDescriptionFragment.TAG);
				if(editCommunityDescriptionFragment != null) {
					editCommunityDescriptionFragment.validateStep();
				}
				stepBack();
				break;

			default:
				stepBack();
				break;
		}
	}


	private void stepBack() {
		try{
			// The step is decremented before updateToolbar so the toolbar shows the step being
			// returned to. super.onBackPressed then pops the fragment back stack.
			currentStep--;
			updateToolbar(true);
			super.onBackPressed();
		}
		catch(IllegalStateException ignored){}
	}

	private boolean createTopicFromForm() {
		if(validateFields()) {
			getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					// Each topic gets its own random primary key, is tagged with type "Topic", and
					// is linked to the draft by communityId rather than by a Realm relation.
					ChatGroup topic = realm.createObject(ChatGroup.class, UUID.randomUUID().toString());
					topic.setType("Topic");
					topic.setCommunityId(communityId);
					topic.setName(editTopicName.getText().toString());
					topic.setDescription(editTopicDescription.getText().toString());
				}
			});
			// Returns false without writing anything when validation fails, so the sheet stays
			// open.
			return true;
		}

		return false;
	}

	private void resetForm() {
		editTopicName.setText("");
		editTopicDescription.setText("");
		enableSaveButton(false);
	}

	private void enableSaveButton(boolean enabled) {
		// The disabled save button is dimmed to 30 percent opacity and cannot be clicked.
		saveTopicButton.setAlpha(enabled ? 1f : 0.3f);
		saveTopicButton.setEnabled(enabled);
		saveTopicButton.setClickable(enabled);
	}

	private boolean validateFields() {

		// Called on every text change in either topic field, so the hint colour, the clear button,
		// the counter and the save button always reflect both fields.
		int topicNameLength = editTopicName.length();
		if (topicNameLength > 0) {
			editTopicName.setHintTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
			clearTopicNameButton.setVisibility(View.VISIBLE);
		}
		else{
			editTopicName.setHintTextColor(ContextCompat.getColor(this, R.color.radical_red_faded));
			clearTopicNameButton.setVisibility(View.GONE);
		}

		int descriptionCharCountMadeSoFar = editTopicDescription.length();
		descriptionCharCount.setText(descriptionCharCountMadeSoFar + "/" + MAX_DESCRIPTION_CHAR_COUNT);

		// Exactly 140 characters is still accepted; 141 turns the counter red.
		if (descriptionCharCountMadeSoFar > MAX_DESCRIPTION_CHAR_COUNT) {
			descriptionCharCount.setTextColor(ContextCompat.getColor(this, R.color.monza));
		}
		else{
			descriptionCharCount.setTextColor(ContextCompat.getColor(this, R.color.gray_chateau));
		}

		// Both fields must pass. For example, the name "Cats" with a 141-character description
		// returns false and disables save, and an empty name fails even with no description.
		if (topicNameLength > 0 && descriptionCharCountMadeSoFar <= MAX_DESCRIPTION_CHAR_COUNT) {
			enableSaveButton(true);
			return true;
		}
		else {
			enableSaveButton(false);
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.close_button:
			case R.id.bottom_sheet_background:
				// Confirmation is only asked when either field holds text; an empty form closes at
				// once.
				if (editTopicName.length() > 0 || editTopicDescription.length() > 0) {
					LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showBottomSheet(false);
						}
					});
				}
				else{
					showBottomSheet(false);
				}
				break;

			case R.id.add_button:
				showBottomSheet(true);
				break;

			case R.id.clear_topic_name:
				// Clearing the text triggers the watcher, which hides this button and disables
				// save.
				editTopicName.setText("");
				break;
			case R.id.save_topic_button:
				if(createTopicFromForm()) {
					showBottomSheet(false);
				}
				else {
					// createTopicFromForm already disabled the button through validateFields; this
					// keeps it disabled.
					enableSaveButton(false);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// During step 2 results go only to the cover image fragment and bypass super. Otherwise
		// request code REQUEST_UPLOAD_COMMUNITY_COVER is the creation result: RESULT_OK closes this activity with RESULT_OK,
		// and anything else shows a failure HUD.
		if(currentStep != STEP_2){
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == RequestCodes.REQUEST_UPLOAD_COMMUNITY_COVER){
				if(resultCode == RESULT_OK){
					quitActivity(RESULT_OK);
				}
				else {
					AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.community_creation_failed), true, null);
				}
			}
		}
		else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditCommunityCoverImageFragment.TAG);
			if(fragment != null){
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void cancelCreationFlow(boolean deleteDraft) {
		// Deletion needs both the flag and a live Realm with a valid managed draft, so calling
		// this after the draft is gone only finishes the activity.
		if(deleteDraft && realmIsValid() && community != null && community.isValid()) {
			// Delete community object from Realm
			getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					community.deleteFromRealm();
				}
			});
		}

		// Finishing with finishAfterTransition on Lollipop and later plays the bottom Slide return
		// transition set in onCreate.
		setResult(RESULT_CANCELED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAfterTransition();
		} else {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// While on the cover image step, permission results go only to that fragment and super is
		// not called.
		if(currentStep != STEP_2){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
			EditCommunityCoverImageFragment fragment = (EditCommunityCoverImageFragment) getSupportFragmentManager().findFragmentByTag(EditCommunityCoverImageFragment.TAG);
			if (fragment != null) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	private void showLoading(boolean show) {
		showLoading(show, R.string.loading);
	}

	/**
	 * The flag and the HUD are always updated together, so the Next button guard matches what the
	 * user sees.
	 */
	private void showLoading(boolean show, int loadingStringResId) {
		isLoading = show;
		if(show) {
			AlertUtils.showHud(hudView, HudAlert.LOADING, getString(loadingStringResId), true, null);
		}
		else {
			AlertUtils.hideHud(hudView);
		}
	}


	public static void startForResultUsing(Activity activity) {
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
		Intent intent = new Intent(activity, CreateCommunityActivity.class);
		// Callers receive the result under request code REQUEST_CREATE_COMMUNITY. The scene transition options let the
		// bottom slide set in onCreate play.
		ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_CREATE_COMMUNITY, options.toBundle());
	}

	/**
	 * Watches a single topic field; both fields re-run the same validation, which checks the name
	 * and the description together.
	 */
	private class MyTextWatcher implements TextWatcher {

		private View view;

		private MyTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// The view id picks the field, but both cases do the same work because validateFields
			// checks the two fields together.
			switch(view.getId()){
				case R.id.edit_topic_name:
					validateFields();
					break;
				case R.id.edit_topic_description:
					validateFields();
					break;
			}
		}
	}
}
