/*
 * Shows one chat entry in a feed as text, an image or a map, depending on the FeedChat type. init
 * picks one of three layouts from the type, then builds a message that starts with the author's
 * name in bold. Location entries start an asynchronous map load. The coordinates are kept in the
 * MapView's tag so that onMapReady can move the camera and add a marker once the map arrives.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.FeedChat;
import io.quarafen.quarafen.utils.DateUtils;

public class FeedChatView extends RelativeLayout implements OnMapReadyCallback {

    private TextView message;
    private TextView timestamp;
    private ImageView image;
    private MapView mapView;
    /**
     * Null until onMapReady delivers the map.
     */
    private GoogleMap map;

    /**
     * Without a FeedChat the text layout is inflated and left empty.
     */
    public FeedChatView(Context context) {
        super(context);
        init(null);
    }

    public FeedChatView(Context context, FeedChat feedChat) {
        super(context);
        init(feedChat);
    }

    public FeedChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public FeedChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    private void init(FeedChat feedChat) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A missing chat or type falls back to "text", which the default branch handles along with
        // any unknown type.
        String type = "text";
        if (feedChat != null && feedChat.getType() != null)
            type = feedChat.getType();

        View rootView = null;
        switch (type) {
            case "image":
                rootView = inflater.inflate(R.layout.feed_chat_image_view, this, true);
                image = rootView.findViewById(R.id.image);
                break;
            case "location":
                rootView = inflater.inflate(R.layout.feed_chat_map_view, this, true);
                mapView = rootView.findViewById(R.id.map);
                break;
            default:
                rootView = inflater.inflate(R.layout.feed_chat_text_view, this, true);
                break;
        }

        // Every layout is looked up for the same message and timestamp ids.
        this.message = rootView.findViewById(R.id.message);
        this.timestamp = rootView.findViewById(R.id.timestamp);

        if (feedChat != null) {
            SpannableStringBuilder sb = new SpannableStringBuilder();

            // Example: an author named "Sam" gives start 0 and end 3, so only "Sam" is bold.
            // Because the span is exclusive at both ends, text appended later stays plain.
            int start = sb.length();
            sb.append(feedChat.getAuthorFullname());
            int end = sb.length();
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            switch (type) {
                case "image":
                    // Load errors are swallowed, and the image view is left as it was.
                    try {
                        Glide.with(getContext()).load(feedChat.getImageUrl()).into(image);
                    } catch (Exception e) {
                        // image failed to show
                    }
                    break;
                case "location":
                    sb.append(" ").append(getResources().getString(R.string.shared_a_location));
                    // The map load starts first. The coordinates are then stored as the tag, which
                    // onMapReady reads when the map is delivered.
                    initializeMapView();
                    LatLng location = new LatLng(feedChat.getLatitude(), feedChat.getLongitude());
                    mapView.setTag(location);
                    // On a freshly built view the map is still null, so the marker is normally
                    // placed later by onMapReady.
                    if (map != null) {
                        setMapLocation(map, location);
                    }
                    break;
                default:
                    sb.append(" ").append(feedChat.getText());
                    break;
            }

            this.message.setText(sb);
            this.timestamp.setText(DateUtils.formatDateForFeed(
                    getContext(), feedChat.getActivityTimestamp()));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Reads the tag set in init. A view without a location has no tag, and then nothing is
        // placed.
        LatLng location = (LatLng) mapView.getTag();
        if (location != null) {
            setMapLocation(map, location);
        }
    }

    /**
     * Passing null to onCreate starts the MapView with no saved state, and getMapAsync registers
     * this view as the callback. The method does nothing for layouts without a map.
     */
    void initializeMapView() {
        if (mapView != null) {
            // Initialises the MapView
            mapView.onCreate(null);
            // Set the map ready callback to receive the GoogleMap object
            mapView.getMapAsync(this);
        }
    }

    /**
     * Moves the camera to a fixed zoom of 15 and adds a marker built from the map drawable. Each
     * call adds one more marker.
     */
    private static void setMapLocation(GoogleMap map, LatLng location) {
        // update map
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        map.addMarker(new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_filled_pink_36dp)));
        // use standard view
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
}
