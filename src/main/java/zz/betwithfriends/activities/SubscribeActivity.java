/*
 * Shows a buy button and a close button. Buy asks BillingService.purchase for the subscription.
 * When purchase returns true, the user is marked premium, a local broadcast goes out and the
 * screen closes; when it returns false, only a toast shows and the screen stays open.
 */
package zz.betwithfriends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import billing.BillingService;
import zz.betwithfriends.R;
import zz.betwithfriends.data.PreferenceManager;

/**
 * Offers the ad-free subscription. A paid purchase makes the user premium and tells MainActivity,
 * which hides its ad banner.
 */
public class SubscribeActivity extends AppCompatActivity {

    /**
     * Product ID passed to BillingService.purchase.
     */
    public static final String SUBSCRIPTION_ID = "ads_free";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BillingService.purchase(SUBSCRIPTION_ID)) {
                    PreferenceManager.getInstance().setPremium(true);
                    // Sent after setPremium, so a receiver that reads the preference at once
                    // already sees premium; LocalBroadcastManager reaches only receivers
                    // registered inside this app's process.
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent(PreferenceManager.kINTENT_BOUGHT_SUBSCRIPTION));
                    finish();
                } else {
                    Toast.makeText(SubscribeActivity.this, "The purchase was not completed", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
