/*
 * Checks the match-history screen, reached as a user reaches it: a MainActivityTest instance opens
 * the app, plays whole one-set matches and taps the list button. These tests therefore depend on
 * that instance's helpers and on the activity it keeps. They cover newest-first order, selecting
 * and deleting a match, the footer across a restart, the toolbar's back button, and the rate,
 * feedback and share items.
 */
package com.galrolor.tabletennisscoreboard;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.galrolor.tabletennisscoreboard.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreListTest {
    private final MainActivityTest main = new MainActivityTest();

    /** Opens the app, plays one-set matches, each given by the sides that score its points, and opens the history. */
    private ActivityController<ScoreList> history(String... matches) throws Exception {
        main.open();
        for (String points : matches) {
            main.newGame(R.id.id_single, R.id.id_one_set, R.id.id_11);
            // Each string must win the 11-point set, since the press then confirms the match-won
            // dialog; "LLLLLLLLLLL" is 11:0 to Player 1. With no strings, the history opens empty.
            main.score(points);
            press(BUTTON_POSITIVE);
        }
        return main.openHistory();
    }

    private static String row(ListView list, int position, int field) {
        // getChildAt counts laid-out rows, which match adapter positions only while the list sits
        // at its top.
        return ((TextView) list.getChildAt(position).findViewById(field)).getText().toString();
    }

    private static AlertDialog clear(ScoreList scoreList) {
        shadowOf(scoreList).clickMenuItem(R.id.icon_clear);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void historyListsNewestFirstDeletesTheSelectedMatchAndCloses() throws Exception {
        ActivityController<ScoreList> history = history("LLLLLLLLLLL", "RRRRRRRRRRR");
        ScoreList scoreList = history.get();
        ListView list = scoreList.findViewById(android.R.id.list);
        // The second match, won by Player 2, is newest and so comes first.
        assertEquals("1:0 Player 2 won vs Player 1", row(list, 0, android.R.id.text1));
        assertTrue(row(list, 0, android.R.id.text2).startsWith("11:0  | 20"));
        assertEquals("1:0 Player 1 won vs Player 2", row(list, 1, android.R.id.text1));

        AlertDialog dialog = clear(scoreList);
        assertEquals("Please select a match first", shadowOf(dialog).getTitle().toString());
        // With nothing selected, the dialog only warns, and both matches stay; the count excludes
        // the footer.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        View first = list.getChildAt(0);
        // Selecting a row colours it cyan; only the RGB bits are compared, since the alpha byte is
        // masked off.
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        int cyan = ContextCompat.getColor(scoreList, R.color.cyan);
        assertEquals(cyan & 0xFFFFFF, ((ColorDrawable) first.getBackground()).getColor() & 0xFFFFFF);
        dialog = clear(scoreList);
        assertEquals("Delete the selected match?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        MainActivityTest.idle(0);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("1:0 Player 1 won vs Player 2", row(list, 0, android.R.id.text1));

        // After a full restart the footer count is still 1, so resuming does not add a second
        // footer.
        history.pause().stop().restart().start().resume();
        assertEquals(1, list.getFooterViewsCount());
        Toolbar toolbar = scoreList.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is an ImageButton child, and clicking it finishes
            // the screen.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(scoreList.isFinishing());
    }

    @Test
    public void rateFeedbackAndShare() throws Exception {
        ScoreList scoreList = history().get();
        shadowOf(scoreList).clickMenuItem(R.id.icon_rate);
        MainActivityTest.idle(0);
        // PlayCore logs the review request and then its failure, as the test environment has no
        // store app; the screen stays open.
        List<ShadowLog.LogItem> review = ShadowLog.getLogsForTag("PlayCore");
        assertTrue(review.get(0).msg.endsWith("requestInAppReview (com.galrolor.tabletennisscoreboard)"));
        assertTrue(review.get(1).msg.endsWith("Play Store app is either not installed or not the official version"));
        assertFalse(scoreList.isFinishing());

        shadowOf(scoreList).clickMenuItem(R.id.icon_email);
        // The started intent is a chooser that carries the real intent in EXTRA_INTENT.
        Intent email = shadowOf(scoreList).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@mail.example", email.getDataString());
        assertEquals("About  table tennis scoreboard...", email.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(scoreList).clickMenuItem(R.id.icon_share);
        Intent share = shadowOf(scoreList).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.galrolor.tabletennisscoreboard",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
