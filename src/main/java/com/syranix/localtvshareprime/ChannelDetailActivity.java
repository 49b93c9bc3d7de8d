/*
 * Shows one channel's name and logo, both read from the launching Intent's "channelName" and
 * "channelLogo" extras, with the logo URL loaded into the image view through Glide.
 */
package com.syranix.localtvshareprime;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class ChannelDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_channel_detail);

        // Get data from intent
        String channelName = getIntent().getStringExtra("channelName");
        String channelLogo = getIntent().getStringExtra("channelLogo");

        // Initialize UI elements
        TextView textViewChannelName = findViewById(R.id.textViewChannelName);
        ImageView imageViewChannelLogo = findViewById(R.id.imageViewChannelLogo);

        // Set data to views
        textViewChannelName.setText(channelName);

        // Load image using Glide
        Glide.with(this)
                .load(channelLogo)
                .into(imageViewChannelLogo);
    }
}
