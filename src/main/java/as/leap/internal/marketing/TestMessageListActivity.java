/*
 * In onCreate this activity registers itself with LCMarketing as the activity in-app messages are
 * shown in, and onDestroy undoes that. In between it lists one message for each fetched campaign
 * that has a target creative, and hands a tapped message to TestUtils for display.
 */
package as.leap.internal.marketing;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import as.leap.LCMarketing;
import as.leap.MarketingMessage;
import as.leap.TestUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.MarketingHandler;

/**
 * Test mode: lists every fetched campaign that has a target creative, valid or not, and shows a
 * campaign's message in this activity when it is tapped. The views are built in code.
 */
public class TestMessageListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LCMarketing.setInAppMessageDisplayActivity(this);

        List<MarketingMessage> messages = new ArrayList<MarketingMessage>();
        List<Campaign> campaigns = LCMarketing.getCampaigns();
        // With no fetched campaigns the list is simply empty.
        if (campaigns != null) {
            for (Campaign campaign : campaigns) {
                if (campaign.getTargetCreative() != null) {
                    messages.add(MarketingHandler.createMessage(campaign));
                }
            }
        }

        // simple_list_item_1 shows each message as its toString text.
        final ArrayAdapter<MarketingMessage> adapter = new ArrayAdapter<MarketingMessage>(this,
                android.R.layout.simple_list_item_1, messages);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TestUtils.displayMarketingMessage(adapter.getItem(position));
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the activity goes away.
        LCMarketing.clearInAppMessageDisplayActivity();
        super.onDestroy();
    }
}
