package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velledex.common.config.LocalizedTextConfig;

import java.util.List;

import billing.mmc.MmcCommunications;

/**
 * The do-not-warn list the unsecured Wi-Fi warning links to: the names of the networks the
 * warning screen hands over (extra PRODUCTS_TABLE; the BSSIDs and the current SSID come along),
 * one per line, under the "don't warn me" heading.
 */
public class DoNotWarnListActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dontWarnMe.name()));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Intent intent = getIntent();
        List<?> names = intent == null ? null : (List<?>) intent.getSerializableExtra(MmcCommunications.PRODUCTS_TABLE);
        if (names != null) {
            for (Object name : names) {
                TextView row = new TextView(this);
                row.setText(String.valueOf(name));
                list.addView(row);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
