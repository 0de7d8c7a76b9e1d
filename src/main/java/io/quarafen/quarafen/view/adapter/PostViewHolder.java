/*
 * Renders a post's message parts into the row's content container and keeps the state needed to
 * free resources when the row is recycled. The adapter injects the activity, an optional fragment
 * and a MapView set shared by every row before any part is added. addMessagePartView then inflates
 * one child layout per part kind and appends it in call order. Each ImageView that Glide loads
 * into is recorded in a set stored on the item view's tag, so the adapter can clear those loads
 * later. Location parts start a MapView and place a marker once its map is ready.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.LinkPreview;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.quarafen.view.customview.AutoGridLayout;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.fragment.PostsListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so initializeMapView can pass the holder itself to getMapAsync.
 */
public class PostViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {

    FullAvatar userAvatar;
    TextView userName;
    TextView postTitle;
    TextView postTopic;
    TextView postCommentCount;
    LinearLayout postCommentLayout;
    /**
     * Container for message-part views; addMessagePartView appends to it, and the adapter empties
     * it before each bind.
     */
    LinearLayout postContent;
    ImageView postFollow;
    FlexboxLayout flexBoxMember;


    TextView status, readStatusText;
    View readStatus;
    AutoGridLayout reactionList;
    ImageView readStatusIcon;

    /**
     * Optional; when null, Glide requests are tied to the activity instead (see
     * getCurrentGlideContext).
     */
    PostsListFragment postsListFragment;

    /**
     * Must be set before addMessagePartView runs, because that method inflates every part layout
     * and initializes maps with it.
     */
    Activity activity;
    /**
     * Set by onMapReady to whichever map of this row became ready last; a row with several
     * location parts keeps only one of them here.
     */
    public GoogleMap map;
    /**
     * The adapter's single set, shared by every holder; each location MapView bound by any row is
     * added to it.
     */
    public HashSet<MapView> mMaps;

    public Map<String, JSONObject> recentUserMap = new HashMap<>();

    /**
     * Delay passed to each gallery banner between auto-played slides.
     */
    private int AUTO_PLAY_TIME = 6000;


    public PostViewHolder(View itemView) {
        super(itemView);
        userAvatar = itemView.findViewById(R.id.user_avatar);
        userName = itemView.findViewById(R.id.user_name);
        postTitle = itemView.findViewById(R.id.post_title);
        postTopic = itemView.findViewById(R.id.post_topic);
        postCommentCount = itemView.findViewById(R.id.post_comment_count);
        postCommentLayout = itemView.findViewById(R.id.post_comment_layout);
        postContent = itemView.findViewById(R.id.post_content);
        postFollow = itemView.findViewById(R.id.follow_button);
        status = itemView.findViewById(R.id.status);
        readStatus = itemView.findViewById(R.id.read_status);
        readStatusText = itemView.findViewById(R.id.read_status_text);
        readStatusIcon = itemView.findViewById(R.id.read_status_icon);
        reactionList = itemView.findViewById(R.id.reactions_list);
        flexBoxMember = itemView.findViewById(R.id.flex_box_member);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The Maps SDK is initialized before the map is used, so factories such as
        // CameraUpdateFactory and BitmapDescriptorFactory are ready.
        MapsInitializer.initialize(activity);
        map = googleMap;
    }

    void initializeMapView(MapView mapView) {
        if (mapView != null) {
            // A MapView needs onCreate forwarded before getMapAsync; null means there is no saved
            // state. A null view is skipped, so nothing is started for it.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
        }
    }


    /**
     * Appends views for one message part, chosen by its type; an unknown type adds nothing. When
     * fromPost is true, as the list adapter passes, text is capped at six lines with a trailing
     * ellipsis. The gallery, image and link branches catch their own errors, while a JSONException
     * from parsing location metadata propagates to the caller.
     */
    public void addMessagePartView(PostMessagePart messagePart, boolean fromPost) throws JSONException {
        if (PostMessagePart.TYPE_TEXT.equals(messagePart.getType())) {
            View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_post_item_text, postContent, false);
            TextView textView = view.findViewById(R.id.text);
            TextUtils.setTextAndLinkify(messagePart.getBody(), textView, 15, activity);
            if (fromPost) {
                textView.setMaxLines(6);
                textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
            postContent.addView(view);
        } else if (PostMessagePart.TYPE_GALLERY.equals(messagePart.getType())) {

            View galleryLayout = LayoutInflater.from(activity).inflate(R.layout.listview_item_post_item_gallery, postContent, false);
            final Banner banner = galleryLayout.findViewById(R.id.banner);
            try {
                // Both the metadata and the galleries string must pass safeNullCheck; otherwise
                // the banner is never started, but its layout is still appended below.
                if (TextUtils.safeNullCheck(messagePart.getMetadata()) && TextUtils.safeNullCheck(messagePart.getGalleries())) {
                    JSONArray galleryJson = new JSONArray(messagePart.getGalleries());
                    List<String> images = new ArrayList<>();
                    // Keeps only entries whose image_upload object and its medium_url are both
                    // present; for example, three entries with one missing medium_url give two
                    // slides.
                    for (int i = 0; i < galleryJson.length(); i++) {
                        JSONObject obj = galleryJson.getJSONObject(i);
                        if (!obj.isNull("image_upload")) {
                            JSONObject upload = obj.optJSONObject("image_upload");
                            if (!upload.isNull("medium_url"))
                                images.add(upload.optString("medium_url"));
                        }
                    }
                    // The loader sends each slide through Glide and records its ImageView so that
                    // recycling clears it.
                    banner.setImageLoader(new GlideImageLoader());
                    banner.setImages(images);
                    banner.isAutoPlay(true);
                    banner.setDelayTime(AUTO_PLAY_TIME);
                    banner.start();
                }
            } catch (Exception e) {
            }
            // Added even when parsing failed, so the part still takes its place in order.
            postContent.addView(galleryLayout);

        } else if (PostMessagePart.TYPE_GIF.equals(messagePart.getType())
                || PostMessagePart.TYPE_IMAGE.equals(messagePart.getType())) {
            View gifLayout = LayoutInflater.from(activity).inflate(R.layout.listview_item_post_item_gif, postContent, false);
            ImageView gifImage = gifLayout.findViewById(R.id.image);
            try {
                if (TextUtils.safeNullCheck(messagePart.getMetadata())) {
                    JSONObject metaData = new JSONObject(messagePart.getMetadata());
                    // Registered before loading so the recycle pass can clear this request.
                    addGlideImage(gifImage);
                    // GIF and image parts share one layout, and both load the url_medium value
                    // from the metadata JSON.
                    getCurrentGlideContext().load(metaData.optString("url_medium")).into(gifImage);
                }
            } catch (Exception e) {
            }
            postContent.addView(gifLayout);
        } else if (PostMessagePart.TYPE_LINK.equals(messagePart.getType())) {
            if (messagePart.getLinkPreviews() != null) {
                // Each preview gets its own inflated card in list order; a null list adds nothing.
                for (final LinkPreview linkPreview : messagePart.getLinkPreviews()) {
                    View linkLayout = LayoutInflater.from(activity).inflate(R.layout.listview_item_post_item_link, postContent, false);
                    ImageView imageView = linkLayout.findViewById(R.id.image);
                    TextView linkUrl = linkLayout.findViewById(R.id.link_url);
                    TextView linkDesc = linkLayout.findViewById(R.id.link_desc);
                    try {
                        addGlideImage(imageView);
                        getCurrentGlideContext().load(linkPreview.getImage_url()).into(imageView);
                    } catch (Exception e) {
                    }
                    linkDesc.setText(linkPreview.getDescription());
                    linkUrl.setText(linkPreview.getService_link());
                    linkLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the service link of the preview captured for this card by the
                            // final loop variable.
                            WebviewActivity.startUsing(activity, linkPreview.getService_link());
                        }
                    });
                    postContent.addView(linkLayout);
                }
            }
        } else if (PostMessagePart.TYPE_LOCATION.equals(messagePart.getType())) {
            View locationLayout = LayoutInflater.from(activity).inflate(R.layout.listview_item_post_item_location, postContent, false);
            MapView mapView = locationLayout.findViewById(R.id.map);
            initializeMapView(mapView);
            // The map may not be ready yet. The LatLng is kept on the view's tag and the view in
            // the shared mMaps set so the location can be applied later; it is applied to this
            // view's own map once that map is ready. Missing keys make optDouble return NaN.
            if (TextUtils.safeNullCheck(messagePart.getMetadata())) {
                JSONObject metadata = new JSONObject(messagePart.getMetadata());
                double latitude = metadata.optDouble("latitude");
                double longitude = metadata.optDouble("longitude");
                final LatLng place = new LatLng(latitude, longitude);
                mapView.setTag(place);
                mMaps.add(mapView);
                // This callback is registered in addition to the holder's own from
                // initializeMapView, so the same map reports ready to both.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        MapsInitializer.initialize(activity);
                        setMapLocation(googleMap, place);
                    }
                });
            }
            postContent.addView(locationLayout);
        }
    }


    /**
     * Adds the view to the per-bind set on the item view's tag. If no set is attached, nothing is
     * recorded and the load is not cleared on recycle.
     */
    private void addGlideImage(ImageView imageView) {
        if (itemView.getTag(R.id.tag_glide_image) != null) {
            HashSet glides = (HashSet) itemView.getTag(R.id.tag_glide_image);
            glides.add(imageView);
        }
    }

    /**
     * Prefers the fragment, so Glide ties requests to its lifecycle, and falls back to the
     * activity when no fragment was given.
     */
    private RequestManager getCurrentGlideContext() {
        if (postsListFragment != null) {
            return Glide.with(postsListFragment);
        }
        return Glide.with(activity);
    }


    /**
     * Image loader for the gallery banner; each path is one of the medium_url strings collected
     * above.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            addGlideImage(imageView);
            // skipMemoryCache(false) keeps Glide's memory cache in use for the slides.
            getCurrentGlideContext().load(path).skipMemoryCache(false).into(imageView);
        }
    }

    /**
     * Static, so it only touches the map passed in. It centers the camera at zoom 15 and adds one
     * marker; calling it again on the same map adds a second marker.
     */
    private static void setMapLocation(GoogleMap map, LatLng place) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        MarkerOptions marker = new MarkerOptions().position(place).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_filled_pink_36dp));
        map.addMarker(marker);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
}
