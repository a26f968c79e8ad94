package com.galrolor.tabletennisscoreboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;

    @Before
    public void open() throws Exception {
        activity = StartApp.launch();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a view as a user does, after the 600 ms that canClick asks between taps. */
    private void tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithDefaultBoardAndListButtonOpensHistory() {
        assertEquals("00", text(R.id.id_score_left));
        assertEquals("00", text(R.id.id_score_right));
        assertEquals("0", text(R.id.id_sets_left));
        assertEquals("0", text(R.id.id_sets_right));
        assertEquals("Player 1", text(R.id.id_player_left_bottom));
        assertEquals("Player 2", text(R.id.id_player_right_bottom));
        assertEquals(activity.getString(R.string.tips), ShadowToast.getTextOfLatestToast());

        tap(R.id.id_list);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ScoreList scoreList = Robolectric.buildActivity(ScoreList.class, intent).setup().get();
        ListView list = scoreList.findViewById(android.R.id.list);
        assertEquals("No items", ((TextView) list.getEmptyView()).getText().toString());
    }
}
