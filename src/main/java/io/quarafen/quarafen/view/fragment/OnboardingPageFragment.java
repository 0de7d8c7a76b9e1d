/*
 * Shows one page of a four-step onboarding sequence. The step index is taken from the arguments in
 * onCreate and chooses the image, title and subtitle in onCreateView. The action button is visible
 * only on the last step. Only the step is kept in the arguments. The click listener lives in a
 * field, so on an instance the system recreates it stays null unless setClickListener is called
 * again.
 */
package io.quarafen.quarafen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.quarafen.quarafen.R;

public class OnboardingPageFragment extends BaseFragment {

    public static final String TAG = "OnboardingPageFragment";

    public static final String EXTRA_STEP = "extra_step";

    /**
     * The steps are 0-based indices. Any other value falls through to the default branch of the
     * switch in onCreateView.
     */
    public static final int STEP_1 = 0;
    public static final int STEP_2 = 1;
    public static final int STEP_3 = 2;
    public static final int STEP_4 = 3;

    /**
     * Used when there are no arguments.
     */
    private int step = STEP_1;

    private View.OnClickListener clickListener;

    public OnboardingPageFragment() {
        // Required empty public constructor
    }

    public static OnboardingPageFragment newInstance(int step) {
        return newInstance(step, null);
    }

    /**
     * The step goes into the Bundle and survives recreation. The listener is held only in the
     * field.
     */
    public static OnboardingPageFragment newInstance(int step, View.OnClickListener clickListener) {
        OnboardingPageFragment fragment = new OnboardingPageFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_STEP, step);
        fragment.setArguments(args);

        fragment.setClickListener(clickListener);

        return fragment;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt falls back to STEP_1 when the key is missing.
            step = bundle.getInt(EXTRA_STEP, STEP_1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        ImageView image = view.findViewById(R.id.image);
        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        View actionButton = view.findViewById(R.id.action_button);

        // For example, step 3 (STEP_4) shows the fourth image and text and makes the action button
        // visible, while steps 0 to 2 hide it. Any other value leaves all four views as the layout
        // defines them.
        switch (step) {
            case STEP_1:
                image.setImageResource(R.drawable.onboarding_screen_1);
                title.setText(R.string.onboarding_title_1);
                subtitle.setText(R.string.onboarding_subtitle_1);
                actionButton.setVisibility(View.GONE);
                break;
            case STEP_2:
                image.setImageResource(R.drawable.onboarding_screen_2);
                title.setText(R.string.onboarding_title_2);
                subtitle.setText(R.string.onboarding_subtitle_2);
                actionButton.setVisibility(View.GONE);
                break;
            case STEP_3:
                image.setImageResource(R.drawable.onboarding_screen_3);
                title.setText(R.string.onboarding_title_3);
                subtitle.setText(R.string.onboarding_subtitle_3);
                actionButton.setVisibility(View.GONE);
                break;
            case STEP_4:
                image.setImageResource(R.drawable.onboarding_screen_4);
                title.setText(R.string.onboarding_title_4);
                subtitle.setText(R.string.onboarding_subtitle_4);
                actionButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // The listener is attached on every step, even when the button is hidden. A null listener
        // leaves the button without a click handler.
        actionButton.setOnClickListener(clickListener);

        return view;
    }
}
