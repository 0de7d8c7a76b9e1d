package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.utils.RequestCodes;

/**
 * Welcome screen for a user who came through a partner brand link. "Get started" returns
 * RESULT_OK, which the caller takes as the go-ahead to open the invitation creation flow; closing
 * returns RESULT_CANCELED.
 */
public class BrandedScreenActivity extends BaseFullscreenActivity {

    public static final String EXTRA_PARTNER_BRAND = "extra_partner_brand";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Fade());
                getWindow().setReturnTransition(new Fade());
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branded_screen);

        ImageView logo = findViewById(R.id.branded_logo);
        TextView title = findViewById(R.id.branded_title);

        // An unknown brand shows the Quarafen logo and an empty name, as Partner maps it.
        Partner partner = new Partner(getIntent().getStringExtra(EXTRA_PARTNER_BRAND));
        logo.setImageResource(partner.getLogoResource());
        title.setText(getString(R.string.branded_screen_title, partner.getDisplayName()));

        findViewById(R.id.get_started_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitActivity(RESULT_OK);
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        quitActivity(RESULT_CANCELED);
    }

    public static void startForResultUsing(Activity activity, String partnerBrand) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, BrandedScreenActivity.class);
        intent.putExtra(EXTRA_PARTNER_BRAND, partnerBrand);
        // Callers match request code REQUEST_CREATE_BRANDED_INVITE in onActivityResult.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_CREATE_BRANDED_INVITE, options.toBundle());
    }
}
