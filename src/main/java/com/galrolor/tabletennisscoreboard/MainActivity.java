/*
 * Runs a table tennis scoreboard for singles or doubles. The fields hold the whole match state,
 * tracked by logical sides 1 and 2, and the swap flag decides which side is drawn on the left. A
 * tap on a score goes to toScore, which pushes a snapshot for undo and adds the point. It then
 * either hands off to serve() to rotate the server and the doubles partners, or to showWin() to
 * close the set or the match. A finished match is written to SQLite. The live state is saved to
 * SharedPreferences in onStop and offered for resume in onCreate.
 */
package com.galrolor.tabletennisscoreboard;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Scores of logical side 1 and side 2, not of screen positions; updateScore maps them to the
     * left or right view through swap.
     */
    private int score1;
    private int score2;
    /**
     * swap shows side 1 on the right. swapped marks that the mid-set change of ends in the
     * deciding set has happened. l_swap12 and l_swap34 record whether the last point reordered a
     * pair, so undo can reorder it back. firstServe1 is the first server of set 1, and isNew means
     * a match is running.
     */
    private boolean swap, swapped, l_swap12, l_swap34, canUndo, firstServe1, isNew;
    /**
     * sets is the current set number, starting at 1; sets1 and sets2 count the sets won by each
     * side.
     */
    private int sets, sets1, sets2;
    /**
     * True while side 1 serves.
     */
    private boolean serve1;
    private int colorL, colorR;
    /**
     * Number of sets in the match and points needed to win a set; both are read from and saved to
     * preferences.
     */
    private int bestOf, points;
    private boolean isTwo;
    /**
     * In doubles, player1 and player2 form side 1 and player3 and player4 form side 2; in singles
     * player1 plays player2. Swapping names inside a pair is how the serving and receiving order
     * is shown.
     */
    private String player1, player2, player3, player4;
    /**
     * Finished set scores, newest first; scoreList is written as side1:side2 and scoreList2 as
     * side2:side1, so either side's view can be saved.
     */
    private String scoreList, scoreList2;
    private SharedPreferences sharedPreferences;
    private TextView tv_score_left, tv_score_right;
    private TextView tv_sets_left, tv_sets_right;
    private TextView tv_player_left_bottom, tv_player_right_bottom;
    private TextView tv_player_left_top, tv_player_right_top;
    private TextView tv_list_left, tv_list_right;
    private ImageButton ib_serve_left_bottom, ib_serve_right, ib_serve_left;
    private ImageButton ib_undo, ib_start;
    private View view_main;
    /**
     * One snapshot is pushed per point scored; undo pops it and restores those fields.
     */
    private Stack<Map<String, Object>> stack;
    /**
     * Maps color radio button ids to ARGB colors; the inverse view finds the button for a saved
     * color.
     */
    private BiMap<Integer, Integer> colors;
    /**
     * Maps font radio button ids to asset file names; the inverse finds the button for the saved
     * font.
     */
    private BiMap<Integer, String> fonts;
    /**
     * Launch counter kept in preferences; dialogs load their banner only once it passes 3.
     */
    private int tip;
    /**
     * Names of player2 and player4 at the start of the match; newSet compares against them to
     * bring each pair back to its starting order.
     */
    private String p2, p4;
    /**
     * Per-set point columns for side 1 and side 2, newest first and separated by newlines, shown
     * beside the scores.
     */
    private String t1s, t2s;
    /**
     * Ad unit id given to every banner AdView this class builds in code.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;
    private FrameLayout adContainerView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The consent callback initializes the SDK whether or not consent gathering returned an
        // error; initializeMobileAdsSdk itself checks canRequestAds.
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(this, consentError -> {
            if (consentError != null) {
                // Consent not obtained in current session.
                String message = String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage());
                Log.w("ContentValues", message);
            }


            initializeMobileAdsSdk();

            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                // Regenerate the options menu to include a privacy setting.
                invalidateOptionsMenu();
            }
        });
        // Also called right away, so the SDK starts without waiting for the consent callback when
        // canRequestAds already returns true.
        initializeMobileAdsSdk();


        // Both maps must be filled before setting() runs, because it checks buttons through their
        // inverse views.
        colors = HashBiMap.create();
        colors.put(R.id.id_cyan, -11677471);
        colors.put(R.id.id_pure, -5467413);
        colors.put(R.id.id_violet, -10642196);
        colors.put(R.id.id_blue, -12805713);
        colors.put(R.id.id_green, -12005459);
        colors.put(R.id.id_grass, -6237080);
        colors.put(R.id.id_red, -3530716);
        fonts = HashBiMap.create();
        fonts.put(R.id.id_mono, "mono.ttf");
        fonts.put(R.id.id_digit, "digit.ttf");
        fonts.put(R.id.id_carbon, "carbon.ttf");
        fonts.put(R.id.id_sc, "sc.ttf");
        fonts.put(R.id.id_bacasime, "bacasime.ttf");
        fonts.put(R.id.id_belanosima, "belanosima.ttf");
        fonts.put(R.id.id_one, "one.ttf");
        stack = new Stack<>();
        sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        tip = sharedPreferences.getInt("tip", 0);
        // The tip toast shows on the first ten launches; the counter stops rising at 30, which is
        // well past every threshold it is compared with.
        if (tip < 10) {
            Toast.makeText(this, getResources().getString(R.string.tips), Toast.LENGTH_LONG).show();
        }
        if (tip < 30) {
            sharedPreferences.edit().putInt("tip", tip + 1).apply();
        }
        Log.i("tip", "" + tip);
        // The stored colors must be values of the colors map; setting() unboxes the inverse
        // lookup, so an unknown color would give null there. The defaults equal the id_red and
        // id_blue entries.
        colorL = sharedPreferences.getInt("color_left", -3530716);
        colorR = sharedPreferences.getInt("color_right", -12805713);
        bestOf = sharedPreferences.getInt("bestOf", 5);
        points = sharedPreferences.getInt("points", 11);
        isTwo = sharedPreferences.getBoolean("isTwo", false);
        player1 = sharedPreferences.getString("player1", getResources().getString(R.string.player1));
        player2 = sharedPreferences.getString("player2", getResources().getString(R.string.player2));
        player3 = sharedPreferences.getString("player3", getResources().getString(R.string.player3));
        player4 = sharedPreferences.getString("player4", getResources().getString(R.string.player4));
        ib_undo = findViewById(R.id.id_undo);
        ib_start = findViewById(R.id.id_start);
        ImageButton ib_settings = findViewById(R.id.id_settings);
        ImageButton ib_list = findViewById(R.id.id_list);
        ib_serve_left = findViewById(R.id.id_serve_left);
        ib_serve_left_bottom = findViewById(R.id.id_serve_left_bottom);
        ib_serve_right = findViewById(R.id.id_serve_right);
        ib_undo.setOnClickListener(this);
        ib_start.setOnClickListener(this);
        ib_settings.setOnClickListener(this);
        ib_list.setOnClickListener(this);
        ib_serve_left.setOnClickListener(this);
        ib_serve_left_bottom.setOnClickListener(this);
        ib_serve_right.setOnClickListener(this);
        tv_score_left = findViewById(R.id.id_score_left);
        tv_score_right = findViewById(R.id.id_score_right);
        tv_sets_left = findViewById(R.id.id_sets_left);
        tv_sets_right = findViewById(R.id.id_sets_right);
        tv_player_left_bottom = findViewById(R.id.id_player_left_bottom);
        tv_player_right_bottom = findViewById(R.id.id_player_right_bottom);
        tv_player_left_top = findViewById(R.id.id_player_left_top);
        tv_player_right_top = findViewById(R.id.id_player_right_top);
        tv_list_left = findViewById(R.id.id_list_left);
        tv_list_right = findViewById(R.id.id_list_right);
        // The set columns use a fixed font, while the score font follows the saved setting.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "sc.ttf");
        tv_list_left.setTypeface(typeface);
        tv_list_right.setTypeface(typeface);
        tv_score_left.setOnClickListener(this);
        tv_score_right.setOnClickListener(this);
        tv_player_left_top.setOnClickListener(this);
        tv_player_left_bottom.setOnClickListener(this);
        tv_player_right_top.setOnClickListener(this);
        tv_player_right_bottom.setOnClickListener(this);
        view_main = findViewById(R.id.id_main);
        isNew = sharedPreferences.getBoolean("isNew", false);
        // Offer to resume a running game saved within the last 30 minutes.
        if (isNew && System.currentTimeMillis() - sharedPreferences.getLong("time", 0) < 1000 * 60 * 30) {
            // Restores the snapshot written by saveShared; the player names were already loaded
            // above.
            score1 = sharedPreferences.getInt("score1", 0);
            score2 = sharedPreferences.getInt("score2", 0);
            sets = sharedPreferences.getInt("sets", 1);
            sets1 = sharedPreferences.getInt("sets1", 0);
            sets2 = sharedPreferences.getInt("sets2", 0);
            serve1 = sharedPreferences.getBoolean("serve1", true);
            swap = sharedPreferences.getBoolean("swap", false);
            swapped = sharedPreferences.getBoolean("swapped", false);
            firstServe1 = sharedPreferences.getBoolean("firstServe1", true);
            scoreList = sharedPreferences.getString("scoreList", "");
            scoreList2 = sharedPreferences.getString("scoreList2", "");
            p2 = sharedPreferences.getString("p2", "");
            p4 = sharedPreferences.getString("p4", "");
            t1s = sharedPreferences.getString("t1s", "");
            t2s = sharedPreferences.getString("t2s", "");
            // The undo stack is not persisted, so after a restart there is nothing to undo.
            canUndo = false;
            AdView adView = new AdView(MainActivity.this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID);
            // Continue has no listener and keeps the restored state; cancel resets to a fresh
            // match and redraws.
            new AlertDialog.Builder(this, R.style.translucentDialog)
                    .setTitle(R.string.continue_last_game)
                    .setView(adView)
                    .setPositiveButton(R.string.continueB, null)
                    .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                        initVar();
                        isNew = false;
                        invalidate();
                    }).show();
            // The banner is loaded after the dialog is shown.
            googleMobileAdsConsentManager.loadAd(adView);
        } else {
            // No recent running match: start from a reset state, but mark it as not running so a
            // score tap opens the new game setup.
            initVar();
            isNew = false;
        }
        // Draws the restored or reset state at once, before the user answers the resume dialog.
        invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // The extra menu item is shown only when privacy options are required; the consent
        // callback calls invalidateOptionsMenu so this is evaluated again.
        menu.findItem(R.id.action_more).setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The popup is anchored to the view carrying the action item's id.
        View v = this.findViewById(item.getItemId());
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(item1 -> {
            int itemId = item1.getItemId();
            // Only the privacy item is handled; every other popup item returns false.
            if (itemId == R.id.privacy_settings) {
                // Handle changes to user consent.
                googleMobileAdsConsentManager.showPrivacyOptionsForm(MainActivity.this, formError -> {
                    if (formError != null) {
                        Toast.makeText(MainActivity.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            } else {
                return false;
            }
        });
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    private void initializeMobileAdsSdk() {
        // Returns at once when ads may not be requested. Because onCreate calls this both directly
        // and from the consent callback, MobileAds.initialize can be reached twice.
        if (!googleMobileAdsConsentManager.canRequestAds()) return;
        Log.i("test", "init ad");
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, adWidth);
    }

    /**
     * Resets per-match state only; names, colors and the rules are kept. p2 and p4 take the
     * current pair order, isNew marks the match as running, and clearing the stack keeps undo from
     * reaching into an earlier match.
     */
    private void initVar() {
        t1s = t2s = "";
        sets2 = sets1 = score2 = score1 = 0;
        sets = 1;
        firstServe1 = serve1 = true;
        swapped = swap = false;
        scoreList2 = scoreList = "";
        p2 = player2;
        p4 = player4;
        isNew = true;
        canUndo = false;
        if (!stack.isEmpty()) stack.clear();
    }

    /**
     * Redraws every view from the fields and is called after each state change. Texts that belong
     * to a side pick side 2's value for the left view when swap is set.
     */
    protected void invalidate() {
        setMainBackgroundColor();
        setFont();
        updateScore();
        // Set counts follow the sides: with swap set, side 2's count is shown on the left.
        tv_sets_left.setText(String.valueOf(swap ? sets2 : sets1));
        tv_sets_right.setText(String.valueOf(swap ? sets1 : sets2));
        updateServe();
        tv_player_left_top.setVisibility(isTwo ? View.VISIBLE : View.GONE);
        tv_player_right_top.setVisibility(isTwo ? View.VISIBLE : View.GONE);
        if (isTwo) {
            updateTwoPlayer();
        } else {
            tv_player_left_bottom.setText(swap ? player2 : player1);
            tv_player_right_bottom.setText(swap ? player1 : player2);
            // In singles the name views are never tappable, so swapPlayer runs only in doubles.
            tv_player_left_bottom.setClickable(false);
            tv_player_right_bottom.setClickable(false);
        }
        ib_undo.setVisibility(canUndo ? View.VISIBLE : View.GONE);
        // The start button shows the stop icon while a match runs and the start icon otherwise.
        ib_start.setImageDrawable(AppCompatResources.getDrawable(this, isNew ? R.drawable.stop : R.drawable.start));
        tv_list_left.setText(swap ? t2s : t1s);
        tv_list_right.setText(swap ? t1s : t2s);
    }

    /**
     * Without swap, side 1 (player1 top, player2 bottom) is on the left and side 2 on the right,
     * and swap mirrors this. Once a point is scored in the set, no name is tappable. Before the
     * first point of set 1, all names are tappable. In later sets only the serving side's names
     * are: with swap false and serve1 true, left is true, so the left pair is enabled.
     */
    private void updateTwoPlayer() {
        tv_player_right_bottom.setText(swap ? player1 : player3);
        tv_player_right_top.setText(swap ? player2 : player4);
        tv_player_left_top.setText(swap ? player3 : player1);
        tv_player_left_bottom.setText(swap ? player4 : player2);
        if (score2 != 0 || score1 != 0) {
            tv_player_left_top.setClickable(false);
            tv_player_left_bottom.setClickable(false);
            tv_player_right_top.setClickable(false);
            tv_player_right_bottom.setClickable(false);
        } else {
            if (sets > 1) {
                boolean left = swap != serve1;
                if (left) {
                    tv_player_left_top.setClickable(true);
                    tv_player_left_bottom.setClickable(true);
                } else {
                    tv_player_right_top.setClickable(true);
                    tv_player_right_bottom.setClickable(true);
                }
            } else {
                tv_player_left_top.setClickable(true);
                tv_player_left_bottom.setClickable(true);
                tv_player_right_top.setClickable(true);
                tv_player_right_bottom.setClickable(true);
            }
        }
    }

    private void updateServe() {
        // The serve markers are tappable only before the first point of set 1, which is when the
        // first server is chosen.
        ib_serve_left.setClickable(sets == 1 && score1 == 0 && score2 == 0);
        ib_serve_right.setClickable(sets == 1 && score1 == 0 && score2 == 0);
        ib_serve_left_bottom.setClickable(sets == 1 && score1 == 0 && score2 == 0);
        // True when the server is drawn on the left: swap true and serve1 true gives false, so the
        // marker goes right.
        boolean left = swap != serve1;
        // Doubles use the bottom-left marker for a left server and singles the plain left one; the
        // right marker serves both modes.
        ib_serve_left_bottom.setVisibility(isTwo && left ? View.VISIBLE : View.GONE);
        ib_serve_left.setVisibility(isTwo || !left ? View.GONE : View.VISIBLE);
        ib_serve_right.setVisibility(left ? View.GONE : View.VISIBLE);
    }

    private void setMainBackgroundColor() {
        // Paints the two halves in the two team colors; with swap set the colors change halves, so
        // each color stays with its side.
        Drawable d = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect r = getBounds();
                Paint p = new Paint();
                p.setColor(swap ? colorR : colorL);
                canvas.drawRect(0, 0, r.width() / 2f, r.height(), p);
                p.setColor(swap ? colorL : colorR);
                canvas.drawRect(r.width() / 2f, 0, r.width(), r.height(), p);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        view_main.setBackground(d);
    }

    private void updateScore() {
        // Scores are padded to two digits, so 7 shows as 07.
        tv_score_left.setText(toTwo(swap ? score2 : score1));
        tv_score_right.setText(toTwo(swap ? score1 : score2));
    }

    private void setFont() {
        // Reads the saved font each time, so a choice made in the settings dialog shows on the
        // next redraw.
        Typeface typeface = Typeface.createFromAsset(getAssets(), sharedPreferences.getString("font", "mono.ttf"));
        tv_score_left.setTypeface(typeface);
        tv_score_right.setTypeface(typeface);
    }

    @Override
    public void onClick(View v) {
        // Every click handled here shares the 600 ms debounce; a rejected click only shows a
        // toast.
        if (!canClick()) {
            Toast.makeText(this, getString(R.string.accidental), Toast.LENGTH_SHORT).show();
            return;
        }
        int id = v.getId();
        // With no match running, a score tap opens the new game setup instead of counting a point.
        if (id == R.id.id_score_left || id == R.id.id_score_right) {
            if (!isNew) {
                newGameSetting();
                return;
            }
            toScore(id);
        } else if (id == R.id.id_start) {
            // The start button ends a running match through a confirmation, or else opens the
            // setup.
            if (isNew) stop();
            else newGameSetting();
        } else if (id == R.id.id_settings) {
            setting();
        } else if (id == R.id.id_serve_left || id == R.id.id_serve_right || id == R.id.id_serve_left_bottom) {
            // Switches the first server; firstServe1 changes with it because newSet uses it to
            // choose the server of each later set.
            firstServe1 = serve1 = !serve1;
            updateServe();
        } else if (id == R.id.id_undo) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID);
            new AlertDialog.Builder(this, R.style.translucentDialog)
                    .setView(adView)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> undo())
                    .setNegativeButton(R.string.cancel, null)
                    .setMessage(getResources().getString(R.string.undo)).show();
            // Loads the banner only after more than three launches.
            if (tip > 3) googleMobileAdsConsentManager.loadAd(adView);
        } else if (id == R.id.id_list) {
            startActivity(new Intent(this, ScoreList.class));
        } else if (id == R.id.id_player_left_top || id == R.id.id_player_left_bottom) {
            // Left name views pass 1 and right ones pass 2; swapPlayer treats 1 as the
            // player1/player2 pair whatever the swap state.
            swapPlayer(1);
        } else if (id == R.id.id_player_right_top || id == R.id.id_player_right_bottom) {
            swapPlayer(2);
        }
    }

    private String toTwo(int score) {
        // Pads only single digits: 7 gives "07", 12 gives "12".
        return score < 10 ? ("0" + score) : String.valueOf(score);
    }

    /**
     * Asks for player names, using the current names as hints. An empty field keeps the old name.
     * Start saves the names, resets the match through initVar and redraws, so the match begins
     * only when start is pressed.
     */
    private void newMatch() {
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.translucentDialog);
        // The doubles layout adds fields for players 3 and 4; the banner comes from the inflated
        // layout, not from AD_UNIT_ID.
        View view = View.inflate(this, isTwo ? R.layout.new_doubles : R.layout.new_single, null);
        AdView adView = view.findViewById(R.id.adView);
        EditText ep1 = view.findViewById(R.id.id_player1);
        EditText ep2 = view.findViewById(R.id.id_player2);
        ep1.setHint(player1);
        ep2.setHint(player2);
        b.setView(view);
        b.setTitle(R.string.ng);
        if (isTwo) {
            EditText ep3 = view.findViewById(R.id.id_player3);
            EditText ep4 = view.findViewById(R.id.id_player4);
            ep3.setHint(player3);
            ep4.setHint(player4);
            b.setPositiveButton(getResources().getString(R.string.start), (dialog, which) -> {
                String ps1 = ep1.getText().toString();
                String ps2 = ep2.getText().toString();
                String ps3 = ep3.getText().toString();
                String ps4 = ep4.getText().toString();
                player1 = ps1.isEmpty() ? player1 : ep1.getText().toString();
                player2 = ps2.isEmpty() ? player2 : ep2.getText().toString();
                player3 = ps3.isEmpty() ? player3 : ep3.getText().toString();
                player4 = ps4.isEmpty() ? player4 : ep4.getText().toString();
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putString("player1", player1);
                e.putString("player2", player2);
                e.putString("player3", player3);
                e.putString("player4", player4);
                e.apply();
                initVar();
                invalidate();
            });
        } else {
            b.setPositiveButton(getResources().getString(R.string.start), (dialog, which) -> {
                String ps1 = ep1.getText().toString();
                String ps2 = ep2.getText().toString();
                player1 = ps1.isEmpty() ? player1 : ep1.getText().toString();
                player2 = ps2.isEmpty() ? player2 : ep2.getText().toString();
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putString("player1", player1);
                e.putString("player2", player2);
                e.apply();
                initVar();
                invalidate();
            });
        }
        b.show();
        if (tip > 3) googleMobileAdsConsentManager.loadAd(adView);
    }

    /**
     * Ends the running match without writing it to the database. isNew becomes false, so the next
     * score tap opens the setup. The stack is left as is, but the undo button is hidden and
     * initVar clears the stack before the next match.
     */
    private void stop() {
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.translucentDialog);
        b.setTitle(R.string.end_game);
        b.setView(adView);
        b.setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {
            isNew = false;
            canUndo = false;
            ib_undo.setVisibility(View.GONE);
            ib_start.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.start));
        });
        b.show();
        googleMobileAdsConsentManager.loadAd(adView);
    }

    /**
     * Before the first point of set 1, only the tapped pair changes order. In later sets, with
     * sets 2 and team 1 for example, both pairs change order, so the receiver order moves with the
     * server order.
     */
    private void swapPlayer(int team) {
        if (team == 1) {
            swapP12();
            if (sets > 1) swapP34();
        } else {
            swapP34();
            if (sets > 1) swapP12();
        }
        updateTwoPlayer();
    }

    private void swapP12() {
        String ps1 = this.player1;
        this.player1 = this.player2;
        this.player2 = ps1;
    }

    private void swapP34() {
        String ps3 = this.player3;
        this.player3 = this.player4;
        this.player4 = ps3;
    }

    /**
     * Adds a point for the side shown under the tapped score and records what undo needs. p2 and
     * p4 are captured at the first point of the match, after any name reordering, as the order
     * newSet returns to. The snapshot is taken before the increment. The swap flags are added only
     * after isWin or serve has run, so undo can reverse the name changes made by this point.
     */
    private void toScore(int id) {
        if (score1 == 0 && score2 == 0 && sets == 1) {
            p2 = player2;
            p4 = player4;
        }
        Map<String, Object> stash = new HashMap<>();
        stash.put("score1", score1);
        stash.put("score2", score2);
        stash.put("sets", sets);
        stash.put("sets1", sets1);
        stash.put("sets2", sets2);
        stash.put("serve1", serve1);
        stash.put("swap", swap);
        stash.put("swapped", swapped);
        stash.put("scoreList", scoreList);
        stash.put("scoreList2", scoreList2);
        stash.put("t1s", t1s);
        stash.put("t2s", t2s);
        // The first point of a match makes undo available.
        if (!canUndo) {
            canUndo = true;
            ib_undo.setVisibility(View.VISIBLE);
        }
        // Screen left means side 1 unless swap is set; then it means side 2.
        if (!swap) {
            if (id == R.id.id_score_left) score1++;
            else score2++;
        } else {
            if (id == R.id.id_score_left) score2++;
            else score1++;
        }
        updateScore();
        // Cleared before the win check, so a point that needs neither serve() nor newSet records
        // no name swap.
        l_swap12 = l_swap34 = false;
        if (!isWin()) serve();
        stash.put("swap12", l_swap12);
        stash.put("swap34", l_swap34);
        stack.push(stash);
    }

    private boolean isOdd(int number) {
        // Tests the lowest bit; it is only given sums of scores, which are never negative.
        return (number & 1) == 1;
    }

    /**
     * Called after each point that does not win the set. Before either side reaches points, the
     * server changes after every two points, when the total is even. At 3:1 with 11 points, the
     * total is 4, so service passes. From 11:10 on it passes after every point. In doubles the
     * serving pair's names are swapped before serve1 flips, and the swap flags record which pair
     * moved.
     */
    private void serve() {
        l_swap34 = false;
        l_swap12 = false;
        if (score1 <= points - 1 && score2 <= points - 1) {
            // Before deuce the serve changes every two points.
            if ((score1 + score2) % 2 == 0) {
                if (isTwo) {
                    if (serve1) {
                        swapP12();
                        updateTwoPlayer();
                        l_swap12 = true;
                    } else {
                        swapP34();
                        updateTwoPlayer();
                        l_swap34 = true;
                    }
                }
                serve1 = !serve1;
                updateServe();
            }
        } else {
            if (isTwo) {
                if (serve1) {
                    swapP12();
                    updateTwoPlayer();
                    l_swap12 = true;
                } else {
                    swapP34();
                    updateTwoPlayer();
                    l_swap34 = true;
                }
            }
            serve1 = !serve1;
            updateServe();
        }

        // In the deciding set, ends are changed once a side reaches half the points.
        if (swapped) return;
        // The dialog opens only in a match of more than one set, in the last possible set (sets
        // equal to bestOf), once a side reaches half the points, and only once per match. With
        // bestOf 5, points 11 and a score of 5:3 in set 5, points/2 is 5, so the ends change.
        if (bestOf / 2 + 1 <= 1 || bestOf != sets || (score1 != points / 2 && score2 != points / 2))
            return;
        AdView adView = new AdView(MainActivity.this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.translucentDialog);
        b.setTitle(getResources().getString(R.string.ssp));
        // Not cancelable, so the change of ends waits for the confirm button.
        b.setCancelable(false);
        b.setView(adView);
        // Flips the displayed sides. In doubles it also reorders one pair, chosen by serve1 and by
        // whether the total score is odd.
        b.setPositiveButton(getResources().getString(R.string.continueB), (dialog, which) -> {
            swap = !swap;
            swapped = true;
            if (isTwo) {
                if (isOdd(score1 + score2)) {
                    if (serve1) {
                        swapP34();
                        l_swap34 = true;
                    } else {
                        swapP12();
                        l_swap12 = true;
                    }
                } else {
                    if (serve1) {
                        swapP34();
                        l_swap34 = false;
                    } else {
                        swapP12();
                        l_swap12 = false;
                    }
                }
                // The dialog is answered after toScore has pushed this point's snapshot, so the
                // flags are written into that top entry for undo to use.
                stack.peek().put("swap12", l_swap12);
                stack.peek().put("swap34", l_swap34);
            }
            invalidate();
        });
        b.create().show();
        googleMobileAdsConsentManager.loadAd(adView);
    }

    /**
     * Preselects the current rules. Values outside the listed options fall back to the five-set
     * and 11-point buttons. Next stores the choice and opens newMatch. The running match is not
     * reset until newMatch's start button, but invalidate shows the singles or doubles layout
     * right away.
     */
    private void newGameSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.translucentDialog);
        View details = View.inflate(this, R.layout.new_game_setting, null);
        AdView adView = details.findViewById(R.id.adView);
        RadioButton single = details.findViewById(R.id.id_single);
        RadioButton _double = details.findViewById(R.id.id_double);
        if (isTwo) _double.setChecked(true);
        else single.setChecked(true);
        RadioGroup set = details.findViewById(R.id.id_best_of);
        RadioGroup point = details.findViewById(R.id.id_points);
        set.check(bestOf == 1 ? R.id.id_one_set : bestOf == 3 ? R.id.id_three_set : bestOf == 7 ? R.id.id_seven_set : R.id.id_five_set);
        point.check(points == 15 ? R.id.id_15 : points == 21 ? R.id.id_21 : points == 25 ? R.id.id_25 : R.id.id_11);
        builder.setPositiveButton(R.string.next, (dialog, which) -> {
            isTwo = _double.isChecked();
            // If no set button matches, bestOf keeps its old value; the points group below behaves
            // the same way.
            int ids = set.getCheckedRadioButtonId();
            if (ids == R.id.id_one_set) {
                bestOf = 1;
            } else if (ids == R.id.id_three_set) {
                bestOf = 3;
            } else if (ids == R.id.id_five_set) {
                bestOf = 5;
            } else if (ids == R.id.id_seven_set) {
                bestOf = 7;
            }
            int idp = point.getCheckedRadioButtonId();
            if (idp == R.id.id_11) {
                points = 11;
            } else if (idp == R.id.id_15) {
                points = 15;
            } else if (idp == R.id.id_21) {
                points = 21;
            } else if (idp == R.id.id_25) {
                points = 25;
            }
            invalidate();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isTwo", isTwo);
            editor.putInt("bestOf", bestOf);
            editor.putInt("points", points);
            editor.apply();
            newMatch();
        });
        builder.setView(details);
        builder.show();
        if (tip > 3) googleMobileAdsConsentManager.loadAd(adView);
    }

    /**
     * Color and font choices take effect at once through onCheckedChanged, which also saves them;
     * confirm only redraws.
     */
    private void setting() {
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.translucentDialog);
        View view = View.inflate(this, R.layout.settings, null);
        AdView adView = view.findViewById(R.id.adView);
        RadioGroup color = view.findViewById(R.id.id_color_select);
        color.setOnCheckedChangeListener(this);
        RadioGroup color_right = view.findViewById(R.id.id_color_select_right);
        color_right.setOnCheckedChangeListener(this);
        // The lookup is unboxed, so colorL and colorR must be colors held in the map.
        color.check(colors.inverse().get(colorL));
        color_right.check(colors.inverse().get(colorR));
        RadioGroup font = view.findViewById(R.id.id_font_select);
        // Each font button is drawn in the font it selects, as a preview.
        for (int k : fonts.keySet()) {
            RadioButton b1 = view.findViewById(k);
            b1.setTypeface(Typeface.createFromAsset(getAssets(), fonts.get(k)));
        }
        font.setOnCheckedChangeListener(this);
        font.check(fonts.inverse().get(sharedPreferences.getString("font", "mono.ttf")));
        b.setPositiveButton(
                R.string.confirm,
                (dialog, which) -> invalidate()
        );
        b.setView(view);
        b.show();
        if (tip > 3) googleMobileAdsConsentManager.loadAd(adView);
    }

    /**
     * Pops the last snapshot and restores the counters and lists. isNew becomes true, so undoing a
     * match-winning point reopens the match. Player names are not in the snapshot: swapping a pair
     * twice restores it, so a stored true flag runs the same swap again. The redraw happens even
     * when the stack is empty.
     */
    private void undo() {
        Toast.makeText(this, getResources().getString(R.string.undo), Toast.LENGTH_SHORT).show();
        if (!stack.isEmpty()) {
            isNew = true;
            Map<String, Object> map = stack.pop();
            // Undo hides itself once no snapshot is left.
            if (stack.isEmpty()) canUndo = false;
            score1 = (int) map.get("score1");
            score2 = (int) map.get("score2");
            sets = (int) map.get("sets");
            sets1 = (int) map.get("sets1");
            sets2 = (int) map.get("sets2");
            serve1 = (boolean) map.get("serve1");
            swap = (boolean) map.get("swap");
            swapped = (boolean) map.get("swapped");
            scoreList = (String) map.get("scoreList");
            scoreList2 = (String) map.get("scoreList2");
            t1s = (String) map.get("t1s");
            t2s = (String) map.get("t2s");
            if ((boolean) map.get("swap12")) {
                swapP12();
            }
            if ((boolean) map.get("swap34")) {
                swapP34();
            }
        }
        invalidate();
    }

    private boolean isWin() {
        // A set is won on reaching points with a lead of at least two: 11:9 wins, 11:10 does not,
        // and 12:10 wins.
        if (score1 >= points && score1 - score2 > 1) {
            showWin(true);
            return true;
        } else if (score2 >= points && score2 - score1 > 1) {
            showWin(false);
            return true;
        }
        return false;
    }

    /**
     * left means side 1, not the screen's left. The winner label joins both partners' names in
     * doubles. Sets needed are bestOf/2+1, so 3 in a best of 5. Below that, the set is recorded
     * and the next one started before the dialog shows. Otherwise the match is recorded, saved and
     * ended.
     */
    private void showWin(boolean left) {
        String winner = left ? (isTwo ? player1 + " " + player2 : player1) : (isTwo ? player3 + " " + player4 : player2);
        AdView adView = new AdView(MainActivity.this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.translucentDialog);
        b.setCancelable(false);
        b.setView(adView);
        int newSets1 = left ? sets1 + 1 : sets1;
        int newSets2 = left ? sets2 : sets2 + 1;
        if (newSets1 != bestOf / 2 + 1 && newSets2 != bestOf / 2 + 1) {
            // updateSets must run before newSet, because newSet resets the scores it writes into
            // the lists.
            updateSets(left);
            newSet();
            b.setTitle(winner + getResources().getString(R.string.wtr));
            b.setMessage(getResources().getString(R.string.ssp));
            b.setPositiveButton(getResources().getString(R.string.continueB), (dialog, which) -> invalidate());
        } else {
            updateSets(left);
            // Saves after updateSets, so the stored set count includes the deciding set.
            saveData(winner);
            isNew = false;
            b.setTitle(winner + getResources().getString(R.string.wtg));
            b.setPositiveButton(
                    getResources().getString(R.string.confirm),
                    (dialog, which) -> invalidate()
            );
        }
        b.show();
        if (tip > 3) googleMobileAdsConsentManager.loadAd(adView);
    }

    /**
     * Credits the set and prepends its score. After 11:7 and then 9:11, scoreList is "9:11 11:7 "
     * and scoreList2 is "11:9 7:11 ", while t1s is "09\n11" and t2s is "11\n07".
     */
    private void updateSets(boolean left) {
        if (left) {
            sets1++;
        } else {
            sets2++;
        }
        scoreList = score1 + ":" + score2 + " " + scoreList;
        scoreList2 = score2 + ":" + score1 + " " + scoreList2;
        if (t1s.isEmpty()) {
            t1s = toTwo(score1);
            t2s = toTwo(score2);
        } else {
            t1s = toTwo(score1) + "\n" + t1s;
            t2s = toTwo(score2) + "\n" + t2s;
        }
    }

    /**
     * Starts the next set: ends change every set, and set 2 and every even set open with the
     * player who did not serve first in set 1. Each pair goes back to the order held in p2 and p4.
     * The swap flags it sets reach the snapshot that toScore pushes after isWin returns, so
     * undoing the set-winning point reverses them.
     */
    private void newSet() {
        l_swap34 = false;
        l_swap12 = false;
        score1 = score2 = 0;
        sets++;
        swap = !swap;
        serve1 = sets % 2 == 0 ? !firstServe1 : firstServe1;
        if (!Objects.equals(p2, player2)) {
            swapP12();
            l_swap12 = true;
        }
        if (!Objects.equals(p4, player4)) {
            swapP34();
            l_swap34 = true;
        }
    }

    /**
     * Inserts one row per finished match into the scoreList table. With sets 3:1, the title reads
     * "3:1", then the winner, the won_vs text and the loser. The loser is the side whose name
     * label differs from the winner's. The score list is taken from the winning side's view, and
     * the current time is added at the end.
     */
    private void saveData(String winner) {
        MyDbHelper dbHelper = new MyDbHelper(this, "MyDatabase.db", null, 3);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        String side1 = isTwo ? player1 + " " + player2 : player1;
        String side2 = isTwo ? player3 + " " + player4 : player2;
        String loser = winner.equals(side1) ? side2 : side1;
        values.put("title1", Math.max(sets1, sets2) + ":" + Math.min(sets1, sets2) + " " + winner + " " + getResources().getString(R.string.won_vs) + " " + loser);
        values.put("scoreList", (sets1 > sets2 ? scoreList : scoreList2) + (this.scoreList.isEmpty() ? "" : " | ") + getNowTime());
        db.insert("scoreList", null, values);
        db.close();
    }

    private static String getNowTime() {
        // Minutes resolution in the device's default locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * Saving here stores the state and the time that onCreate checks for the 30-minute resume
     * offer.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveShared();
    }

    /**
     * Writes every field needed to resume, except the undo stack, plus the current time.
     */
    public void saveShared() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("score1", score1);
        editor.putInt("score2", score2);
        editor.putInt("sets", sets);
        editor.putInt("sets1", sets1);
        editor.putInt("sets2", sets2);
        editor.putBoolean("serve1", serve1);
        editor.putInt("bestOf", bestOf);
        editor.putBoolean("swap", swap);
        editor.putBoolean("swapped", swapped);
        editor.putBoolean("firstServe1", firstServe1);
        editor.putBoolean("isTwo", isTwo);
        editor.putBoolean("isNew", isNew);
        editor.putString("scoreList", scoreList);
        editor.putString("scoreList2", scoreList2);
        editor.putString("player1", player1);
        editor.putString("player2", player2);
        editor.putString("player3", player3);
        editor.putString("player4", player4);
        editor.putString("p2", p2);
        editor.putString("p4", p4);
        editor.putString("t1s", t1s);
        editor.putString("t2s", t2s);
        editor.putLong("time", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Applies the choice at once and saves it: the font by file name, and the colors as values
     * from the colors map.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.id_font_select) {
            sharedPreferences.edit().putString("font", fonts.get(checkedId)).apply();
            setFont();
        } else if (group.getId() == R.id.id_color_select) {
            colorL = colors.get(checkedId);
            sharedPreferences.edit().putInt("color_left", colors.get(checkedId)).apply();
            setMainBackgroundColor();
        } else if (group.getId() == R.id.id_color_select_right) {
            colorR = colors.get(checkedId);
            sharedPreferences.edit().putInt("color_right", colors.get(checkedId)).apply();
            setMainBackgroundColor();
        }
    }

    /**
     * Static, so one debounce window is shared by every instance of this activity.
     */
    private static long sLastClickTime;

    /**
     * Allows a click only when 600 ms have passed since the last allowed one. Rejected clicks do
     * not move the timestamp: with clicks at 1000, 1400 and 1700, 1400 is refused and 1700 is
     * accepted.
     */
    public static boolean canClick() {
        long nowTime = System.currentTimeMillis();
        if (nowTime - sLastClickTime < 600) {
            return false;
        }
        sLastClickTime = nowTime;
        return true;
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing the activity, so the running match
        // stays in memory and onStop saves it.
        moveTaskToBack(true);
    }

}
