/*
 * Robolectric tests of the Audio596909 screen and the views and libraries it uses. They check the
 * starting title, the action bar and the control-bar colours, and how AspectRatioImageView sizes
 * itself from its attributes. They also check that the DetachingRecyclerView list lets go of its
 * adapter when removed, Glide's decode format, and how long the refresh spinner lasts. Each test
 * that builds the screen creates an AppHost first, and the list test also runs it while the stub
 * server on port 8765 is up.
 */
package com.torneTo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {

    @Test
    public void screenStartsWithTitleAndThemedControls() {
        new AppHost();
        Audio596909 activity = Robolectric.buildActivity(Audio596909.class).setup().get();
        assertEquals("Audio", activity.getTitle().toString());
        assertTrue(activity.getActionBar().isShowing());
        // The toolbar theme's colours reach the control bar: its dark colorPrimary as background,
        // its text colour (white) on texts and icons; shuffle/repeat are dimmed.
        assertEquals(activity.getResources().getColor(R.color.primary_dark),
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        int white = Color.WHITE;
        assertEquals(white, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // SRC_IN keeps the icon's shape and replaces its colour, so the play icon is drawn solid
        // white.
        assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        // 0x80FFFFFF is white with alpha 0x80, which is 128 of 255, so the shuffle indicator is
        // the same white at about half opacity.
        assertEquals(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void aspectRatioImageViewFollowsItsAttributes() {
        // Drawable 200x100 in a 300x100 bound.
        assertSize(measure("width", null), 300, 150);
        assertSize(measure("height", null), 200, 100);
        assertSize(measure("both", null), 200, 100);
        // The ancestor with ratio_view_id is 400 wide; half of it caps the width at 200 in 300x300.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // The ancestor's width of 400 times width_ratio 0.5 gives a cap of 200 on the width, and
        // the 2:1 drawable then sets the height to 100.
        assertSize(measure("both", ancestor), 200, 100);
    }

    /**
     * Every view gets ratio_view_id pointing at R.id.recycler and width_ratio 0.5, but a view with
     * that id sits above it only when an ancestor is passed, so the cap applies only then. The
     * view is measured with EXACTLY specs, 300 wide and 100 tall, or 300 tall when there is an
     * ancestor.
     */
    private static AspectRatioImageView measure(String adjust, ViewGroup ancestor) {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust_view_bounds, adjust)
                .addAttribute(R.attr.ratio_view_id, "@id/recycler")
                .addAttribute(R.attr.width_ratio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int height = 100;
        if (ancestor != null) {
            ancestor.addView(view);
            height = 300;
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(View view, int width, int height) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void screenListDropsItsAdapterWhenDetached() throws Exception {
        AppHost host = new AppHost();
        Audio596909 activity = Robolectric.buildActivity(Audio596909.class).setup().get();
        try (AutoCloseable stub = AppHost.startStub(8765)) {
            // The host runs while the stub server on 8765 is up, and afterwards the list must
            // already hold an adapter.
            host.run();
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is read by reflection from a private field of Glide, giving the format in
        // effect after Glide.get.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void refreshShowsSpinnerUntilScreenStops() {
        new AppHost();
        ActivityController<Audio596909> controller = Robolectric.buildActivity(Audio596909.class).setup();
        ShadowActivity screen = shadowOf(controller.get());
        // clickMenuItem returns true when the click is handled, and the refresh item's action view
        // is then a ProgressBar spinner.
        assertTrue(screen.clickMenuItem(R.id.refresh));
        MenuItem refresh = screen.getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Pausing and stopping the screen must clear the action view back to null, which ends the
        // spinner.
        controller.pause().stop();
        assertNull(refresh.getActionView());
    }
}
