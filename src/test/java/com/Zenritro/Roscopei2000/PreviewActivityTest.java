package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    Activity host;

    @Before
    public void setUp() {
        AppTestSupport.mediaPlayerKnowsEverySource();
        host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    ActivityController<PreviewActivity> open(ro2kimageinfo ii) {
        Intent intent = new Intent(host, PreviewActivity.class).putExtra("url", ii.fileURL);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }

    @Test
    public void photoShowsAtItsOwnSize() throws Exception {
        ro2kimageinfo ii = AppTestSupport.photo(host, 200, 100, Color.RED);
        ActivityController<PreviewActivity> controller = open(ii);
        final PreviewActivity preview = controller.get();
        final GStreamerSurfaceView view = (GStreamerSurfaceView) preview.findViewById(R.id.previewViewVideo);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.media_width != 0;
            }
        }, 10000);
        assertEquals(200, view.media_width);
        assertEquals(100, view.media_height);
        assertEquals(ii.name, preview.getTitle().toString());
        controller.pause().stop().destroy();
    }
}
