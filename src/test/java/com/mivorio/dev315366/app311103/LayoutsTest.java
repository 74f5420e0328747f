package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void inflatesTheScreenLayoutsFromTheAppResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setContentView(R.layout.audio_list);
        assertTrue(activity.findViewById(android.R.id.list) instanceof ListView);

        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(-1);
        View controls = stub.inflate();
        assertTrue(controls.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertNotNull(controls.findViewById(R.id.seekbar));

        View info = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        assertTrue(info.findViewById(R.id.shoutcast_text) instanceof TextView);
    }
}
