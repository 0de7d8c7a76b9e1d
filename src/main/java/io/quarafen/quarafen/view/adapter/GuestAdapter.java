/*
 * Binds a mixed list of Guest rows (section headers, footers, cohost placeholders and guests) into
 * one inflated row layout, showing or hiding its sections for each row kind. init() reads event
 * flags and ticket prices from Realm into fields, and later binds and click handlers use those
 * fields; setGuests() supplies the list. Host and cohost actions (the action and RSVP bottom
 * sheets, cohost toggle, delete) and the +/- counters write to Realm inside transactions. They
 * then report through deleteCallback or updateCallback so the owner can refresh. customUniqueId
 * and isAttend are left for the owner to read after the external count editor has been opened.
 */
package io.quarafen.quarafen.view.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Guest;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.bottomsheet.ChangeRsvpBottomSheet;
import io.quarafen.quarafen.view.customview.bottomsheet.GuestActionsBottomSheet;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for one event's guest list. Row kind comes from Guest.getViewType(): TYPE_HEADER is a section
 * header, TYPE_FOOTER is a footer, TYPE_COHOST_PLACEHOLDER is a cohost placeholder, and any other value is a guest row. Host and
 * feature flags are only as current as the last init() call.
 */
public class GuestAdapter extends RecyclerView.Adapter<GuestAdapter.ViewHolder> {

	/**
	 * Supplies resources, colors and auth lookups, and its fragment manager hosts every bottom
	 * sheet this adapter shows.
	 */
	private FragmentActivity activity;
	/**
	 * Null until setGuests() is called; getItemCount() then reports 0 rows.
	 */
	private List<Guest> guests;

	private String eventId;
	/**
	 * isHost and isCohost are the viewer's roles; together they gate the subtitle, the row click
	 * handlers and the RSVP control.
	 */
	private boolean isHost;
	private boolean isCohost;
	/**
	 * Combined with the user's level through Math.max(...) >= 0 to decide whether cohost features
	 * are unlocked.
	 */
	private int eventFeatureLevel;
	private boolean isDraft;
	/**
	 * True when the event is grandfathered or its partner brand passes TextUtils.safeNullCheck;
	 * either one bypasses the cohost subscription gate.
	 */
	private boolean isExempted;
	private boolean isGuestCountEnabled;
	private boolean isChildCountEnabled;
	private boolean isTicketCreateEnabled;

	/**
	 * Set by showEditGuestCount() and returned by getCustomUniqueId(); stays null until the count
	 * editor has been opened once.
	 */
	private String customUniqueId;
	/**
	 * Reset to false on every changeRsvpStatus() call and set to true only when an acceptance is
	 * deferred to the count editor.
	 */
	private boolean isAttend;
	/**
	 * deleteCallback receives the result computed at the end of deleteGuest(); updateCallback
	 * receives true after cohost or RSVP changes and false after a counter step.
	 */
	private ResultCallback<Boolean, Exception> deleteCallback;
	private ResultCallback<Boolean, Exception> updateCallback;

	private View.OnClickListener cohostPlaceholderListener;

	/**
	 * Adapter positions whose guest-count section is expanded; deleteGuest() renumbers it when a
	 * row is removed.
	 */
	private Set<Integer> countsOpened = new HashSet<>();
	/**
	 * Recomputed by init(); combined with isTicketCreateEnabled in getIsHostSaveImmed().
	 */
	private boolean isFreeTicket = false;


	/**
	 * Reads nothing from Realm, so every flag keeps its Java default (false or 0) until init()
	 * runs.
	 */
	public GuestAdapter(FragmentActivity activity, String eventId,
	                    ResultCallback<Boolean, Exception> deleteCallback,
	                    ResultCallback<Boolean, Exception> updateCallback,
	                    View.OnClickListener listener) {
		super();

		this.activity = activity;
		this.eventId = eventId;
		this.deleteCallback = deleteCallback;
		this.updateCallback = updateCallback;
		this.cohostPlaceholderListener = listener;
	}

	public void init(String eventId) {
		this.eventId = eventId;

		// A fresh Realm instance, closed at the end; only primitive values are copied out, so no
		// managed object outlives it.
		Realm realm = Realm.getDefaultInstance();
		Event event = Event.findById(eventId, realm);
		// When no event matches, the flags keep whatever values the previous init() call or the
		// defaults left.
		if (event != null) {
			this.isHost = event.isMyEvent(activity);
			this.isCohost = event.isCurrentUserCoHost();
			this.isDraft = event.isDraft();
			this.isGuestCountEnabled = event.isGuestCountEnabled();
			this.isChildCountEnabled = event.isChildCountEnabled();
			this.isExempted = event.isGrandfathered()
					|| TextUtils.safeNullCheck(event.getPartnerBrand());
			// Ticketing counts as enabled whenever a ticketing timestamp exists, whatever its
			// value.
			this.isTicketCreateEnabled = (event.getTicketingEnabledAt() != null);
			this.eventFeatureLevel = event.getFeatureLevel();
		}

		// Ticketing
		RealmResults<TicketType> ticketTypes = TicketType.findAllByContainerId(eventId, realm);
		// Starts true, so an event with no ticket types, or a null result, is treated as free.
		isFreeTicket = true;
		if (ticketTypes != null) {
			for (TicketType ticket : ticketTypes) {
				// Any nonzero price ends the scan; prices 0 and 0 leave it free, while 0 and 15
				// (or a negative price) make it not free.
				if (ticket.getPrice() > 0 || ticket.getPrice() < 0) {
					isFreeTicket = false;
					break;
				}
			}
		}

		realm.close();
	}

	/**
	 * Keeps the given list itself rather than a copy; deleteGuest() later removes entries from
	 * this same list.
	 */
	public void setGuests(List<Guest> guests) {
		this.guests = guests;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		if (guests != null) {
			return guests.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		// Every view type gets the same layout; viewType is ignored and onBindViewHolder decides
		// which parts are visible.
		View view = LayoutInflater.from(parent.getContext())
								  .inflate(R.layout.listview_item_guest, parent, false);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		// Rows are recycled, so each branch below sets every visibility and listener it relies on
		// instead of assuming fresh views.
		final Guest guest = guests.get(position);

		// If we are looking at a guest (anything that is not a header or a footer)
		if (guest.getViewType() != Guest.TYPE_HEADER
				&& guest.getViewType() != Guest.TYPE_FOOTER) {
			// Placeholder rows share the guest branch but swap in the default cohost avatar and
			// secondary text color.
			final boolean showCohostPlaceholder = guest.getViewType() == Guest.TYPE_COHOST_PLACEHOLDER;

			// Cohost Avatar vs Guest No-Show / Real Avatar
			holder.cohostDefaultAvatar.setVisibility(showCohostPlaceholder ? View.VISIBLE : View.GONE);
			holder.avatar.setVisibility(showCohostPlaceholder ? View.GONE : View.VISIBLE);

			// Cohost Name Styling
			holder.name.setTextColor(showCohostPlaceholder ?
					                         ContextCompat.getColor(activity, R.color.textColorSecondary) :
					                         ContextCompat.getColor(activity, R.color.textColorPrimary));


			// Guest Header, Footer
			holder.container.setVisibility(View.VISIBLE);
			holder.sectionHeader.setVisibility(View.GONE);
			holder.sectionFooter.setVisibility(View.GONE);

			// Name
			holder.name.setText(guest.getFullname());

			// Photo
			if (guest.isUnnamed()) {
				holder.avatar.configureUser("", guest.isAppUser(), null);
				holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
				holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
			}
			else {
				holder.avatar.configureUser(guest.getFullname(), guest.isAppUser(), guest.getPhotoUri());
			}

			// Avatar Click
			if (TextUtils.safeNullCheck(guest.getUserId())) {
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ProfileActivity.startUsing(activity, guest.getUserId());
					}
				});
			} else {
				holder.avatar.setOnClickListener(null);
			}

			// The subtitle is shown only to hosts and cohosts, and never on the viewer's own row;
			// a "delivery_failed" state switches it to the monza color.
			if (TextUtils.safeNullCheck(guest.getSubtitle())
					&& (isHost || isCohost)
					&& (guest.getUserId() == null
					|| !guest.getUserId().equals(AuthUtils.get(activity).getAuthUserId()))) {
				holder.subtitle.setText(guest.getSubtitle());

				if ("delivery_failed".equals(guest.getState())) {
					holder.subtitle.setTextColor(ContextCompat.getColor(activity, R.color.monza));
				} else {
					holder.subtitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_chateau));
				}

				holder.subtitle.setVisibility(View.VISIBLE);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}


			// Chat
			holder.chatIcon.setOnClickListener(null);

			// Reset listeners carried over from recycled rows
			holder.container.setOnClickListener(null);
			holder.container.setOnLongClickListener(null);
			holder.rsvpStatus.setOnClickListener(null);
			holder.sectionGuestCount.setVisibility(View.GONE);

			// INVISIBLE rather than GONE, so the icon's space stays reserved on rows without chat.
			holder.chatIcon.setVisibility(View.INVISIBLE);
			// The chat icon appears on every row except placeholders and the viewer's own row, but
			// it is clickable only for phone contacts that have a user id and a delivered state.
			// For example, state "accepted" gives a green active icon, while "pending" gives a
			// grey one with no listener.
			if (!showCohostPlaceholder && (guest.getUserId() == null
					|| !guest.getUserId().equals(AuthUtils.get(activity).getAuthUserId()))) {
				if ("PhoneNumberContactMethod".equals(guest.getContactMethod())
						&& guest.getUserId() != null
						&& guest.getState() != null
						&& !guest.getState().equals("delivery_failed")
						&& !guest.getState().equals("pending")
						&& !guest.getState().equals("queued")) {
					holder.chatIcon.setColorFilter(ContextCompat.getColor(activity, R.color.shamrock));
					holder.chatIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ChatActivity.startUsingUser(activity, guest.getUserId());
							Mixpanel.getInstance(activity).track("Send DM Button Tapped", "Location", "Guest List");
						}
					});
				} else {
					holder.chatIcon.setColorFilter(ContextCompat.getColor(activity, R.color.bombay));
				}

				holder.chatIcon.setVisibility(View.VISIBLE);
			}

			// Creator benefits need either level to be at least 0: user level -1 with event level
			// 0 passes, while -1 and -1 fail.
			boolean hasAtLeastCreatorBenefits = Math.max(
					AuthUtils.get(activity).getAuthUserLevel(),
					eventFeatureLevel) >= 0;
			// The lock appears only on placeholder rows, and only when neither creator benefits
			// nor an exemption apply.
			boolean shouldShowLockIcon = showCohostPlaceholder && !hasAtLeastCreatorBenefits
					&& !isExempted;
			if (shouldShowLockIcon) {
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.lockIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LayoutUtils.showSubscriptionCohostDialog(activity);
					}
				});
			}
			else {
				holder.lockIcon.setVisibility(View.GONE);
			}


			// Guest Count Features
			updateGuestCounts(holder, guest);

			// Set listeners for +/- RSVP for guest count
			setupCountClicks(holder, guest);


			// If we are looking at a cohost
			if (showCohostPlaceholder) {
				holder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cohostPlaceholderListener.onClick(v);
					}
				});
				return;
			}

			// If user is not host or cohost, exit early after setting the basic features
			if (!isHost && !isCohost) {
				return;
			}
			// Set the clickable state for the guest here (clickable if we are host / cohost)
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap collapses an expanded counter section first; only a tap on a collapsed
					// row opens the action sheet.
					if (holder.sectionGuestCount.isShown()) {
						toggleGuestCounts(holder);
					}
					else {
						showActions(guest, holder);
					}
				}
			});
			holder.container.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showActions(guest, holder);
					return true;
				}
			});

			// Set clickable for RSVP as well
			holder.rsvpStatus.setOnClickListener(view -> {
				ChangeRsvpBottomSheet.newInstance(guest,
								new ResultCallback<String, Exception>() {
									@Override
									public void done(String result, Exception e) {
										changeRsvpStatus(holder, guest, result);
									}
								}
						).show(activity.getSupportFragmentManager(),
								"change_rsvp");
			});
		}

		// If we are looking at a header
		else if (guest.getViewType() == Guest.TYPE_HEADER) {
			holder.container.setVisibility(View.GONE);
			holder.sectionHeader.setVisibility(View.VISIBLE);
			holder.sectionGuestCount.setVisibility(View.GONE);
			holder.sectionFooter.setVisibility(View.GONE);

			// With counts enabled and a positive header count, the section name gets the total
			// appended, e.g. name "Going" and count 5 give "Going - 5".
			if (isGuestCountEnabled && guest.getHeaderCount() > 0) {
				// Set counts
				String plusString = guest.getFullname() + " - "
						+ (guest.getHeaderCount());
				holder.sectionName.setText(plusString);

				// The subtitle appears only when the header carries extra adults or kids. With
				// children enabled it shows separate adult and kid plurals; otherwise it shows one
				// plural of the header total.
				if (guest.getAdditionalAdults() != 0 || guest.getAdditionalKids() != 0) {
					if (isChildCountEnabled) {
						String adultCountDetails = activity.getResources().getQuantityString(
								R.plurals.numberOfAdults, guest.getAdditionalAdults(),
								guest.getAdditionalAdults());
						String childCountDetails = activity.getResources().getQuantityString(
								R.plurals.numberOfKids, guest.getAdditionalKids(),
								guest.getAdditionalKids());

						holder.sectionSubtitle.setText(String.format(
								activity.getString(R.string.guests_count_details_kids),
								adultCountDetails, childCountDetails));
					} else {
						String guestCountDetails = activity.getResources().getQuantityString(
								R.plurals.numberOfGuests, guest.getHeaderCount(),
								guest.getHeaderCount());

						holder.sectionSubtitle.setText(String.format(
								activity.getString(R.string.guests_count_details_guests),
								guestCountDetails));
					}
					holder.sectionSubtitle.setVisibility(View.VISIBLE);
				} else {
					holder.sectionSubtitle.setVisibility(View.GONE);
				}
			}
			else {
				holder.sectionName.setText(guest.getFullname());
				holder.sectionSubtitle.setVisibility(View.GONE);
			}
		}
		// If we are looking at a footer
		else if (guest.getViewType() == Guest.TYPE_FOOTER) {
			// Footer rows hide everything except the footer section.
			holder.container.setVisibility(View.GONE);
			holder.sectionHeader.setVisibility(View.GONE);
			holder.sectionGuestCount.setVisibility(View.GONE);
			holder.sectionFooter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the host action sheet with four listeners, in this order: delete, change RSVP, edit
	 * count and toggle cohost. The sheet also receives the draft, host and ticketing flags.
	 */
	private void showActions(final Guest guest, final ViewHolder holder) {
		GuestActionsBottomSheet.newInstance(
				guest, isDraft, isHost, isTicketCreateEnabled, isFreeTicket,
				//delete
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteGuest(guest, holder);
					}
				},
				//rsvp
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChangeRsvpBottomSheet.newInstance(guest,
								new ResultCallback<String, Exception>() {
									@Override
									public void done(String result, Exception e) {
										changeRsvpStatus(holder, guest, result);
									}
								}
								).show(activity.getSupportFragmentManager(),
								"change_rsvp");
					}
				},
				//edit count
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// In immediate-save mode the external count editor opens with isAttend
						// false; otherwise the row's inline counters expand or collapse.
						if (getIsHostSaveImmed()) {
							showEditGuestCount(guest, false);
						} else {
							toggleGuestCounts(holder);
						}
					}
				},
				//cohost
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Same creator-benefit test as in onBindViewHolder, so a locked viewer
						// sees the subscription dialog instead of a cohost change.
						boolean hasAtLeastCreatorBenefits = Math.max(
								AuthUtils.get(activity).getAuthUserLevel(),
								eventFeatureLevel) >= 0;
						if (!hasAtLeastCreatorBenefits && !isExempted) {
							LayoutUtils.showSubscriptionCohostDialog(activity);
						} else {
							toggleCohost(guest);
						}
					}
				}).show(activity.getSupportFragmentManager(), "guest_actions");
	}

	/*
		Changes the cohost status of the person to the opposite of what they were before
	 */
	private void toggleCohost(final Guest guest) {
		// Toggle cohost
		Realm realm = Realm.getDefaultInstance();
		// Flips the invitation's cohost flag and marks it for edit, matched through the guest's
		// customUniqueId; updateCallback(true) fires only after the transaction and close.
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);
				invitation.setCoHost(!invitation.isCoHost());
				invitation.setToEdit(true);
			}
		});
		realm.close();

		updateCallback.done(true, null);
	}

	/**
	 * Collapses this row's counter section if it is showing before telling the owner the RSVP
	 * changed.
	 */
	private void updatedRsvp(final ViewHolder holder) {
		if (holder.sectionGuestCount.isShown()) {
			toggleGuestCounts(holder);
		}

		updateCallback.done(true, null);
	}

	/**
	 * Looks up the invitation by the guest's customUniqueId and either applies the new status
	 * right away or defers it to the count editor.
	 */
	private void changeRsvpStatus(ViewHolder holder, Guest guest, String rsvpStatus) {
		Realm realm = Realm.getDefaultInstance();

		final Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);

		// If invite does not exist, log and exit
		if (invitation == null) {
			Log.i("Guest Rsvp", "Could not find invitation in Realm...");
			realm.close();
			return;
		}

		// If we are going to, but we do not have guest count, prompt it, and then do everything later
		isAttend = false;
		// Accepting with a guest count of 0 in immediate-save mode writes nothing and makes no API
		// call here; it only opens the count editor with isAttend true for the owner to finish.
		if ("accepted".equals(rsvpStatus) && invitation.getGuestCount() == 0
				&& getIsHostSaveImmed()) {
			isAttend = true;
			// editGuestListCount Args: guest, toAttend (true since updating)
			showEditGuestCount(guest, true);
		}
		// Otherwise, do everything right now
		else {
			// The local Realm state is updated before Api.rsvpInvitation is called, so a refreshed
			// list already shows the new status.
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					invitation.setRsvpState(rsvpStatus);
				}
			});

			Api.rsvpInvitation(invitation.getCustomUniqueId(), rsvpStatus, activity);
			updatedRsvp(holder);
		}

		realm.close();
	}

	private void showEditGuestCount(Guest guest, boolean isAttend) {
		// Stored so the owner can learn which invitation the editor was opened for once it
		// returns.
		this.customUniqueId = guest.getCustomUniqueId();

		LayoutUtils.editGuestListCount(activity, guest.getCustomUniqueId(),
				guest.getFullname(), eventId, isAttend);
	}

	private void deleteGuest(Guest guest, ViewHolder holder) {

		Realm realm = Realm.getDefaultInstance();

		// The deleted guest's cohost flag, not the viewer's (that is the isCohost field).
		final boolean deletedGuestWasCohost = guest.isCoHost();
		final Event event = Event.findById(eventId, realm);
		final Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);

		// Adjusts the event totals by the removed invitation, e.g. 10 invitations with 3 extra
		// guests, minus an invitation bringing 2, becomes 9 invitations with 1 extra guest.
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				// Update count
				event.setInvitationsCount(event.getInvitationsCount() - 1);
				// Update guest
				event.setAdditionalGuestCount(
						event.getAdditionalGuestCount() - invitation.getGuestCount());
				// Update kids
				event.setAdditionalChildCount(
						event.getAdditionalChildCount() - invitation.getChildCount());

				// Invitations that still need validation are removed outright; the rest are only
				// flagged for deletion, with draftToAdd cleared.
				if (invitation.needsValidation()) {
					invitation.deleteFromRealm();
				}
				else {
					invitation.setDraftToDelete(true);
					invitation.setDraftToAdd(false);
				}
			}
		});

		// Update UI and delete the guest (animate in, animate out)
		int position = holder.getAdapterPosition();
		// getAdapterPosition() returns -1 for a row no longer bound, so such a delete still
		// updates Realm and fires the callback but leaves the list untouched.
		if (position >= 0 && position < guests.size()) {
			this.guests.remove(position);
			// Open count sections are keyed by position, so rows below the removed one move up.
			Set<Integer> shifted = new HashSet<>();
			// For example, opened positions {1, 4, 6} with row 4 removed become {1, 5}: row 4's
			// entry is dropped and 6 moves up.
			for (Integer opened : countsOpened) {
				if (opened < position) {
					shifted.add(opened);
				} else if (opened > position) {
					shifted.add(opened - 1);
				}
			}
			countsOpened = shifted;
			this.notifyItemRemoved(position);
			// Rebinds the rows from the removed position on, so their captured holders and
			// positions match the shortened list.
			this.notifyItemRangeChanged(position, getItemCount());
		}

		// Perform callback
		final boolean didDeletePublishedSelfInvite
				= (Invitation.countInvitationsForEvent(realm, eventId) == 1) || deletedGuestWasCohost;
		realm.close();

		deleteCallback.done(didDeletePublishedSelfInvite, null);
	}

	/**
	 * Flips this row's adapter position in countsOpened and shows or hides the section to match;
	 * the child zone opens only when children are enabled.
	 */
	private void toggleGuestCounts(final ViewHolder holder) {
		Boolean open = false;
		if (!countsOpened.contains(holder.getAdapterPosition())) {
			open = true;
			countsOpened.add(holder.getAdapterPosition());
		} else {
			countsOpened.remove(holder.getAdapterPosition());
		}

		holder.sectionGuestCount.setVisibility(open ? View.VISIBLE : View.GONE);
		holder.childCountZone.setVisibility(open && isChildCountEnabled ? View.VISIBLE : View.GONE);
	}

	private void updateGuestCounts(final ViewHolder holder, Guest guest) {
		if (guest == null) { return; }

		// + 4 if someone brings more ppl. Zero if nobody brings more ppl. Do not count ticket owner.
		int plus = guest.getAdditionalAdults() + guest.getAdditionalKids();
		if (isTicketCreateEnabled && plus > 0) {
			plus--;
		}
		if (plus == 0) {
			holder.additionalCount.setVisibility(View.GONE);
		} else {
			String plusString = "+" + plus;
			holder.additionalCount.setText(plusString);
			holder.additionalCount.setVisibility(View.VISIBLE);
		}

		// The counters are filled in only for accepted guests when guest counts are enabled.
		// Buttons dim at 0 and at MAX_GUEST_COUNT or MAX_CHILD_COUNT, the same bounds the click handlers enforce.
		if (isGuestCountEnabled && "accepted".equals(guest.getState())) {
			int adultCount = guest.getAdditionalAdults();
			String adultCountDetails = activity.getResources().getQuantityString(
					R.plurals.numberOfGuests, adultCount, adultCount);
			holder.adultCountText.setText(adultCountDetails);
			holder.guestCountMinus.setAlpha(adultCount <= 0 ? 0.3f : 1.0f);
			holder.guestCountPlus.setAlpha(adultCount >= Invitation.MAX_GUEST_COUNT ? 0.3f : 1.0f);

			if (isChildCountEnabled) {
				int childCount = guest.getAdditionalKids();
				// When children are enabled, the adult label set just above is replaced with the
				// adults plural to sit beside the kids label.
				adultCountDetails = activity.getResources().getQuantityString(
						R.plurals.numberOfAdults, adultCount, adultCount);
				holder.adultCountText.setText(adultCountDetails);
				String childCountDetails = activity.getResources().getQuantityString(
						R.plurals.numberOfKids, childCount, childCount);
				holder.childCountText.setText(childCountDetails);

				holder.childCountMinus.setAlpha(childCount <= 0 ? 0.3f : 1.0f);
				holder.childCountPlus.setAlpha(childCount >= Invitation.MAX_CHILD_COUNT ? 0.3f : 1.0f);

				holder.childCountZone.setVisibility(View.VISIBLE);
			}

			// Re-expands the section on rebind when this position was opened; collapsing is left
			// to onBindViewHolder, which hid the section before this call.
			if (countsOpened.contains(holder.getAdapterPosition())) {
				holder.sectionGuestCount.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each button re-reads the invitation from Realm at click time. The count stays within 0..MAX_GUEST_COUNT or 0..MAX_CHILD_COUNT.
	 * The event's aggregate total moves by the same step, and the invitation is marked for edit.
	 * The values are copied back into the Guest so the row redraws without a reload.
	 * updateCallback(false) reports that the change was made.
	 */
	private void setupCountClicks(final ViewHolder holder, final Guest guest) {

		// Each handler opens its own Realm instance and closes it on every path, including when
		// the step is refused.
		holder.guestCountMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Realm realm = Realm.getDefaultInstance();
				final Event event = Event.findById(eventId, realm);
				final Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);

				// At 0 nothing is written and no callback fires.
				if (invitation != null && invitation.getGuestCount() > 0) {
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							invitation.setGuestCount(invitation.getGuestCount() - 1);
							invitation.setToEdit(true);
							// A missing event skips only the aggregate update; the invitation
							// still changes.
							if (event != null) {
								event.setAdditionalGuestCount(event.getAdditionalGuestCount() - 1);
							}
						}
					});

					// Propagate the changes we made back into the Guest object
					guest.setAdditionalAdults(invitation.getGuestCount());
					guest.setAdditionalKids(invitation.getChildCount());
					guest.setState(invitation.getRsvpState());

					updateGuestCounts(holder, guest);
					updateCallback.done(false, null);
				}

				realm.close();
			}
		});

		// Mirror of the minus handler: one step up, refused at MAX_GUEST_COUNT.
		holder.guestCountPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Realm realm = Realm.getDefaultInstance();
				final Event event = Event.findById(eventId, realm);
				final Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);

				// The limit of MAX_GUEST_COUNT matches the point where the plus button dims in
				// updateGuestCounts.
				if (invitation != null && invitation.getGuestCount() < Invitation.MAX_GUEST_COUNT) {
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							invitation.setGuestCount(invitation.getGuestCount() + 1);
							invitation.setToEdit(true);
							if (event != null) {
								event.setAdditionalGuestCount(event.getAdditionalGuestCount() + 1);
							}
						}
					});

					// Propagate the changes we made back into the Guest object
					guest.setAdditionalAdults(invitation.getGuestCount());
					guest.setAdditionalKids(invitation.getChildCount());
					guest.setState(invitation.getRsvpState());

					updateGuestCounts(holder, guest);
					updateCallback.done(false, null);
				}

				realm.close();
			}
		});

		// Works on the child count and the event's additional child total, refused at 0.
		holder.childCountMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Realm realm = Realm.getDefaultInstance();
				final Event event = Event.findById(eventId, realm);
				final Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);

				if (invitation != null && invitation.getChildCount() > 0) {
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							invitation.setChildCount(invitation.getChildCount() - 1);
							invitation.setToEdit(true);
							if (event != null) {
								event.setAdditionalChildCount(
										event.getAdditionalChildCount() - 1);
							}
						}
					});

					// Propagate the changes we made back into the Guest object
					guest.setAdditionalAdults(invitation.getGuestCount());
					guest.setAdditionalKids(invitation.getChildCount());
					guest.setState(invitation.getRsvpState());

					updateGuestCounts(holder, guest);
					updateCallback.done(false, null);
				}

				realm.close();
			}
		});

		// Child increment, refused at MAX_CHILD_COUNT, with the same write-back and
		// updateCallback(false) as the other three.
		holder.childCountPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Realm realm = Realm.getDefaultInstance();
				final Event event = Event.findById(eventId, realm);
				final Invitation invitation = Invitation.findById(guest.getCustomUniqueId(), realm);

				if (invitation != null && invitation.getChildCount() < Invitation.MAX_CHILD_COUNT) {
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							invitation.setChildCount(invitation.getChildCount() + 1);
							invitation.setToEdit(true);
							if (event != null) {
								event.setAdditionalChildCount(
										event.getAdditionalChildCount() + 1);
							}
						}
					});

					// Propagate the changes we made back into the Guest object
					guest.setAdditionalAdults(invitation.getGuestCount());
					guest.setAdditionalKids(invitation.getChildCount());
					guest.setState(invitation.getRsvpState());

					updateGuestCounts(holder, guest);
					updateCallback.done(false, null);
				}

				realm.close();
			}
		});
	}

	/**
	 * Null until showEditGuestCount() has run.
	 */
	public String getCustomUniqueId() {
		return customUniqueId;
	}

	/**
	 * Owner-side flag: true after changeRsvpStatus deferred an acceptance to the count editor; the
	 * owner can clear it with setIsAttend.
	 */
	public boolean getIsAttend() {
		return isAttend;
	}

	public void setIsAttend(boolean isAttend) {
		this.isAttend = isAttend;
	}

	/**
	 * @return Whether or not to put the RSVP / guest change screen up immediately
	 * (ticketing is enabled and every ticket type is free)
	 */
	public boolean getIsHostSaveImmed() {
		return (isTicketCreateEnabled && isFreeTicket);
	}

	/**
	 * One holder serves every row kind; all subviews are looked up once here and reused as rows
	 * are recycled.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		/**
		 * container is the guest row body, sectionGuestCount holds the expandable +/- counters,
		 * and childCountZone is the kids part inside them.
		 */
		View container;
		View sectionGuestCount;
		View sectionHeader;
		View sectionFooter;
		View adultCountZone;
		View childCountZone;

		ImageView cohostDefaultAvatar;
		FullAvatar avatar;
		TextView name;
		TextView subtitle;
		TextView additionalCount;
		ImageView chatIcon;
		ImageView lockIcon;

		TextView adultCountText;
		TextView childCountText;
		ImageView guestCountMinus;
		ImageView guestCountPlus;
		ImageView childCountMinus;
		ImageView childCountPlus;

		TextView sectionName;
		TextView sectionSubtitle;
		TextView rsvpStatus;

		public ViewHolder(View view) {
			super(view);

			container = view.findViewById(R.id.container);
			sectionGuestCount = view.findViewById(R.id.section_rsvp_guest_count);
			sectionHeader = view.findViewById(R.id.section_header);
			sectionFooter = view.findViewById(R.id.section_footer);
			adultCountZone = view.findViewById(R.id.rsvp_adult_count_zone);
			childCountZone = view.findViewById(R.id.rsvp_child_count_zone);

			cohostDefaultAvatar = view.findViewById(R.id.cohost_default_avatar);
			avatar = view.findViewById(R.id.avatar);
			name = view.findViewById(R.id.name);
			subtitle = view.findViewById(R.id.subtitle);
			additionalCount = view.findViewById(R.id.additional_count);
			chatIcon = view.findViewById(R.id.chat_icon);
			lockIcon = view.findViewById(R.id.lock_icon);

			adultCountText = view.findViewById(R.id.rsvp_guest_count);
			childCountText = view.findViewById(R.id.rsvp_child_count);
			guestCountMinus = view.findViewById(R.id.rsvp_guest_decrement);
			guestCountPlus = view.findViewById(R.id.rsvp_guest_increment);
			childCountMinus = view.findViewById(R.id.rsvp_child_decrement);
			childCountPlus = view.findViewById(R.id.rsvp_child_increment);

			sectionName = view.findViewById(R.id.section_name);
			sectionSubtitle = view.findViewById(R.id.section_subtitle);
			rsvpStatus = view.findViewById(R.id.rsvp_status);
		}
	}
}
