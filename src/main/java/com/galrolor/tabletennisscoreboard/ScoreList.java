/*
 * Shows saved scores from the scoreList table, newest first, in a list fragment with a banner ad
 * as its footer, and lets the user delete one of them. A tap stores the row's id in selectedScore.
 * The clear menu item then asks for confirmation, deletes that id, and rebuilds mData and the
 * adapter from the database. The list position indexes mData, and an empty selectedScore means no
 * row is chosen. onCreate must run first, because it sets up the state that onStart and the menu
 * actions read.
 */
package com.galrolor.tabletennisscoreboard;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScoreList extends AppCompatActivity  {
    /**
     * Backs the adapter: one map per database row, with keys "title", "text" and "id", in the same
     * order as the list rows.
     */
    private final ArrayList<Map<String, String>> mData = new ArrayList<>();
    private MyDbHelper myDbHelper;
    private ListFragment listFragment;
    private ReviewManager reviewManager;
    /**
     * The id of the last tapped row as a string, or "" for none. onCreate sets it before any menu
     * action can read it.
     */
    private String selectedScore;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemID=item.getItemId();
        if (itemID==R.id.icon_rate)
        {
            showRateApp();

        }
        else if (itemID==R.id.icon_clear)
        {
            clearData();

        }
        else if (itemID==R.id.icon_email)
            sendEmail();

        else if (itemID==R.id.icon_share)
            share();
        // Returns true for every item, whether or not one of the four ids matched.
        return true;
    }

    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=com.galrolor.tabletennisscoreboard");
        sendIntent.putExtra(Intent.EXTRA_TITLE,"Chess Timer");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,null));
    }
    private void sendEmail() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "About  table tennis scoreboard...");
            intent.putExtra(Intent.EXTRA_TEXT, "feedback:");
            startActivity(Intent.createChooser(intent, "To give feedback."));
        } catch (Exception e) {
            // Any failure to start the chooser is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.designer, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        listFragment.setEmptyText(getResources().getString(R.string.no_items));
        // onStart runs each time the activity returns to the foreground. Checking the footer count
        // adds the banner only once, so on a second visit the count is 1 and no extra ad view is
        // created.
        if (listFragment.getListView().getFooterViewsCount() == 0) {
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(AD_UNIT_ID);
            listFragment.getListView().addFooterView(mAdView);
            googleMobileAdsConsentManager.loadAd(mAdView);
        }
        listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Records the tapped row's id. Single-choice mode keeps that row shown as checked.
        listFragment.getListView().setOnItemClickListener((parent, view, position, id) -> selectedScore=mData.get(position).get("id"));
    }

    private SimpleAdapter getAdapter() {
        SQLiteDatabase sqLiteDatabase = myDbHelper.getReadableDatabase();
        // The columns are given as one comma-joined string, so indexes 0, 1 and 2 below are
        // title1, scoreList and id. Sorting by id DESC lists autoincrement ids 1, 2, 3 as 3, 2, 1.
        Cursor cursor = sqLiteDatabase.query("scoreList", new String[]{"title1,scoreList,id"}, null, null, null, null, "id DESC", null);
        // On an empty table getCount is 0, so the loop body never runs and the list shows its
        // empty text.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            Map<String, String> map = new HashMap<>();
            map.put("title", cursor.getString(0));
            map.put("text", cursor.getString(1));
            map.put("id", cursor.getString(2));
            // Appends to mData, so callers must clear it first before a reload, or rows would
            // appear twice.
            mData.add(map);
            cursor.moveToNext();
        }
        cursor.close();
        sqLiteDatabase.close();
        // The values under "title" and "text" go into the two text views of each row layout.
        return new SimpleAdapter(this, mData, R.layout.list_item_layout, new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2});
    }

    public void clearData() {
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(AD_UNIT_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With no row chosen the dialog only asks the user to select one; otherwise it asks for
        // confirmation to delete.
        builder.setTitle(selectedScore.isEmpty()?R.string.please_select:R.string.csd);
        builder.setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) ->
        {
            SQLiteDatabase sqLiteDatabase = myDbHelper.getReadableDatabase();
            // With no selection, confirming skips the delete and only reloads the list.
            if (!selectedScore.isEmpty())
                sqLiteDatabase.delete("scoreList", "id=?", new String[]{selectedScore});
            sqLiteDatabase.close();
            // Cleared before getAdapter because getAdapter appends to mData.
            mData.clear();
            listFragment.setListAdapter(getAdapter());
            // Reset because the deleted id no longer exists in the reloaded list.
            selectedScore="";
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
        googleMobileAdsConsentManager.loadAd(mAdView);
    }
    public void showRateApp() {
        // Both steps are asynchronous. The review flow starts only if the request succeeds, and a
        // failed request is ignored.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.return_home);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((v)->
        {
            finish();
        });
        selectedScore="";
        // Version 3: a different version on an existing database triggers MyDbHelper.onUpgrade,
        // which empties the table.
        myDbHelper=new MyDbHelper(this,"MyDatabase.db",null,3);
        listFragment=new ListFragment();
        // The adapter is set before the fragment is attached, and the fragment keeps it until its
        // list view exists.
        listFragment.setListAdapter(getAdapter());
        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container,listFragment);
        fragmentTransaction.commit();
        reviewManager = ReviewManagerFactory.create(this);
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // The ads SDK is initialised only when the consent manager allows ad requests; the
        // completion callback does nothing.
        if (googleMobileAdsConsentManager.canRequestAds()) MobileAds.initialize(this, initializationStatus -> {
        });
    }
}
