/*
 * Hosts the app's screens and picks one pane or two from whether the layout has a single
 * fragment_container. onCreate loads the native render library, opens the database, loads fonts
 * into two NativeRenderer objects, sets mAdmin from a file on storage and adds the Cloud fragment
 * plus the list fragment (and, with two panes, the detail fragment). onStart then runs a chain of
 * first-run dialogs that ends in an update check. List selections arrive through
 * onQasidahListSelected and are routed to detail or editor fragments, and an editor can register
 * an OnBackPressed listener to intercept Back. Settings live in the "qasida-prefs" preferences,
 * which most methods reread on each call.
 */
package com.jalnebex.app.qasidah;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.jalnebex.app.qasidah.text.NativeRenderer;
import com.jalnebex.app.qasidah.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements ListFragment.OnQasidahSelectedListener {
    /**
     * Compared with the start of the admin file; its length also sets how many bytes are read from
     * that file.
     */
    private static final String ADMIN_PASS = "ADMIN_PASS_PLACEHOLDER";
    /**
     * These tags let the code find the fragments again after recreation and from reloadList and
     * loadQasidahTablet.
     */
    private static final String FRAG_LIST = "fragList";
    private static final String FRAG_DETAIL = "fragDetail";
    private static final String FRAG_CLOUD = "fragCloud";
    /**
     * Set through setOnBackPressedListener; when it returns true, Back counts as consumed.
     */
    private OnBackPressed mOnBackPressedListener;
    /**
     * True when the layout has no fragment_container, meaning the two-pane arrangement with
     * fragListContainer and fragDetailContainer.
     */
    public boolean mLargeLayout;
    public QasidahDatabase mDatabase;
    /**
     * Passed into every EditorFragment and into Cloud.downloadQasidah.
     */
    public boolean mAdmin;
    public Typeface mFontCinzel;
    public NativeRenderer mTitleRenderer;
    public NativeRenderer mLyricRenderer;
    public Cloud mCloud;
    /**
     * Returned from onPrepareOptionsMenu, so false hides the options menu.
     */
    public boolean mShowMenu = true;
    /**
     * Holds a two-pane selection made while the registered listener consumed Back; onBackPressed
     * loads it later.
     */
    private TypeQasidahList mPendingQasidah = null;
    private Dialog mDestroyDialog;
    /**
     * Reset to 0 whenever a qasidah is selected.
     */
    public long mEditorRefreshId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sets the default locale and the resource configuration from the saved "lang" index.
        applyLanguage();

        // Loaded before any NativeRenderer is created or used.
        System.loadLibrary("render");

        mDatabase = new QasidahDatabase(this);

        mFontCinzel = Typeface.createFromAsset(getAssets(), "fonts/cinzel.regular.ttf");

        mTitleRenderer = new NativeRenderer();
        mLyricRenderer = new NativeRenderer();

        mAdmin = false;

        // One try covers both font loads and the admin check, so an IOException from a font skips
        // the admin check and leaves mAdmin false.
        try {
            mTitleRenderer.loadFont(getAssets().open("fonts/andlso.ttf"));
            mLyricRenderer.loadFont(getAssets().open("fonts/ScheherazadeRegOT.ttf"));

            final SharedPreferences settings = getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
            // The base directory defaults to the external storage root until the walkthrough's
            // storage step saves audioLocation.
            String settingsDownloadPath = settings.getString("audioLocation",
                    Environment.getExternalStorageDirectory().toString());
            settingsDownloadPath += "/jalnebex/qasidah";

            // For example, with the default location this is <external
            // storage>/jalnebex/qasidah/admin.
            File adminFile = new File(settingsDownloadPath, "admin");

            if (adminFile.exists()) {
                FileInputStream fis = new FileInputStream(adminFile);
                // Reads as many bytes as the constant has characters. A shorter file fails the
                // length check, while a longer file is accepted if its first bytes match.
                byte[] in = new byte[ADMIN_PASS.length()];

                if (fis.read(in) == in.length) {
                    if(new String(in, "UTF-8").contentEquals(ADMIN_PASS)) {
                        mAdmin = true;
                    }
                }

                fis.close();
            }
        }
        catch (IOException e) {
            Log.e("Load", e.getMessage());
        }

        // Which layout variant was inflated decides the mode, and that mode is used everywhere
        // later.
        mLargeLayout = (findViewById(R.id.fragment_container) == null);

        // refreshTheme colors fraDivider and is called only in two-pane mode, here and from
        // onActivityResult.
        if (mLargeLayout) {
            refreshTheme();
        }

        // On a fresh start the fragments are created here; after recreation the fragment manager
        // restores them, so only the Cloud reference has to be recovered.
        if (savedInstanceState == null) {
            mCloud = new Cloud();
            ListFragment fragList = new ListFragment();

            // Cloud is added by tag with no container, in its own transaction before the layout
            // fragments.
            getSupportFragmentManager().beginTransaction()
                    .add(mCloud, FRAG_CLOUD)
                    .commit();

            // Cloud gets the activity reference here and after recreation; onDestroy clears it
            // with null.
            mCloud.setActivity(this);

            if (!mLargeLayout) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragList, FRAG_LIST)
                        .commit();
            }
            else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                DetailFragment fragDetail = new DetailFragment();

                ft.replace(R.id.fragListContainer, fragList, FRAG_LIST)
                  .replace(R.id.fragDetailContainer, fragDetail, FRAG_DETAIL)
                  .commit();
            }
        }
        else {
            mCloud = ((Cloud) getSupportFragmentManager().findFragmentByTag(FRAG_CLOUD));

            mCloud.setActivity(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start. Each step is skipped once its flag is saved, so after the
        // walkthrough this call only performs checkUpdate.
        showWelcomeWalkthrough();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a walkthrough dialog that is still open so its window does not outlive the
        // activity.
        if (mDestroyDialog != null) {
            mDestroyDialog.dismiss();
            mDestroyDialog = null;
        }

        // Releases in reverse of onCreate: Cloud loses its activity reference, the native fonts
        // are freed and the database is closed.
        mCloud.setActivity(null);
        mTitleRenderer.destroyFont();
        mLyricRenderer.destroyFont();
        mDatabase.closeDatabase();
        super.onDestroy();
    }

    private void checkUpdate() {
        final SharedPreferences settings = getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
        final boolean autoUpdate = settings.getBoolean("autoUpdate", true);

        if (autoUpdate) {
            String lastUpdate = mDatabase.getLastChecked();
            // The current time is formatted and parsed back through the same AcsDate conversions
            // as the stored value, so both Dates come from one format.
            String curTime = QasidahDatabase.DateToAcsDate(null);

            Date dLastUpdate = QasidahDatabase.AcsDateToDate(lastUpdate);
            Date dCurTime = QasidahDatabase.AcsDateToDate(curTime);

            long diff = dCurTime.getTime() - dLastUpdate.getTime();

            /* Auto-check for updates every 6 hours */
            diff = diff / 1000 / 60;
            // diff is now in minutes. A last check 7 hours ago gives 420 > 360 and downloads;
            // exactly 6 hours (360) does not.
            if (diff > 6 * 60) {
                mCloud.downloadQasidah(mAdmin, mDatabase);
            }
        }
    }

    /**
     * Shows at most one dialog per call: the first step whose "welcome..." flag is still unset.
     * Each choice saves its flag and value, then calls this method again, so the steps run in
     * order: language, updates, keep-on, playback finish, bitrate, storage location, initial
     * download. When all are done, checkUpdate runs. mDestroyDialog tracks the open dialog so
     * onDestroy can dismiss it.
     */
    private void showWelcomeWalkthrough() {
        final SharedPreferences settings = getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        AlertDialog.Builder builder;

        if (settings.getBoolean("welcomeLang", false) == false) {
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.welcome_choose_lang)
                    .setItems(R.array.languages, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("welcomeLang", true);
                            editor.putInt("lang", which);
                            editor.commit();

                            // Cleared because the dialog is closed here; onDestroy only dismisses
                            // a dialog it still references.
                            mDestroyDialog = null;
                            dialog.dismiss();

                            // Changing the language restarts the activity by finishing it and
                            // relaunching its intent, so all views are rebuilt in the new locale.
                            // The next start continues with the updates step.
                            applyLanguage();
                            finish();
                            startActivity(getIntent());
                        }
                    });

            mDestroyDialog = builder.create();
            mDestroyDialog.show();
        }
        else if (settings.getBoolean("welcomeUpdate", false) == false) {
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.welcome_updates)
                    .setSingleChoiceItems(R.array.updates, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("welcomeUpdate", true);
                            // Only the second item enables autoUpdate; checkUpdate treats an
                            // unsaved value as true.
                            editor.putBoolean("autoUpdate", (which == 1));
                            editor.commit();

                            mDestroyDialog = null;
                            dialog.dismiss();
                            showWelcomeWalkthrough();
                        };
                    });

            mDestroyDialog = builder.create();
            mDestroyDialog.show();
        }
        else if (settings.getBoolean("welcomeKeepOn", false) == false) {
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.welcome_keep_on)
                    .setSingleChoiceItems(R.array.noyes, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("welcomeKeepOn", true);
                            editor.putBoolean("stayAwake", (which == 1));
                            editor.commit();

                            mDestroyDialog = null;
                            dialog.dismiss();
                            showWelcomeWalkthrough();
                        };
                    });

            mDestroyDialog = builder.create();
            mDestroyDialog.show();
        }
        else if (settings.getBoolean("welcomeAudioFinish", false) == false) {
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.welcome_audio_finish)
                    .setSingleChoiceItems(R.array.playback_finished, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("welcomeAudioFinish", true);
                            // Stores the chosen item's index, not its text.
                            editor.putInt("playbackFinish", which);
                            editor.commit();

                            mDestroyDialog = null;
                            dialog.dismiss();
                            showWelcomeWalkthrough();
                        };
                    });

            mDestroyDialog = builder.create();
            mDestroyDialog.show();
        }
        else if (settings.getBoolean("welcomeAudioBitrate", false) == false) {
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.welcome_audio_quality)
                    .setSingleChoiceItems(R.array.bitrate, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("welcomeAudioBitrate", true);
                            // Stores the chosen bitrate item's index.
                            editor.putInt("audioBitrate", which);
                            editor.commit();

                            mDestroyDialog = null;
                            dialog.dismiss();
                            showWelcomeWalkthrough();
                        };
                    });

            mDestroyDialog = builder.create();
            mDestroyDialog.show();
        }
        else {
            // With no storage entries, both the location step and the download step are skipped
            // and checkUpdate runs.
            final List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

            if (settings.getBoolean("welcomeAudioLocation", false) == false
                    && storageList.size() != 0) {
                builder = new AlertDialog.Builder(this);
                final CharSequence listArray[] = new CharSequence[storageList.size()];
                // Preselects the entry equal to the saved audioLocation, or else the first entry.
                int sel = 0;

                for (int i = 0; i < storageList.size(); i++) {
                    listArray[i] = storageList.get(i).path;

                    if (settings.getString("audioLocation", "").contentEquals(listArray[i])) {
                        sel = i;
                    }
                }

                builder.setTitle(R.string.welcome_audio_location)
                        .setSingleChoiceItems(listArray, sel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editor.putBoolean("welcomeAudioLocation", true);
                                // Stores the path text; onCreate appends /jalnebex/qasidah to it
                                // when looking for the admin file.
                                editor.putString("audioLocation", listArray[which].toString());
                                editor.commit();

                                mDestroyDialog = null;
                                dialog.dismiss();
                                showWelcomeWalkthrough();
                            };
                        });

                mDestroyDialog = builder.create();
                mDestroyDialog.show();
            }
            else if(settings.getBoolean("welcomeAudioDownload", false) == false
                    && storageList.size() != 0) {
                builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.welcome_audio_download)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editor.putBoolean("welcomeAudioDownload", true);
                                editor.commit();

                                mDestroyDialog = null;
                                dialog.dismiss();
                                // Downloads into the same <location>/jalnebex/qasidah directory
                                // that onCreate uses. settings is read again here, so the location
                                // saved in the previous step applies.
                                mCloud.downloadBoth(settings.getString("audioLocation",
                                        Environment.getExternalStorageDirectory().toString()) + "/jalnebex/qasidah",
                                        mDatabase);
                            };
                        }).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining also sets the flag, so the prompt never returns;
                                // neither button leads on to checkUpdate during this start.
                                editor.putBoolean("welcomeAudioDownload", true);
                                editor.commit();
                            };
                        });

                mDestroyDialog = builder.create();
                mDestroyDialog.show();
            }
            else {
                checkUpdate();
            }
        }
    }

    /**
     * loadQasidah passes id 0 for a new qasidah. In single-pane mode the editor goes onto the back
     * stack so Back returns to the previous screen; in two-pane mode it replaces the detail pane
     * in place.
     */
    public void loadEditor(long id) {
        if (mLargeLayout) {
            loadEditorTablet(id);
        }
        else {
            EditorFragment fragEditor = EditorFragment.newInstance(id, mAdmin);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.fragment_container, fragEditor);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    private void loadEditorTablet(long id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        EditorFragment fragEditor = EditorFragment.newInstance(id, mAdmin);

        ft.replace(R.id.fragDetailContainer, fragEditor);
        ft.commit();
    }

    private void loadQasidah(TypeQasidahList q) {
        // The "new_qasidah" filename marks the entry that opens an empty editor instead of a
        // detail view; a null Filename takes the detail branch.
        if (q.Filename != null && q.Filename.contentEquals("new_qasidah")) {
            loadEditor(0);
        }
        else {
            DetailFragment fragDetail = DetailFragment.newInstance(q.RomanTitle, q.Filename, q.Id);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.fragment_container, fragDetail, FRAG_DETAIL);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    private void loadQasidahTablet(TypeQasidahList q) {
        // Reset here too because onBackPressed calls this method directly for a pending selection.
        mEditorRefreshId = 0;
        if (q.Filename != null && q.Filename.contentEquals("new_qasidah")) {
            loadEditorTablet(0);
        }
        else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // An existing tagged detail fragment is reused and given the new content; a new one is
            // created only when none is found.
            DetailFragment fragDetail = ((DetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(FRAG_DETAIL));

            if (fragDetail == null) {
                fragDetail = DetailFragment.newInstance(q.RomanTitle, q.Filename, q.Id);
            }
            else {
                fragDetail.loadQasidah(q.RomanTitle, q.Filename, q.Id);
            }

            ft.replace(R.id.fragDetailContainer, fragDetail, FRAG_DETAIL);
            ft.commit();
        }
    }

    public void onQasidahListSelected(TypeQasidahList q){
        mEditorRefreshId = 0;

        if(!mLargeLayout) {
            loadQasidah(q);
        }
        else {
            // The listener is asked first. If it consumes Back, the selection waits in
            // mPendingQasidah and the detail pane is not replaced yet.
            if (mOnBackPressedListener != null && mOnBackPressedListener.onBackPressed()) {
                mPendingQasidah = q;
            }
            else {
                loadQasidahTablet(q);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The result from super is ignored; mShowMenu alone decides whether the menu shows.
        return mShowMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;
        Fragment frag = null;

        // In two-pane mode, settings and about open in a separate FragmentActivity that receives
        // the menu id, and control comes back through onActivityResult. In single-pane mode they
        // are swapped into fragment_container on the back stack.
        if(mLargeLayout && (id == R.id.action_settings || id == R.id.action_about)) {
            Intent i = new Intent(this, FragmentActivity.class);
            i.putExtra("id", id);
            startActivityForResult(i, 0);
        }
        else {
            switch(id) {
                case R.id.action_settings:
                    frag = new PrefsFragment();
                    break;
                case R.id.action_about:
                    frag = new AboutFragment();
                    break;
            }

            if (frag != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.fragment_container, frag);
                ft.addToBackStack(null);
                ft.commit();
            }
            else {
                // Any other item falls through to the default handling.
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Detaching and reattaching every attached fragment in one transaction rebuilds their
        // views, so changes made in the other activity appear; refreshTheme then recolors the
        // divider.
        if (mLargeLayout) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            for (Fragment fragment : getSupportFragmentManager().getFragments()){
                if (fragment != null && !fragment.isDetached()) {
                    ft.detach(fragment).attach(fragment);
                }
            }

            ft.commit();
            refreshTheme();
        }
    }

    public void onBackPressed() {
        // A pending two-pane selection is loaded on the next Back instead of the normal Back
        // handling.
        if (mPendingQasidah != null) {
            loadQasidahTablet(mPendingQasidah);
            mPendingQasidah = null;
        }
        else {
            Fragment fragEditor;

            // In single-pane mode the listener is consulted only while an EditorFragment fills
            // fragment_container; any other screen gets the default Back.
            if (!mLargeLayout) {
                fragEditor = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                if (!(fragEditor instanceof EditorFragment)) {
                    super.onBackPressed();
                    return;
                }
            }

            // Default Back runs when there is no listener or when the listener returns false.
            if (mOnBackPressedListener == null || !mOnBackPressedListener.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Implementations return true to consume Back.
     */
    public interface OnBackPressed {
        public boolean onBackPressed();
    }

    public void refreshTheme() {
        final SharedPreferences settings = getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
        // A theme value that matches none of the branches leaves the divider color unchanged.
        final int theme = settings.getInt("theme", 0);

        FrameLayout fraDivider = (FrameLayout) findViewById(R.id.fraDivider);

        if(theme == TypePrefs.THEME_LIGHT) {
            fraDivider.setBackgroundColor(getResources().getColor(R.color.light_row_divider));
        }
        else if(theme == TypePrefs.THEME_RELAXED) {
            fraDivider.setBackgroundColor(getResources().getColor(R.color.row_divider));
        }
        else if(theme == TypePrefs.THEME_PINK) {
            fraDivider.setBackgroundColor(getResources().getColor(R.color.pink_row_divider));
        }
        else if(theme == TypePrefs.THEME_BLUE) {
            fraDivider.setBackgroundColor(getResources().getColor(R.color.blue_row_divider));
        }
    }

    public void reloadList() {
        ListFragment list = ((ListFragment) getSupportFragmentManager().findFragmentByTag(FRAG_LIST));

        // Reloads only in two-pane mode, and only when the tagged list fragment exists.
        if(mLargeLayout && list != null) {
            list.loadQasidahList();
        }
    }

    private void applyLanguage() {
        SharedPreferences settings = getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
        // The saved index maps to a locale string through TypePrefs.IndexToLocale; the index is 0
        // when unset.
        String sLocale = TypePrefs.IndexToLocale(settings.getInt("lang", 0));
        Locale locale = new Locale(sLocale);
        Locale.setDefault(locale);
        // A fresh Configuration with only the locale set is applied to the application context's
        // resources, with null display metrics.
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Passing null removes the listener, so Back falls back to the default behavior.
     */
    public void setOnBackPressedListener(OnBackPressed listener) {
        mOnBackPressedListener = listener;
    }
}
