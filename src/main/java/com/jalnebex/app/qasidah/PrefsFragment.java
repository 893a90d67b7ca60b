/*
 * Shows the app's settings as switches and drop-down lists, reading and writing them in the
 * private preferences file "qasida-prefs". onCreate builds one adapter per list. onCreateView
 * binds the views to those adapters and selects each one's stored value. onPause writes every
 * value back. The audio storage choice is saved as a path string from a list discovered at run
 * time, and the other lists are saved as positions. While the view exists, the MainActivity host's
 * mShowMenu flag is false; onDestroyView sets it back to true.
 */
package com.jalnebex.app.qasidah;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalnebex.app.qasidah.util.StorageUtils;

import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

public class PrefsFragment extends Fragment {

    private Switch mAutoUpdate;
    private Switch mKeepScreenOn;
    private Switch mVowelSign;
    private Switch mArabicTitle;
    private Spinner mSpinnerLang;
    private Spinner mSpinnerTheme;
    private Spinner mSpinnerAudio;
    private Spinner mSpinnerBitrate;
    private Spinner mSpinnerTranslation;
    private Spinner mSpinnerPlaybackFinish;
    private Spinner mSpinnerKbdLayout;
    private ArrayAdapter<CharSequence> mLanguageAdapter;
    private ArrayAdapter<CharSequence> mThemeAdapter;
    private ArrayAdapter<CharSequence> mTranslationAdapter;
    private ArrayAdapter<CharSequence> mStorageAdapter;
    private ArrayAdapter<CharSequence> mBitrateAdapter;
    private ArrayAdapter<CharSequence> mPlaybackFinishAdapter;
    private ArrayAdapter<CharSequence> mKbdLayoutAdapter;
    /**
     * Storage locations in the same order as mStorageAdapter's entries, so an index in this list
     * is also a spinner position. Both onCreateView and onPause depend on that match.
     */
    private List<StorageUtils.StorageInfo> mStorageList;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Adapters are built once per fragment instance rather than per view, so onCreateView can
        // attach them again each time its view is recreated. onCreateView expects all of them to
        // be non-null already.
        mLanguageAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.languages, R.layout.spinner_item);
        mLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mThemeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.themes, R.layout.spinner_item);
        mThemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTranslationAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.translation, R.layout.spinner_item);
        mTranslationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adapter to manage list of storage
        mStorageList = StorageUtils.getStorageList();
        // Unlike the other lists, this one has no array resource. It is filled with the path
        // strings of the storage locations found when the fragment is created.
        mStorageAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.spinner_item);
        mStorageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(StorageUtils.StorageInfo storageInfo : mStorageList)
            mStorageAdapter.add(storageInfo.path);

        mBitrateAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.bitrate, R.layout.spinner_item);
        mBitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mPlaybackFinishAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.playback_finished, R.layout.spinner_item);
        mPlaybackFinishAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mKbdLayoutAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.kbd_layout, R.layout.spinner_item);
        mKbdLayoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tell the MainActivity not to show its menu while preferences are open
        if(getActivity() instanceof MainActivity) {
            MainActivity mainActivity =  (MainActivity)getActivity();
            // onDestroyView resets this flag, so the menu stays hidden only while the preferences
            // view exists.
            mainActivity.mShowMenu = false;
        }
        View root = inflater.inflate(R.layout.fragment_prefs, container, false);

        mAutoUpdate = (Switch)root.findViewById(R.id.switchAutoUpdate);
        mArabicTitle = (Switch)root.findViewById(R.id.switchArabicTitle);
        mKeepScreenOn = (Switch)root.findViewById(R.id.switchScreenOn);
        mVowelSign = (Switch)root.findViewById(R.id.switchVowelSign);
        mSpinnerLang = (Spinner)root.findViewById(R.id.spinnerLanguage);
        mSpinnerTheme = (Spinner)root.findViewById(R.id.spinnerTheme);
        mSpinnerTranslation = (Spinner)root.findViewById(R.id.spinnerTranslation);
        mSpinnerAudio = (Spinner)root.findViewById(R.id.spinnerAudio);
        mSpinnerBitrate = (Spinner)root.findViewById(R.id.spinnerBitrate);
        mSpinnerPlaybackFinish = (Spinner)root.findViewById(R.id.spinnerPlayback);
        mSpinnerKbdLayout = (Spinner)root.findViewById(R.id.spinnerKbdLayout);

        mSpinnerLang.setAdapter(mLanguageAdapter);
        mSpinnerTheme.setAdapter(mThemeAdapter);
        mSpinnerTranslation.setAdapter(mTranslationAdapter);
        mSpinnerAudio.setAdapter(mStorageAdapter);
        mSpinnerBitrate.setAdapter(mBitrateAdapter);
        mSpinnerPlaybackFinish.setAdapter(mPlaybackFinishAdapter);
        mSpinnerKbdLayout.setAdapter(mKbdLayoutAdapter);

        // read-out Preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);

        // When a key has never been written, these defaults apply: auto update and vowel signs on,
        // Arabic title and keep-screen-on off.
        mAutoUpdate.setChecked(prefs.getBoolean("autoUpdate", true));
        mArabicTitle.setChecked(prefs.getBoolean("arabicTitle", false));
        mKeepScreenOn.setChecked(prefs.getBoolean("stayAwake", false));
        mVowelSign.setChecked(prefs.getBoolean("vowelsign", true));
        // Spinner values are stored as positions in their resource arrays. Reordering or inserting
        // entries in an array changes which item an existing saved value selects.
        mSpinnerLang.setSelection(prefs.getInt("lang", 0));
        mSpinnerTheme.setSelection(prefs.getInt("theme", 0));
        // This default is the position TypePrefs reports for the given code rather than a fixed
        // index.
        mSpinnerTranslation.setSelection(prefs.getInt("translation",
                TypePrefs.TranslationToIndex("MY")));
        // The default bitrate is position 1, the second entry in the bitrate array.
        mSpinnerBitrate.setSelection(prefs.getInt("audioBitrate", 1));
        mSpinnerPlaybackFinish.setSelection(prefs.getInt("playbackFinish", 0));
        mSpinnerKbdLayout.setSelection(prefs.getInt("kbdLayout", 0));

        // Get local Path to Audio-Contents directory (preferences)
        int storageIndex = 0;
        // The stored location is a path, not an index, so it stays correct if the set of storages
        // changes order between runs.
        String audioPath = prefs.getString("audioLocation", Environment.getExternalStorageDirectory().toString());
        // The adapter was filled from mStorageList in the same order, so the list index is also
        // the spinner position. Paths are compared ignoring case, and the default is the external
        // storage directory. A location that is not in the list (a removed card) selects the first.
        for(StorageUtils.StorageInfo storageInfo : mStorageList) {
            if( storageInfo.path.compareToIgnoreCase(audioPath) == 0 )
                break;
            ++storageIndex;
        }
        // With two locations and no match, storageIndex ends at 2, which equals the list size, so
        // position 0 is chosen. A match on the second location stops the loop at 1.
        mSpinnerAudio.setSelection(storageIndex < mStorageList.size() ? storageIndex : 0);

        return root;
    }

    @Override
    public void onDestroyView() {
        // The flag is restored before the superclass tears the view down, undoing what
        // onCreateView set.
        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).mShowMenu = true;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must use the same file name and keys as onCreateView, or saved values would not be read
        // back.
        SharedPreferences prefs = getActivity().getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("autoUpdate", mAutoUpdate.isChecked());
        editor.putBoolean("arabicTitle", mArabicTitle.isChecked());
        editor.putBoolean("stayAwake", mKeepScreenOn.isChecked());
        editor.putBoolean("vowelsign", mVowelSign.isChecked());
        // Positions are saved as they stand, matching how onCreateView restores them with
        // setSelection.
        editor.putInt("lang", mSpinnerLang.getSelectedItemPosition());
        editor.putInt("theme", mSpinnerTheme.getSelectedItemPosition());
        editor.putInt("translation", mSpinnerTranslation.getSelectedItemPosition());
        editor.putInt("audioBitrate", mSpinnerBitrate.getSelectedItemPosition());
        editor.putInt("playbackFinish", mSpinnerPlaybackFinish.getSelectedItemPosition());
        editor.putInt("kbdLayout", mSpinnerKbdLayout.getSelectedItemPosition());
        try {
            // If the storage list is empty, the spinner has no selection, so the position is -1
            // and get throws. The handler then leaves the previously stored audioLocation
            // unchanged.
            editor.putString("audioLocation", mStorageList.get(mSpinnerAudio.getSelectedItemPosition()).path);

        } catch(IndexOutOfBoundsException iobe) { /* nothing to change */ }

        // commit writes the changes synchronously before onPause returns, so code that reads these
        // preferences afterwards sees the new values.
        editor.commit();
    }
}
