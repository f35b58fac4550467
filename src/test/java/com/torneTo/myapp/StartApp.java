/*
 * Launches the Audio596909 screen under Robolectric and prints what it shows to standard output:
 * the title, each playlist row and the track line. The AppHost is run once the activity is set up,
 * and the main looper is then advanced so loading can finish. Rows are not read from the laid-out
 * list: a view holder is created and bound for each adapter position, and texts() collects the
 * visible TextView strings from that holder's views.
 */
package com.torneTo.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app: Audio596909 under Robolectric, the app's host here, then prints what the
 * screen shows. Not part of the test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio596909 screen = Robolectric.buildActivity(Audio596909.class).setup().get();
        host.run();
        // Advancing the looper clock by 100 ms lets delayed main-thread work posted while loading
        // run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        StringBuilder out = new StringBuilder("\n== " + screen.getTitle() + " ==\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // A null adapter counts as zero rows, so the run prints the empty-list note instead of
        // failing.
        int rows = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < rows; i++) {
            // Each row gets its own holder and is bound directly, so every item is printed even if
            // the RecyclerView never laid it out; four items print as rows 1. to 4.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            bind(adapter, holder, i);
            out.append(i + 1).append(". ").append(texts(holder.itemView)).append('\n');
        }
        if (rows == 0) {
            out.append("(no rows: is the stand-in server of stubs/ running?)\n");
        }
        out.append("Track: ").append(text(screen, R.id.track_title))
                .append("   ").append(text(screen, R.id.time_current))
                .append(" / ").append(text(screen, R.id.time_total)).append('\n');
        System.out.println(out);
    }

    /**
     * The wildcard adapter type cannot accept a holder, so it is cast to a form that can; the
     * holder was created by this same adapter.
     */
    @SuppressWarnings("unchecked")
    private static void bind(RecyclerView.Adapter<?> adapter, RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter).bindViewHolder(holder, position);
    }

    private static String text(Audio596909 screen, int id) {
        // Assumes the id exists and names a TextView; otherwise the run ends with an exception.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The visible texts of a row, in layout order. */
    private static String texts(View view) {
        // A hidden or gone view yields nothing, and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0) {
                    // Non-empty child texts are joined by " | ", so children "Sample Sound", ""
                    // and "0:05" give "Sample Sound | 0:05"; a view that is neither a TextView nor
                    // a group yields "".
                    texts.append(texts.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return texts.toString();
    }
}
