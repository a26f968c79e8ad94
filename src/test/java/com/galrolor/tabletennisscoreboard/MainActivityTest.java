/*
 * Drives the main scoreboard screen under Robolectric the way a user would, by tapping views,
 * answering the latest dialog and then checking board texts, icons, saved preferences and the
 * match database. Each test starts from open, which launches the manifest's launcher activity and
 * replaces the shared activity field, so every helper acts on whichever activity was opened last.
 * The helpers chain: tap waits out the tap guard, clicks, then drains the main looper so posted
 * work and dialogs appear; newGame walks the new-game and names dialogs; press clicks a button on
 * the most recent dialog. ScoreListTest reuses these helpers through its own instance.
 */
package com.galrolor.tabletennisscoreboard;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so reopen can pause and stop the current activity before a fresh one is launched.
     */
    private ActivityController<? extends Activity> controller;
    Activity activity;

    @Before
    public void open() throws Exception {
        // StartApp.launch resumes the activity and idles the main looper once, so work posted
        // during start-up has already run when a test first looks at the screen.
        controller = StartApp.launch();
        activity = controller.get();
    }

    /** Leaves the app, which stops it, and opens it again from the launcher. */
    private void reopen() throws Exception {
        // The old activity is stopped but not destroyed, and open builds a separate new instance,
        // so whatever the running game carries over must come from what the app persisted;
        // runningGameIsOfferedOnReopening depends on this.
        controller.pause().stop();
        open();
    }

    static void idle(long millis) {
        // idle(0) runs every main-looper task already due without moving the clock; a larger value
        // advances the scheduler clock by that many milliseconds, which also runs tasks delayed up
        // to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        // Checks only this view's own flag, not whether its parents are shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view as a user does, after the 600 ms of wall-clock time that canClick asks between taps. */
    void tap(int id) throws InterruptedException {
        // Real sleep rather than idleFor, since idleFor advances only the looper's scheduler
        // clock; 601 clears a 600 ms gap whether the guard compares with > or >=.
        Thread.sleep(601);
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Taps the left (L) or right (R) score, one tap a letter. */
    void score(String sides) throws InterruptedException {
        // For example "LLR" taps left twice and then right once; any letter other than L counts as
        // right.
        for (char side : sides.toCharArray()) tap(side == 'L' ? R.id.id_score_left : R.id.id_score_right);
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is a framework dialog rather than an appcompat one,
        // as the privacy options dialog is.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void press(int button) {
        // Always acts on the dialog shown last, so if a click opens another dialog, the next press
        // lands on that new one.
        dialog().getButton(button).performClick();
        idle(0);
    }

    /** Starts a game through the new-game and names dialogs. */
    void newGame(int type, int bestOf, int points, String... names) throws InterruptedException {
        tap(R.id.id_start);
        // Each id is a radio button in the new-game dialog; the first positive press accepts those
        // choices and brings up the names dialog, and the second accepts the names.
        for (int id : new int[]{type, bestOf, points}) dialog().findViewById(id).performClick();
        press(BUTTON_POSITIVE);
        int[] fields = {R.id.id_player1, R.id.id_player2, R.id.id_player3, R.id.id_player4};
        // Names fill the fields in order, and fewer names leave the remaining fields untouched; an
        // empty name shows the default, as "Player 2" in newGameKeepsChoicesAndNames.
        for (int i = 0; i < names.length; i++) ((EditText) dialog().findViewById(fields[i])).setText(names[i]);
        press(BUTTON_POSITIVE);
    }

    private void newGame() throws InterruptedException {
        // Singles, best of five, 11-point sets.
        newGame(R.id.id_single, R.id.id_five_set, R.id.id_11);
    }

    /** Taps the list button and opens the screen that it starts. */
    ActivityController<ScoreList> openHistory() throws InterruptedException {
        tap(R.id.id_list);
        // Under Robolectric the tap only records the started intent, so the history screen is
        // built from that same intent and driven to resumed here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<ScoreList> scoreList = Robolectric.buildActivity(ScoreList.class, intent).setup();
        idle(0);
        return scoreList;
    }

    private int startIcon() {
        // The resource id the drawable was inflated from tells the start icon apart from the stop
        // icon.
        return shadowOf(((ImageButton) activity.findViewById(R.id.id_start)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences preferences() {
        // Must name the same preference file the app writes its choices to.
        return activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithDefaultBoardAndListButtonOpensHistory() throws Exception {
        assertEquals("00", text(R.id.id_score_left));
        assertEquals("00", text(R.id.id_score_right));
        assertEquals("0", text(R.id.id_sets_left));
        assertEquals("0", text(R.id.id_sets_right));
        assertEquals("Player 1", text(R.id.id_player_left_bottom));
        assertEquals("Player 2", text(R.id.id_player_right_bottom));
        assertEquals(activity.getString(R.string.tips), ShadowToast.getTextOfLatestToast());

        ListView list = openHistory().get().findViewById(android.R.id.list);
        assertEquals("No items", ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void newGameKeepsChoicesAndNames() throws Exception {
        // Names fill the left top, left bottom, right bottom and right top places in that order,
        // and the blank second name falls back to "Player 2".
        newGame(R.id.id_double, R.id.id_three_set, R.id.id_21, "Ann", "", "Cat", "Dan");
        assertEquals("Ann", text(R.id.id_player_left_top));
        assertEquals("Player 2", text(R.id.id_player_left_bottom));
        assertEquals("Cat", text(R.id.id_player_right_bottom));
        assertEquals("Dan", text(R.id.id_player_right_top));
        assertEquals(R.drawable.stop, startIcon());
        assertTrue(preferences().getBoolean("isTwo", false));
        assertEquals(3, preferences().getInt("bestOf", 0));
        assertEquals(21, preferences().getInt("points", 0));
        assertEquals("Ann", preferences().getString("player1", ""));

        // Tapping start while a game runs asks to end it; this press confirms, and the next tap
        // opens the new-game dialog again with the last choices checked.
        tap(R.id.id_start);
        press(BUTTON_POSITIVE);
        tap(R.id.id_start);
        RadioGroup bestOf = dialog().findViewById(R.id.id_best_of);
        RadioGroup points = dialog().findViewById(R.id.id_points);
        assertEquals(R.id.id_three_set, bestOf.getCheckedRadioButtonId());
        assertEquals(R.id.id_21, points.getCheckedRadioButtonId());
        dialog().findViewById(R.id.id_single).performClick();
        // Two presses: the new-game dialog, then the names dialog, which keeps the names typed
        // last time.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("Ann", text(R.id.id_player_left_bottom));
        assertEquals("Player 2", text(R.id.id_player_right_bottom));
        // Singles leaves the top name rows hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.id_player_left_top).getVisibility());
    }

    @Test
    public void pointsAndServe() throws Exception {
        newGame();
        assertTrue(visible(R.id.id_serve_left));
        // The tap moves the serve marker to the right side, so the counting below starts from the
        // right.
        tap(R.id.id_serve_left);
        assertTrue(visible(R.id.id_serve_right));

        score("R");
        assertEquals("01", text(R.id.id_score_right));
        assertTrue(visible(R.id.id_undo));
        assertTrue(visible(R.id.id_serve_right));
        // After two points the serve passes, so it is now on the left.
        score("L");
        assertEquals("01", text(R.id.id_score_left));
        assertTrue(visible(R.id.id_serve_left));

        score("LLLLLLLLLRRRRRRRRR");
        assertEquals("10", text(R.id.id_score_left));
        assertEquals("10", text(R.id.id_score_right));
        // Twenty points in all means ten changes from the right, which lands back on the right;
        // from 10:10 the serve alternates after every point, as the next two taps show.
        assertTrue(visible(R.id.id_serve_right));
        score("L");
        assertTrue(visible(R.id.id_serve_left));
        score("R");
        assertTrue(visible(R.id.id_serve_right));
    }

    @Test
    public void setNeedsTwoPointLeadThenEndsSwap() throws Exception {
        newGame();
        // At 11:10 the lead is only one point, so no set dialog opens; dialog() still returns the
        // names dialog, now closed, hence isShowing is false.
        score("LLLLLLLLLLRRRRRRRRRRL");
        assertEquals("11", text(R.id.id_score_left));
        assertEquals("10", text(R.id.id_score_right));
        assertFalse(dialog().isShowing());

        // 12:10 gives the two-point lead, so the set ends.
        score("L");
        assertEquals("Player 1 won the set", title());
        press(BUTTON_POSITIVE);
        // Ends swap after the set: Player 2 moves to the left, the set counts travel with the
        // players, and the set scores list shows 10 for Player 2 and 12 for Player 1.
        assertEquals("Player 2", text(R.id.id_player_left_bottom));
        assertEquals("0", text(R.id.id_sets_left));
        assertEquals("1", text(R.id.id_sets_right));
        assertEquals("00", text(R.id.id_score_right));
        assertEquals("10", text(R.id.id_list_left));
        assertEquals("12", text(R.id.id_list_right));
    }

    private String players() {
        // Order is left top, left bottom, right top, right bottom, so swapping ends changes the
        // string.
        return text(R.id.id_player_left_top) + text(R.id.id_player_left_bottom)
                + text(R.id.id_player_right_top) + text(R.id.id_player_right_bottom);
    }

    @Test
    public void decidingSetSwitchesEndsOnceAtHalfThePointsAndIsUndone() throws Exception {
        newGame(R.id.id_double, R.id.id_three_set, R.id.id_11, "Ann", "Ben", "Cat", "Dan");
        // Each pair wins one 11:0 set; the ends swap in between, so both "L" runs belong to
        // different pairs and the third set decides.
        score("LLLLLLLLLLL");
        press(BUTTON_POSITIVE);
        score("LLLLLLLLLLL");
        press(BUTTON_POSITIVE);
        assertEquals("1", text(R.id.id_sets_left));
        // 4:1 to the left; the next point brings the left to 5, the point at which the switch
        // dialog comes up in an 11-point set.
        score("RLLLL");
        String players = players();
        score("L");
        assertEquals("Switch sides, please", title());
        press(BUTTON_POSITIVE);
        // Undo takes back the point and also the switch of sides, so the order matches what was
        // saved before it.
        tap(R.id.id_undo);
        press(BUTTON_POSITIVE);
        assertEquals(players, players());

        score("L");
        AlertDialog switchEnds = dialog();
        // The pairs trade ends, and the left's 5 points now show on the right.
        press(BUTTON_POSITIVE);
        assertEquals("DanCatAnnBen", players());
        assertEquals("05", text(R.id.id_score_right));
        // The other pair, which had 1 point, reaches 5 too, yet no new dialog appears: the latest
        // dialog is still the first switch dialog.
        score("LLLL");
        assertEquals("05", text(R.id.id_score_left));
        assertSame(switchEnds, dialog());
    }

    @Test
    public void matchWonIsSavedAndStopsTheGame() throws Exception {
        newGame(R.id.id_single, R.id.id_one_set, R.id.id_11);
        // One 11-point set: a single point to the right, then eleven to the left ends the match at
        // 11:1.
        score("RLLLLLLLLLLL");
        assertEquals("Player 1 won the match", title());
        press(BUTTON_POSITIVE);
        assertEquals(R.drawable.start, startIcon());
        // Opens the app's own database by name and version to read the saved row straight from the
        // scoreList table.
        try (Cursor row = new MyDbHelper(activity, "MyDatabase.db", null, 3).getReadableDatabase()
                .query("scoreList", new String[]{"title1", "scoreList"}, null, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("1:0 Player 1 won vs Player 2", row.getString(0));
            // Only the prefix is checked, as the rest of the saved text is not fixed by this test;
            // the message shows the full value on failure.
            assertTrue(row.getString(1), row.getString(1).startsWith("11:1  | 20"));
        }
        // With no game running, a score tap brings up the new-game dialog instead of adding to the
        // finished match.
        score("L");
        assertTrue(dialog().findViewById(R.id.id_best_of).isShown());
        assertEquals("01", text(R.id.id_score_right));
    }

    @Test
    public void undoTakesBackAPointAndASet() throws Exception {
        newGame();
        score("R");
        // Undo asks for confirmation; the press accepts, and with no point left to take back, the
        // undo button hides again.
        tap(R.id.id_undo);
        press(BUTTON_POSITIVE);
        assertEquals("00", text(R.id.id_score_right));
        assertEquals(View.GONE, activity.findViewById(R.id.id_undo).getVisibility());

        score("LLLLLLLLLLL");
        press(BUTTON_POSITIVE);
        // Undoing right after the set takes back both its last point and the set.
        tap(R.id.id_undo);
        press(BUTTON_POSITIVE);
        assertEquals("10", text(R.id.id_score_left));
        assertEquals("0", text(R.id.id_sets_left));
        assertEquals("Player 1", text(R.id.id_player_left_bottom));
        // The set score list is empty again, and after the ten points left the serve has passed
        // five times from the left, ending on the right.
        assertEquals("", text(R.id.id_list_left));
        assertTrue(visible(R.id.id_serve_right));
    }

    @Test
    public void stopEndsTheGame() throws Exception {
        newGame();
        score("L");
        // While a game runs, the start button shows the stop icon and asks before ending the game.
        tap(R.id.id_start);
        assertEquals("End this game?", title());
        press(BUTTON_POSITIVE);
        assertEquals(R.drawable.start, startIcon());
        assertEquals(View.GONE, activity.findViewById(R.id.id_undo).getVisibility());
    }

    @Test
    public void doublesOrderTurnsWithServeCanBeSwappedAndIsUndone() throws Exception {
        newGame(R.id.id_double, R.id.id_one_set, R.id.id_11, "Ann", "Ben", "Cat", "Dan");
        // Tapping the right pair's top name swaps the order of the right pair.
        tap(R.id.id_player_right_top);
        assertEquals("Dan", text(R.id.id_player_right_bottom));
        assertEquals("Cat", text(R.id.id_player_right_top));
        // After two points the serve passes to the right, and the left pair changes places.
        score("LL");
        assertEquals("Ben", text(R.id.id_player_left_top));
        assertEquals("Ann", text(R.id.id_player_left_bottom));
        assertTrue(visible(R.id.id_serve_right));

        // 10:0; whoever is on top now is named first in the match-won title after the next point.
        score("LLLLLLLL");
        String top = text(R.id.id_player_left_top);
        score("L");
        assertEquals(top + " " + text(R.id.id_player_left_bottom) + " won the match", title());
        press(BUTTON_POSITIVE);
        // Undo after the match takes back the winning point and restores the left pair's order as
        // well.
        tap(R.id.id_undo);
        press(BUTTON_POSITIVE);
        assertEquals("10", text(R.id.id_score_left));
        assertEquals(top, text(R.id.id_player_left_top));
    }

    @Test
    public void settingsApplyAndSaveColourAndFont() throws Exception {
        tap(R.id.id_settings);
        RadioGroup right = dialog().findViewById(R.id.id_color_select_right);
        // Picks a colour for the right side and the digit font; the colour saved for the left side
        // comes from the dialog's unchanged choice.
        right.findViewById(R.id.id_grass).performClick();
        dialog().findViewById(R.id.id_digit).performClick();
        press(BUTTON_POSITIVE);
        assertEquals(-6237080, preferences().getInt("color_right", 0));
        assertEquals(-3530716, preferences().getInt("color_left", 0));
        assertEquals("digit.ttf", preferences().getString("font", ""));
        TextView score = activity.findViewById(R.id.id_score_left);
        // The score's typeface is created from the same asset name that was saved.
        assertEquals("digit.ttf", shadowOf(score.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void runningGameIsOfferedOnReopening() throws Exception {
        newGame();
        // A point is scored so that reopening has a running game to offer.
        score("L");
        reopen();
        assertEquals("Continue the last game?", title());
        press(BUTTON_POSITIVE);
        assertEquals("01", text(R.id.id_score_left));
        assertEquals(R.drawable.stop, startIcon());

        reopen();
        // Declining resets the board and leaves no game running.
        press(BUTTON_NEGATIVE);
        assertEquals("00", text(R.id.id_score_left));
        assertEquals(R.drawable.start, startIcon());
    }

    @Test
    public void secondTapWithin600MillisecondsIsIgnored() throws Exception {
        newGame();
        score("L");
        // performClick without tap's sleep lands within 600 ms of the last tap, so the app ignores
        // it and shows a toast.
        activity.findViewById(R.id.id_score_left).performClick();
        assertEquals("Tapped too fast: ignored", ShadowToast.getTextOfLatestToast());
        assertEquals("01", text(R.id.id_score_left));
    }

    @Test
    public void backMovesTheTaskToTheBack() {
        activity.onBackPressed();
        // Back leaves the activity running and sends its task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void privacySettingsShowWhenConsentRequiresThem() throws Exception {
        // With privacy options not required, the menu item is left out.
        assertNull(activity.findViewById(R.id.action_more));

        // The returned consent object is a single static instance shared across activities and
        // tests in this JVM, which is why the finally block restores its defaults.
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(activity);
        consent.setPrivacyOptionsRequirementStatus(PrivacyOptionsRequirementStatus.REQUIRED);
        consent.setCanRequestAds(false);
        try {
            ShadowLog.clear();
            // Relaunching makes the new activity read the changed status when it builds its menu.
            open();
            assertTrue(ShadowLog.getLogsForTag("test").isEmpty());
            assertTrue(activity.findViewById(R.id.action_more).isShown());
            shadowOf(activity).clickMenuItem(R.id.action_more);
            idle(0);
            // The overflow popup is its own window, found as the last view the window manager
            // holds.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
            ListView popup = find(windows.get(windows.size() - 1), ListView.class);
            assertEquals("Privacy settings", popup.getAdapter().getItem(0).toString());
            // With options required, the first item shows the privacy options dialog.
            popup.performItemClick(null, 0, 0);
            assertEquals("Privacy options", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

            consent.setPrivacyOptionsRequirementStatus(PrivacyOptionsRequirementStatus.NOT_REQUIRED);
            // With options not required, the form reports an error, and its message comes back as
            // a toast.
            popup.performItemClick(null, 0, 0);
            assertEquals("Privacy options are not required", ShadowToast.getTextOfLatestToast());
        } finally {
            consent.setCanRequestAds(true);
            consent.setPrivacyOptionsRequirementStatus(PrivacyOptionsRequirementStatus.NOT_REQUIRED);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search: returns the view itself if it matches, otherwise the first match
        // among its children in order, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
