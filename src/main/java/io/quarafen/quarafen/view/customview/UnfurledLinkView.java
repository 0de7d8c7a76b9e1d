/*
 * Shows a preview card for a chat message link, with a service row holding a name and favicon, a
 * title, a description and an image, and opens the link in WebviewActivity when tapped. init
 * inflates the layout into this view and keeps references to its children. setLink then fills each
 * part and hides any part whose value TextUtils.safeNullCheck rejects.
 */
package io.quarafen.quarafen.view.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatMessageLink;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.WebviewActivity;

public class UnfurledLinkView extends LinearLayout {

  private Activity activity;
  private View container;
  private View serviceRow;
  private TextView serviceName;
  private TextView title;
  private TextView description;
  private ImageView favicon;
  private SimpleDraweeView image;

  public UnfurledLinkView(Context context) {
    super(context);
    init();
  }

  public UnfurledLinkView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public UnfurledLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * setLink uses activity for the click handler and the favicon load, and only this constructor
   * assigns it.
   */
  public UnfurledLinkView(Activity activity, ChatMessageLink link) {
    super(activity);

    this.activity = activity;

    init();
    setLink(link);
  }

  private void init() {
    // Inflate the layout
    View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                              .inflate(R.layout.unfurled_link_view, this, true);

    container = view.findViewById(R.id.container);
    serviceRow = view.findViewById(R.id.service_row);
    serviceName = view.findViewById(R.id.service_name);
    title = view.findViewById(R.id.title);
    description = view.findViewById(R.id.description);
    favicon = view.findViewById(R.id.favicon);
    image = view.findViewById(R.id.image);
  }

  public void setLink(final ChatMessageLink link) {
    // A null link returns before any change, so the view keeps whatever an earlier call showed.
    if (link == null) {
      return;
    }

    container.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        WebviewActivity.startUsing(activity, link.getUrl());
      }
    });

    // Each part sets its visibility in both branches, so calling setLink again on the same view
    // hides parts the new link lacks.
    if (TextUtils.safeNullCheck(link.getFaviconUrl())) {
      // Any exception from starting the Glide load is swallowed, and the favicon is still made
      // visible.
      try {
        Glide.with(activity)
          .load(link.getFaviconUrl())
          .into(favicon);
      } catch (Exception e) {
        // Favicon load failures are ignored
      }

      favicon.setVisibility(VISIBLE);
    } else {
      favicon.setVisibility(GONE);
    }

    if (TextUtils.safeNullCheck(link.getServiceName())) {
      serviceName.setText(link.getServiceName());
      serviceRow.setVisibility(VISIBLE);
    } else {
      serviceRow.setVisibility(GONE);
    }

    if (TextUtils.safeNullCheck(link.getTitle())) {
      title.setText(link.getTitle());
      title.setVisibility(VISIBLE);
    } else {
      title.setVisibility(GONE);
    }

    if (TextUtils.safeNullCheck(link.getDescription())) {
      description.setText(link.getDescription());
      description.setVisibility(VISIBLE);
    } else {
      description.setVisibility(GONE);
    }

    if (TextUtils.safeNullCheck(link.getImageUrl())) {
      image.setImageURI(link.getImageUrl());

      // A ratio of zero leaves the aspect ratio as the layout sets it. For a ratio of one or less
      // the image gets wrap-content width and a fixed height of 150 dp in pixels; the cast
      // requires the image's parent in the layout to be a LinearLayout.
      if (link.getImageRatio() != 0) {
        image.setAspectRatio(link.getImageRatio());

        if (link.getImageRatio() <= 1) {
          LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
          layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
          layoutParams.height = LayoutUtils.dpToPx(getContext(), 150);

          image.setLayoutParams(layoutParams);
        }
      }

      image.setVisibility(VISIBLE);
    } else {
      image.setVisibility(GONE);
    }
  }
}
