/*
 * Hosts a list editor for one qasidah: a header row (position 0) with titles and metadata, then
 * lyric lines, then a final row that adds new lines. loadQasidah fills AdapterEditor from the
 * local database, or starts a blank qasidah with only a title line when the id is 0. Tapping a
 * text field opens EditorInputActivity. onActivityResult writes the returned text back into the
 * row and field recorded in mCurrentLyricIndex and mCurrentLyricSubIndex just before launch.
 * Long-press selects a row for move and delete menu actions, and mChanged tracks unsaved edits
 * until saveQasidah stores them locally or an upload through Cloud succeeds.
 */
package com.jalnebex.app.qasidah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class EditorFragment extends Fragment {

	/**
	 * These keys serve both for the newInstance arguments and for the state saved in
	 * onSaveInstanceState, so onCreate can read either bundle the same way.
	 */
	private static final String Q_ID = "qasidahId";
	private static final String Q_ADMIN = "asAdmin";

	/**
	 * Local database id. The value 0 means the qasidah is not stored yet; saveQasidah and the
	 * upload listener replace it with the id insertQasidah returns.
	 */
	private long mQasidahId;
	private String mQasidahOnlineId;
	/**
	 * Online id of the qasidah this one was copied from. loadQasidah sets it when a non-admin
	 * opens a locked entry, and it is passed on every save and upload.
	 */
	private String mReferenceOnlineId;
	private boolean mLocked;
	private boolean mChanged;
	/**
	 * The row and field awaiting text from EditorInputActivity. Both must be set before
	 * startActivityForResult, because onActivityResult uses them to pick where the returned string
	 * goes.
	 */
	private int mCurrentLyricIndex;
	private int mCurrentLyricSubIndex;
	/**
	 * True while a row is selected. onPrepareOptionsMenu uses it to swap the save and upload
	 * actions for the move and delete actions.
	 */
	private boolean mShowEditorMenu;
	private boolean mAdmin;
	private ListView mListView;
	private AdapterEditor mEditorAdapter;
	private TextView mInstruction;
	private Cloud mCloud;
	private QasidahDatabase mDb;

	/**
	 * Back key handling happens in three stages: first clear a selection, then ask about unsaved
	 * changes, and only then let the activity leave. Returning true consumes the key.
	 */
	private MainActivity.OnBackPressed mBackPressed = new MainActivity.OnBackPressed() {

		@Override
		public boolean onBackPressed() {

			final MainActivity mainActivity = (MainActivity) getActivity();
			boolean handled = true;

			// A selection is cleared before anything else, so one back press from selection mode
			// leaves the editor open.
			if (mEditorAdapter.getSelectedIndex() != -1) {
				mEditorAdapter.setSelectedIndex(-1);
				mEditorAdapter.notifyDataSetChanged();
				mShowEditorMenu = false;
				mainActivity.supportInvalidateOptionsMenu();
			} else if (mChanged) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setTitle(R.string.str_editor_unsaved);
				builder.setMessage(R.string.str_editor_unsaved_msg);

				builder.setPositiveButton(R.string.str_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// saveQasidah resets mChanged to false. Then, if the activity
								// routes the repeated back press through this listener again, it
								// reaches the last branch and returns false.
								saveQasidah();
								mainActivity.mEditorRefreshId = mQasidahId;
								mainActivity.onBackPressed();
							}
						});

				builder.setNegativeButton(R.string.str_no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Discarding works by clearing the flag, so the repeated back
								// press below falls through to leaving without saving.
								mChanged = false;
								mainActivity.mEditorRefreshId = mQasidahId;
								mainActivity.onBackPressed();
							}
						});

				builder.setNeutralButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();

			} else {

				// mEditorRefreshId is set on every exit path, so the activity knows which qasidah
				// was being edited.
				mainActivity.mEditorRefreshId = mQasidahId;
				handled = false;

			}

			return handled;
		}
	};

	private AdapterEditor.OnEditorUserInteraction mUserInteraction = new AdapterEditor.OnEditorUserInteraction() {

		@Override
		public boolean onLongClick(int position) {

			MainActivity mainActivity = (MainActivity) getActivity();
			boolean handled = false;
			int oldIndex = mEditorAdapter.getSelectedIndex();

			// Position 0 is the header row and cannot be selected, so the long press is reported
			// as unhandled.
			if (position != 0) {
				// A long press on the final add row becomes a press on the current selection,
				// which then toggles off. For example, with row 3 selected, position becomes 3,
				// equals oldIndex, and the selection turns into -1. With nothing selected, it
				// stays -1.
				if (position == mEditorAdapter.getCount() - 1) {
					position = oldIndex;
				}

				if (position != oldIndex) {
					oldIndex = position;
				} else {
					oldIndex = -1;
				}

				// The menu shows only if the adapter reports a real selection back, so the return
				// value of setSelectedIndex drives the menu mode.
				mShowEditorMenu = mEditorAdapter.setSelectedIndex(oldIndex) != -1;
				mainActivity.supportInvalidateOptionsMenu();
				handled = true;
			}

			return handled;
		}

		@Override
		public void onTextClick(int position, int field, View v) {

			TypeQasidah data = (TypeQasidah) mListView
					.getItemAtPosition(position);

			String s;
			Intent i = null;
			mInstruction.setVisibility(View.GONE);

			if (data != null) {

				// Header fields map as follows: 0 to 2 are the three title texts, and 3 to 6 are
				// source, contributor, audio source and audio name. Only field 0 opens the Arabic
				// keyboard.
				if (position == 0) {
					if (field == 0) {
						s = data.Text1;
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ARABIC, s);
					} else if (field == 1) {
						s = data.Text2;
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					} else if (field == 2) {
						s = data.Text3;
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					} else if (field == 3) {
						s = mEditorAdapter.getQasidahSource();
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					} else if (field == 4) {
						s = mEditorAdapter.getContributor();
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					} else if (field == 5) {
						s = mEditorAdapter.getAudioSource();
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					} else if (field == 6) {
						s = mEditorAdapter.getAudioName();
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					}

					mCurrentLyricIndex = position;
					mCurrentLyricSubIndex = field;

					startActivityForResult(i, 0);

				} else {

					// On lyric rows, field 0 is the main text. Fields 1 and 2 are the MY and EN
					// translations, except on title-type rows, where they are Text2 and Text3.
					if (field == 0) {
						s = data.Text1;
					} else if (field == 1) {
						if (data.Type == TypeQasidah.TYPE_TITLE) {
							s = data.Text2;
						} else {
							s = data.Translation.get(TypeQasidah.LANG_MY);
						}
					} else {
						if (data.Type == TypeQasidah.TYPE_TITLE) {
							s = data.Text3;
						} else {
							s = data.Translation.get(TypeQasidah.LANG_EN);
						}
					}

					// The Arabic input is used only for the main text of rows drawn with typeface
					// 1 or of title rows; everything else gets Roman input.
					if (field == 0
							&& (data.Typeface == 1 || data.Type == TypeQasidah.TYPE_TITLE)) {
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ARABIC, s);
					} else {
						i = EditorInputActivity.newInstance(getActivity(),
								EditorInputActivity.INPUT_ROMAN, s);
					}

					mCurrentLyricIndex = position;
					mCurrentLyricSubIndex = field;

					startActivityForResult(i, 0);

				}
			}

		}
	};

	private AdapterView.OnItemClickListener mListClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Only the final row reacts to a click: it offers a choice of line type from
			// R.array.lyric_in and appends a line of that type.
			if (position == mEditorAdapter.getCount() - 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.str_editor_lyric_in).setItems(
						R.array.lyric_in, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								TypeQasidah data = new TypeQasidah();
								Intent i = null;
								// A new line's text always goes into Text1, so the field index is
								// reset to 0 before input opens.
								mCurrentLyricSubIndex = 0;

								switch (which) {
								case 0:
									i = EditorInputActivity.newInstance(
											getActivity(),
											EditorInputActivity.INPUT_ARABIC, "");
									data.Type = TypeQasidah.TYPE_1COL;
									data.Typeface = 1;
									
									break;
								case 1:
									i = EditorInputActivity.newInstance(
											getActivity(),
											EditorInputActivity.INPUT_ROMAN, "");
									data.Type = TypeQasidah.TYPE_1COL;
									data.Typeface = 0;
									break;
								case 2:
									// A separator needs no text, so no input activity is started
									// and the line is only appended.
									data.Type = TypeQasidah.TYPE_SEPARATOR;
									break;
								default:
									break;
								}

								if (i != null) {
									startActivityForResult(i, 0);
								}

								// The index addNewLine returns becomes the target for the pending
								// result. The result arrives only after this handler has finished,
								// so the order with startActivityForResult does not matter.
								mCurrentLyricIndex = mEditorAdapter
										.addNewLine(data);
								mChanged = true;

							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

		}
	};

	AdapterView.OnItemLongClickListener mListLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			return mUserInteraction.onLongClick(position);
		}

	};

	private Cloud.OnTaskFinishedListener mTaskFinishedListener = new Cloud.OnTaskFinishedListener() {
		@Override
		public void onTaskFinished(Object object) {

			String message;
			
			// Cloud reports failure as a String message or null, and success as a
			// TypeQasidahDatabase. A null result gets a generic error text.
			if (object instanceof String || object == null) {

				if (object == null) {
					message = getString(R.string.str_editor_unknown_error); 
				} else {
					message = (String) object;	
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.str_editor_error);
				builder.setMessage(getString(R.string.str_error) + " " + message);
				builder.setNeutralButton(R.string.str_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});

				AlertDialog dialog = builder.create();
				dialog.show();
			} else {

				TypeQasidahDatabase qasidahDb = (TypeQasidahDatabase) object;
				mQasidahOnlineId = qasidahDb.OnlineId;

				// After a successful upload, the server's online id, audio name, approval flag and
				// last-updated value are saved locally with the current editor content. The local
				// id is then refreshed from insertQasidah.
				mQasidahId = mDb.insertQasidah(mQasidahId,
						mQasidahOnlineId, mEditorAdapter.getTitleArab(),
						mEditorAdapter.getTitleLatin(),
						mEditorAdapter.compileData(),
						mEditorAdapter.getContributor(),
						mEditorAdapter.getQasidahSource(),
						mEditorAdapter.getAudioSource(),
						qasidahDb.AudioName, qasidahDb.Approved, true,
						mLocked, qasidahDb.LastUpdated, mReferenceOnlineId);
				
				mChanged = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setTitle(R.string.str_editor_upload_success);
				builder.setMessage(R.string.str_editor_upload_success_msg);

				builder.setNeutralButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();

			}

		}
	};

	public EditorFragment() {
	}

	/**
	 * Creates the fragment with its arguments. An id of 0 opens a blank qasidah, and asAdmin
	 * switches the menu to approve and disapprove.
	 */
	public static EditorFragment newInstance(long qasidahId, boolean asAdmin) {
		EditorFragment e = new EditorFragment();

		Bundle b = new Bundle();
		b.putLong(Q_ID, qasidahId);
		b.putBoolean(Q_ADMIN, asAdmin);

		e.setArguments(b);

		return e;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes, so the adapter and edit state
		// survive without loading again. A saved bundle is used only when the fragment is
		// recreated from it.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		mEditorAdapter = new AdapterEditor(getActivity().getApplicationContext());

		// Admin mode is read before loadQasidah because loading a locked qasidah depends on it.
		// setAdmin follows on the adapter.
		if (savedInstanceState != null) {
			mAdmin = savedInstanceState.getBoolean(Q_ADMIN, false);
			loadQasidah(savedInstanceState.getLong(Q_ID));
			mEditorAdapter.setAdmin(mAdmin);
		} else if (getArguments() != null) {
			mAdmin = getArguments().getBoolean(Q_ADMIN, false);
			loadQasidah(getArguments().getLong(Q_ID));
			mEditorAdapter.setAdmin(mAdmin);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved id can be 0 after a locked entry was turned into a copy, so a restore then
		// loads a blank qasidah rather than the original.
		outState.putLong(Q_ID, mQasidahId);
		outState.putBoolean(Q_ADMIN, mAdmin);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_editor, container, false);

		MainActivity mainActivity = (MainActivity) getActivity();

		// Cloud and database references are taken from the activity here. loadQasidah runs earlier
		// in onCreate and therefore reads mainActivity.mDatabase directly instead of mDb.
		mCloud = mainActivity.mCloud;
		mDb = mainActivity.mDatabase;
		mainActivity.setOnBackPressedListener(mBackPressed);

		mEditorAdapter.setFont(mainActivity.mLyricRenderer);
		mEditorAdapter.setUserInteractionListener(mUserInteraction);

		mListView = (ListView) v.findViewById(R.id.listView);
		mListView.setAdapter(mEditorAdapter);
		mListView.setOnItemClickListener(mListClick);
		mListView.setOnItemLongClickListener(mListLongClick);

		mInstruction = (TextView) v.findViewById(R.id.textView);
		// The instruction shows while the list has two rows or fewer, such as a title row and the
		// add row only. onTextClick hides it once the user starts editing.
		mInstruction
				.setVisibility(mListView.getCount() > 2 ? View.GONE : View.VISIBLE);

		return v;
	}

	@Override
	public void onDestroyView() {
		MainActivity mainActivity = (MainActivity) getActivity();
		// Unregisters the back listener so the activity stops calling into a fragment whose views
		// are gone.
		mainActivity.setOnBackPressedListener(null);

		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		inflater.inflate(R.menu.editor, m);
	}

	@Override
	public void onPrepareOptionsMenu(Menu m) {

		// Selection mode shows only move and delete. Otherwise save shows, plus upload for normal
		// users or approve and disapprove for admins.
		if (m != null) {
			MenuItem item;

			item = m.findItem(R.id.action_movedown);
			if (item != null) {
				item.setVisible(mShowEditorMenu);
			}

			item = m.findItem(R.id.action_moveup);
			if (item != null) {
				item.setVisible(mShowEditorMenu);
			}

			item = m.findItem(R.id.action_delete);
			if (item != null) {
				item.setVisible(mShowEditorMenu);
			}

			item = m.findItem(R.id.action_save);
			if (item != null) {
				item.setVisible(!mShowEditorMenu);
			}

			item = m.findItem(R.id.action_upload);
			if (item != null) {
				item.setVisible(!mShowEditorMenu && !mAdmin);
			}

			item = m.findItem(R.id.action_disapprove);
			if (item != null) {
				item.setVisible(!mShowEditorMenu && mAdmin);
			}

			item = m.findItem(R.id.action_approve);
			if (item != null) {
				item.setVisible(!mShowEditorMenu && mAdmin);
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		int id = item.getItemId();

		int editIndex = mEditorAdapter.getSelectedIndex();
		final MainActivity mainActivity = (MainActivity) getActivity();

		switch (id) {

		case R.id.action_save:

			saveQasidah();

			break;

		case R.id.action_upload:
		// Disapprove shares the upload path with publish set to false; only approve uploads with
		// publish set to true.
		case R.id.action_disapprove:

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.str_editor_upload)
					.setMessage(R.string.str_editor_upload_msg)
					.setNeutralButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							})
					.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									uploadQasidah(false);
								}
							});

			AlertDialog dialog = builder.create();
			dialog.show();

			break;

		case R.id.action_approve:

			builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.str_editor_upload)
					.setMessage(R.string.str_editor_upload_msg)
					.setNeutralButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							})
					.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									uploadQasidah(true);
								}
							});

			dialog = builder.create();
			dialog.show();

			break;

		default:
			// Move and delete need a selected row. Without one, the item is reported as unhandled
			// so other handlers can take it.
			if (editIndex != -1) {
				switch (id) {
				case R.id.action_delete:
					mEditorAdapter.deleteItem(editIndex);
					mEditorAdapter.setSelectedIndex(-1);
					mShowEditorMenu = false;
					mainActivity.supportInvalidateOptionsMenu();
					mChanged = true;
					break;
				case R.id.action_movedown:
					// The selection follows the moved item only when the adapter reports the move
					// happened. For example, moving row 4 down selects row 5.
					if (mEditorAdapter.moveItemDown(editIndex)) {
						mEditorAdapter.setSelectedIndex(editIndex + 1);
						mChanged = true;
					}
					break;
				case R.id.action_moveup:
					if (mEditorAdapter.moveItemUp(editIndex)) {
						mEditorAdapter.setSelectedIndex(editIndex - 1);
						mChanged = true;
					}
					break;
				default:
					handled = false;
					break;
				}
			} else {
				handled = false;
			}
			break;
		}

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the only one this fragment starts activities with. A cancelled input
		// leaves the row and mChanged untouched.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			TypeQasidah edit = (TypeQasidah) mEditorAdapter
					.getItem(mCurrentLyricIndex);
			String s = data.getCharSequenceExtra(EditorInputActivity.INPUT_DATA).toString();

			// The header row stores fields 0 to 2 in the item itself and fields 3 to 6 through
			// adapter setters, the same mapping onTextClick used when it launched the input.
			if (mCurrentLyricIndex == 0) {
				switch (mCurrentLyricSubIndex) {
				case 0:
					edit.Text1 = s;
					break;
				case 1:
					edit.Text2 = s;
					break;
				case 2:
					edit.Text3 = s;
					break;
				case 3:
					mEditorAdapter.setQasidahSource(s);
					break;
				case 4:
					mEditorAdapter.setContributor(s);
					break;
				case 5:
					mEditorAdapter.setAudioSource(s);
					break;
				case 6:
					mEditorAdapter.setAudioName(s);
					break;
				}

			} else {
				switch (mCurrentLyricSubIndex) {
				case 0:
					edit.Text1 = s;
					break;
				case 1:
					// Fields 1 and 2 of any row past the header are written as the MY and EN
					// translations.
					edit.Translation.put(TypeQasidah.LANG_MY, s);
					break;
				case 2:
					edit.Translation.put(TypeQasidah.LANG_EN, s);
					break;
				}
			}

			mChanged = true;
			mEditorAdapter.notifyDataSetChanged();

		}

	}

	private void loadQasidah(long qasidahId) {

		MainActivity mainActivity;
		TypeQasidahDatabase q;
		TypeQasidah data;

		mQasidahId = qasidahId;
		String[] lines;

		// Id 0 starts a new qasidah with one title line and no reference or lock.
		if (qasidahId == 0) {
			data = new TypeQasidah();
			data.Type = TypeQasidah.TYPE_TITLE;
			mEditorAdapter.addNewLine(data);
			mReferenceOnlineId = null;
			mLocked = false;
		} else {
			mainActivity = (MainActivity) getActivity();
			q = mainActivity.mDatabase.getQasidah(qasidahId);

			if (q != null) {

				mQasidahOnlineId = q.OnlineId;
				mReferenceOnlineId = q.ReferenceOnlineId;
				mLocked = q.Locked;

				mEditorAdapter.setMetadata(q.Source, q.Contributor,
						q.AudioSource, q.AudioName);

				if (q.Data != null) {
					// Stored data holds one line per CRLF-separated entry, and each entry is
					// handed to the adapter in order.
					lines = q.Data.split("\\r\\n");
					for (String s : lines) {
						mEditorAdapter.insertData(s);
					}
				}

				// a locked qasidah is edited by non-admins as a new copy referencing the original
				if (q.Locked && !mAdmin) {
					mReferenceOnlineId = mQasidahOnlineId;
					mLocked = false;
					mQasidahId = 0;
					mQasidahOnlineId = null;
				}

			}
		}
	}

	/**
	 * A line count of exactly one is refused with an empty-qasidah dialog. Otherwise the listener
	 * is set before the upload starts, so the result reaches mTaskFinishedListener.
	 */
	private void uploadQasidah(boolean publish) {

		if (mEditorAdapter.getLineCount() == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.str_editor_empty);
			builder.setMessage(R.string.str_editor_empty);
			builder.setNeutralButton(R.string.str_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

		} else {
			mCloud.setOnTaskFinishedListener(mTaskFinishedListener);
			mCloud.uploadQasidah(mQasidahOnlineId,
					mEditorAdapter.getContributor(),
					mEditorAdapter.getQasidahSource(),
					mEditorAdapter.getAudioSource(),
					mEditorAdapter.getAudioName(), mEditorAdapter.compileData(),
					mReferenceOnlineId, publish);
		}

	}

	private void saveQasidah() {
		// The local save passes false for the two flags that the upload listener fills from the
		// server, and null for its last-updated value. The returned id replaces mQasidahId, so
		// later saves go to the same record.
		mQasidahId = mDb.insertQasidah(mQasidahId, mQasidahOnlineId,
				mEditorAdapter.getTitleArab(), mEditorAdapter.getTitleLatin(),
				mEditorAdapter.compileData(), mEditorAdapter.getContributor(),
				mEditorAdapter.getQasidahSource(),
				mEditorAdapter.getAudioSource(), mEditorAdapter.getAudioName(),
				false, false, mLocked, null, mReferenceOnlineId);
		
		mChanged = false;
		MainActivity mainActivity = (MainActivity) getActivity();
		// The activity list is reloaded at once so the saved qasidah shows up there.
		mainActivity.reloadList();
		Toast.makeText(mainActivity, R.string.str_editor_saved,
				Toast.LENGTH_SHORT).show();

	}

}
