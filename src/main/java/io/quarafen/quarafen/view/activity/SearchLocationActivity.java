/*
 * Lets the user search for a place, shows autocomplete suggestions, and returns either a chosen
 * place's id or a typed custom name to the activity that started it. Each text change updates
 * searchText and calls updateList, which switches views and sends Api.autocompleteLocation with
 * the last known location. Suggestions come back as AutocompletedLocation events on the main
 * thread and fill the adapter. Tapping a suggestion calls Api.getLocationDetails, whose
 * FetchedLocationDetails event either shows an error or sets the result and finishes. A
 * GoogleApiClient connected in onStart and disconnected in onStop supplies lastKnownLocation, but
 * only after the location permission check that onResume runs each time.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.transition.Fade;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.AutocompletedLocation;
import io.quarafen.quarafen.events.FetchedLocationDetails;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.LocationAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchLocationActivity extends BaseActivity implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  /**
   * Intent extra keys read in onCreate and written by startUsingForResult.
   */
  public static final String EXTRA_IS_CREATING_EVENT = "extra_is_creating_event";
  public static final String EXTRA_LOCATION_NAME = "extra_location_name";
  /**
   * Stays null until a connected client with location permission returns a fix; it is sent with
   * every autocomplete request.
   */
  private Location lastKnownLocation;
  protected GoogleApiClient mGoogleApiClient;
  private LocationAdapter adapter;

  private RecyclerView recyclerView;
  private View loadingView, emptyView, resultView,
      searchResultsTitle, searchDivider, emptySearch, customNameContainer,
      customLocationTitle, permissionErrorView, defaultFocusView;
  private View clearSearch, customIcon;
  private TextView customName, customSubtitle;
  private EditText searchBox;
  /**
   * Mirrors the search box: set from the intent extra in onCreate, then replaced on every text
   * change by MyTextWatcher.
   */
  private String searchText = "";
  /**
   * Request code passed to startResolutionForResult when the location client connection fails with
   * a resolution.
   */
  private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
  /**
   * Set once in onCreate from the passed name; when true and the box is empty, updateList shows a
   * "don't use address" row instead of the empty view.
   */
  private boolean existingLocation = false;
  /**
   * Lets onRequestPermissionsResult skip a second updateList when onResume has already recorded
   * the grant.
   */
  private boolean hasLocationPermission = false;
  /**
   * Limits the prompt after an earlier denial to once per activity instance, so returning to the
   * screen does not re-ask each time.
   */
  private boolean requestedPermissionAlready = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    if (android.os.Build.VERSION.SDK_INT >= 21) {
      try {
        // Set enter and return transitions
        getWindow().setEnterTransition(new Fade());
        getWindow().setReturnTransition(new Fade());
      } catch (Exception e) {
        // Transitions are optional
      }
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_location);

    Toolbar toolbar = findViewById(R.id.toolbar);
    recyclerView = findViewById(R.id.search_recyclerview);
    clearSearch = findViewById(R.id.location_search_clear);
    loadingView = findViewById(R.id.loading);
    emptyView = findViewById(R.id.empty_view);
    searchBox = findViewById(R.id.location_search_text);
    resultView = findViewById(R.id.result_view);
    searchResultsTitle = findViewById(R.id.search_results_title);
    searchDivider = findViewById(R.id.search_divider);
    emptySearch = findViewById(R.id.empty_search);
    customNameContainer = findViewById(R.id.container);
    customIcon = findViewById(R.id.icon);
    customName = findViewById(R.id.name);
    customSubtitle = findViewById(R.id.address);
    customLocationTitle = findViewById(R.id.custom_location_title);
    permissionErrorView = findViewById(R.id.location_permission_error);
    defaultFocusView = findViewById(R.id.default_focus_view);
    TextView clickableText = findViewById(R.id.location_permission_text);

    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
    }

    boolean isCreatingEvent = getIntent().getBooleanExtra(EXTRA_IS_CREATING_EVENT, false);
    searchText = getIntent().getStringExtra(EXTRA_LOCATION_NAME);
    existingLocation = TextUtils.safeNullCheck(searchText);

    // Add listener for search value
    searchBox.addTextChangedListener(new MyTextWatcher(searchBox));

    // On focus change listener
    searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss, wait 300 ms, then move focus to a neutral view and hide the keyboard.
        if (!hasFocus) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              defaultFocusView.requestFocus();
              LayoutUtils.dismissKeyboard(SearchLocationActivity.this);
            }
          }, 300);
        }
      }
    });

    searchBox.setText(searchText);
    searchBox.requestFocus();
    // Places the cursor after the prefilled name.
    searchBox.setSelection(searchText.length());

    clearSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing fires the watcher, so searchText becomes empty and updateList switches to the
        // empty state.
        searchBox.setText("");
      }
    });

    permissionErrorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PermissionUtils.goToPermissionSettings(SearchLocationActivity.this);
      }
    });

    // Set up textview
    SpannableStringBuilder spannable = new SpannableStringBuilder();
    spannable.append(getString(R.string.location_permission_error)).append(" ");
    // pos marks where the settings phrase starts, so only that phrase is coloured; e.g. a
    // 20-character error plus a space gives pos 21, and the span runs from 21 to the end.
    int pos = spannable.length();
    spannable.append(getString(R.string.click_here_to_go_to_settings));
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.shamrock)), pos,
                      spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    clickableText.setText(spannable);

    if (isCreatingEvent) {
      Mixpanel.getInstance(this).track("Location Viewed");
    }

    // setupRecyclerView calls updateList, which can send the first autocomplete request before the
    // client connects, with lastKnownLocation still null.
    setupRecyclerView();
    buildGoogleApiClient();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration is paired with unregister in onDestroy, so a location result still reaches the
    // activity while it is stopped.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    // Connecting here pairs with the disconnect in onStop; onConnected then reads the last
    // location.
    mGoogleApiClient.connect();
  }

  @Override
  protected void onResume() {
    super.onResume();
    PermissionUtils.checkPermission(this, PermissionUtils.Permission.LOCATION, new PermissionUtils.PermissionCallback() {
      @Override
      public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
        // First time: mark the request and ask the system at once.
        requestedPermissionAlready = true;
        PermissionUtils.requestPermission(SearchLocationActivity.this, permission);
      }

      @Override
      public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
        // After an earlier denial the dialog is shown at most once for this activity instance.
        if (!requestedPermissionAlready) {
          requestedPermissionAlready = true;
          PermissionUtils.requestPermission(SearchLocationActivity.this, permission);
        }
      }

      @Override
      public void onPermissionDisabled() {
        // The banner is clickable and opens the app's permission settings.
        permissionErrorView.setVisibility(View.VISIBLE);
        hasLocationPermission = false;
      }

      @Override
      public void onPermissionGranted() {
        permissionErrorView.setVisibility(View.GONE);
        hasLocationPermission = true;
        // Only a connected client can answer; if not connected yet, onConnected reads the location
        // later. A SecurityException leaves the previous value.
        if (mGoogleApiClient.isConnected()) {
          try {
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
          } catch (SecurityException e) {
          }
        }
        // Re-runs the search so a new request carries the fresh location.
        updateList();
      }
    });
  }

  @Override
  protected void onStop() {
    if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
      mGoogleApiClient.disconnect();
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(FetchedLocationDetails busMessage) {
    // Treated as a failure when the event is null, the id fails safeNullCheck, or an exception
    // came back; the loading overlay is hidden so the user can pick again.
    if (busMessage == null || !TextUtils.safeNullCheck(busMessage.realLocationId) ||
        busMessage.exception != null) {
      // Failed to get location
      showLoading(false);
      Snackbar.make(searchBox, getString(R.string.get_location_error), Snackbar.LENGTH_LONG)
          .setAction("Action", null).show();

      if (busMessage != null && busMessage.exception != null) {
        busMessage.exception.printStackTrace();
      }
      return;
    }

    // Got location, return the data to the caller
    Intent intent = new Intent();
    // The caller reads the chosen place under "extra_location_id".
    intent.putExtra("extra_location_id", busMessage.realLocationId);
    setResult(RESULT_OK, intent);
    // finishAfterTransition lets the Fade return transition set in onCreate play.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAfterTransition();
    } else {
      finish();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(AutocompletedLocation busMessage) {
    // The exception is only printed; the adapter still takes whatever locations list arrived.
    if (busMessage.exception != null) {
      busMessage.exception.printStackTrace();
    }
    adapter.setLocations(busMessage.locations);
    // Switches between the list and the empty-search view to match the new item count.
    refreshSearchResults();
  }

  private void setupRecyclerView() {
    adapter = new LocationAdapter(new IDClickListener() {
      @Override
      public void onClick(final View view, final String id, final int position) {
        // A row tap hides the keyboard, covers the screen with the loading view and asks for
        // details of that id; the answer arrives as FetchedLocationDetails.
        LayoutUtils.dismissKeyboard(SearchLocationActivity.this);
        showLoading(true);

        Api.getLocationDetails(id, SearchLocationActivity.this);
      }
    });

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    // Auto-measure and hasFixedSize(false) let the list height follow its item count, which
    // changes with each result set.
    layoutManager.setAutoMeasureEnabled(true);

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setHasFixedSize(false);

    updateList();
  }

  private void refreshSearchResults() {
    // A null adapter counts as having no results.
    if (adapter != null && adapter.getItemCount() > 0) {
      emptySearch.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    } else {
      emptySearch.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    }
  }

  private void updateList() {
    // Empty query: no request is sent and the result list is cleared; otherwise the query branch
    // sends a new request.
    if (!TextUtils.safeNullCheck(searchText)) {
      clearSearch.setVisibility(View.GONE);
      if (!existingLocation) {
        emptyView.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);
      } else {
        emptyView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        searchResultsTitle.setVisibility(View.GONE);
        searchDivider.setVisibility(View.GONE);
        emptySearch.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // INVISIBLE keeps the title's space while hiding it, unlike GONE.
        customLocationTitle.setVisibility(View.INVISIBLE);
        customIcon.setVisibility(View.GONE);
        // With an existing location and empty text, the custom row offers to drop the address.
        customName.setText(R.string.dont_use_address);
      }
      if (adapter != null) {
        adapter.setLocations(null);
      }
    } else {
      clearSearch.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      resultView.setVisibility(View.VISIBLE);
      searchResultsTitle.setVisibility(View.VISIBLE);
      searchDivider.setVisibility(View.VISIBLE);
      customLocationTitle.setVisibility(View.VISIBLE);
      refreshSearchResults();

      // Set up custom view
      customIcon.setVisibility(View.VISIBLE);
      customName.setText(String.format(getString(R.string.use_custom_label), searchText));
      customSubtitle.setVisibility(View.GONE);
      // The listener reads searchText at click time, so it uses the text shown when the row is
      // tapped, not when the listener was set.
      customNameContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          if (TextUtils.safeNullCheck(searchText)) {
            intent.putExtra("extra_location_custom_name", searchText);
          } else {
            // The listener stays attached after the box is cleared, so a tap with empty text
            // returns "extra_location_no_address" rather than a name.
            intent.putExtra("extra_location_no_address", true);
          }

          setResult(RESULT_OK, intent);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
          } else {
            finish();
          }
        }
      });

      // Every change to non-empty text sends a new request; the results arrive through
      // onMessageEvent(AutocompletedLocation).
      Api.autocompleteLocation(searchText, lastKnownLocation, this);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow goes through onBackPressed so the keyboard is hidden first.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showLoading(boolean bool) {
    if (bool) {
      loadingView.setVisibility(View.VISIBLE);
    } else {
      loadingView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    LayoutUtils.dismissKeyboard(this);
    super.onBackPressed();
  }

  ///////////////////////////////////
  /// Text watchers
  ///////////////////////////////////

  private class MyTextWatcher implements TextWatcher {

    private View view;

    private MyTextWatcher(View view) {
      this.view = view;
    }

    public void afterTextChanged(Editable editable) {
      // Only the search box is handled; the watcher is attached to no other view.
      int i = view.getId();
      if (i == R.id.location_search_text) {
        searchText = searchBox.getText().toString();
        updateList();
      }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      // Do nothing
    }

    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      // Do nothing
    }
  }

  ///////////////////////////////////
  /// Location functionality
  ///////////////////////////////////

  /**
   * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
   */
  private synchronized void buildGoogleApiClient() {
    // Callbacks go to this activity; the client is not connected until onStart calls connect.
    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
  }


  @Override
  public void onConnected(Bundle bundle) {
    // Connected to google API!
    if (PermissionUtils.isPermissionGranted(this, PermissionUtils.Permission.LOCATION)) {
      try {
        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
      } catch (SecurityException e) {
      }
    }
  }

  @Override
  public void onConnectionSuspended(int i) {
    // Something went wrong with the connection.
    // Trying to connect again
    mGoogleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Oops! Couldn't connect to server.
    if (connectionResult.hasResolution()) {
      try {
        // Start an Activity that tries to resolve the error
        connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    } else {
      String errorMessage = "Location services connection failed with code " +
                            connectionResult.getErrorCode() +
                            " - Has resolution: " + connectionResult.hasResolution() +
                            " - Error message: " + connectionResult.getErrorMessage();

      CrashReport.logException(new Exception(errorMessage));
      Log.i("Quarafen - Messages", errorMessage);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PermissionUtils.PERMISSION_REQUEST_LOCATION:
        // grantResults can be empty when the permission dialog is interrupted, which counts as a
        // denial here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          permissionErrorView.setVisibility(View.GONE);
          if (mGoogleApiClient.isConnected()) {
            try {
              lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
            }
          }
          // updateList runs only if the grant was not already recorded, so a search is not sent
          // twice.
          if (!hasLocationPermission) {
            hasLocationPermission = true;
            updateList();
          }
        } else {
          permissionErrorView.setVisibility(View.VISIBLE);
          hasLocationPermission = false;
        }

        break;
      default:
        // Other request codes go to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /////////////////////////////////////
  /// Static methods
  /////////////////////////////////////

  public static void startUsingForResult(Activity context, String currentLocation, boolean isCreatingEvent) {
    // The passed name becomes the box's initial text, and the flag decides whether the screen view
    // is tracked.
    Intent i = new Intent(context, SearchLocationActivity.class);
    i.putExtra(EXTRA_IS_CREATING_EVENT, isCreatingEvent);
    i.putExtra(EXTRA_LOCATION_NAME, currentLocation);
    // The caller gets the result under request code REQUEST_LOCATION.
    context.startActivityForResult(i, RequestCodes.REQUEST_LOCATION);
  }
}
