/*
 * Hosts a card game behind a menu. The activity starts on the menu view and, once a game is loaded
 * or started, adds a game view to a ViewChanger and animates to it. On a fresh start a delayed
 * handler message shows an about, new-version or resume-autosave dialog. Loading a game calls back
 * onLoadedGame, which runs the game view, possibly after an interstitial ad. Dialogs are the
 * managed kind: onCreateDialog builds them by id, and some ids only run an action and return null.
 * The ad fields are shared by showInterstitialAd, the ad listener and the ad error dialog, which
 * together decide whether a game start or a new deal waits for an ad to close.
 */
package com.welvavik.preferance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.welvavik.ads.AdMobManager;
import com.welvavik.cards.GameView;
import com.welvavik.util.CrashSystem;
import com.welvavik.util.FileUtil;
import com.welvavik.util.UI_Util;
import com.welvavik.util.ViewStagedAnimator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreferanceActivity
	extends Activity
	implements ActivityCompat.OnRequestPermissionsResultCallback, PrefGameView.OnLoadedListener,
	PrefGameLogicBase.OnNewDealListener
{
	public static final int GAME_VERSION_10907 = 10907;
	public static final int MSG_SHOW_DIALOG = 1;

	/**
	 * True between onResume and onPause; a game view created while this is true is resumed at once
	 * so it matches the activity's state.
	 */
	private boolean mIsResumed = false;

	/**
	 * Created in the constructor so the field can be final; it holds the activity only through a
	 * weak reference, so delayed dialog messages do not keep a destroyed activity reachable.
	 */
	private final PreferanceActivityHandler mHandler;
	private PrefMenuView mPrefMenuView;
	private PrefGameView mPrefGameView = null;
	private ViewChanger mViewChanger;

	/**
	 * Guard against a second start, since the autosave prompt, the load dialog, load callbacks and
	 * ad callbacks can all lead to startPreferanceGameView. Cleared by PopView once the game view
	 * is removed, and forced false by NO_DIALOG_NEW_GAME.
	 */
	private boolean mPrefGameViewStarted = false;

	/**
	 * Set when the about dialog is built, so the follow-up postDialogLoadAutoSaved goes straight
	 * to the autosave prompt.
	 */
	private boolean mDialogAboutShowed = false;
	/**
	 * Set once the exit dialog has appeared; from then on the handler drops every queued dialog
	 * message, and nothing in this class clears it.
	 */
	private boolean mDialogExitShowed = false;

	/**
	 * Shared by the delete and save flows: either the list the delete checks refer to, or exactly
	 * one name whose overwrite is being confirmed.
	 */
	private String[] mFileNames;
	/**
	 * One check per entry of the list the delete dialog was built from; the multi-choice listener
	 * writes into it and the confirm dialog reads it by the same index as mFileNames.
	 */
	private boolean[] mSelectedForDelete;

	/**
	 * Request code for the app-details settings screen opened by the permission dialog;
	 * onActivityResult matches on it.
	 */
	private static final int PERMISSION_REQUEST_SETTING = 555;

	private InterstitialAd mInterstitialAd;

	/**
	 * True while an interstitial request is in flight, so showInterstitialAd does not start a
	 * second one.
	 */
	private boolean mAdLoading;
	/**
	 * Which AD_CLOSED_* step onAdClosed must run next; it is read and reset to AD_CLOSED_NONE
	 * there, so each close runs its step at most once.
	 */
	private int mAdClosedAction;
	/**
	 * Set only by a failed consent-status update; while non-null, a due ad is replaced by the ad
	 * loading error dialog, whose text ends with this message.
	 */
	private String mAdErrorMessage;

	private int mAdDealNumber;                          // 0 -- an ad is due on the next deal

	private static final int INTERVAL_AFTER_RUN = 500;  // Time interval between controller starting and
														// dialogDisplaying (in ms)

	private static final int AD_CLOSED_NONE = 0;        // No ads displayed
	private static final int AD_CLOSED_START_GAME = 1;      // Interstitial ad displayed at the start of the game
	private static final int AD_CLOSED_NEW_DEAL = 2;        // Interstitial ad displayed before a new deal

	public static final int DIALOG_AD_LOADING_ERROR = 17;
	public static final int DIALOG_PERMISSION_NEEDED = 16;
	public static final int DIALOG_LOAD_AUTO_SAVED = 15;
	public static final int DIALOG_NEW_VERSION = 14;
	public static final int DIALOG_ABOUT = 13;
	public static final int DIALOG_BREAK_GAME = 12;
	public static final int DIALOG_SAVE_GAME_EXISTS = 11;
	public static final int DIALOG_SAVE_GAME = 10;
	public static final int DIALOG_CONFIRM_DELETE = 9;
	public static final int DIALOG_EXIT = 8;
	public static final int DIALOG_SETTINGS = 5;
	public static final int DIALOG_DELETE_GAME = 4;
	public static final int DIALOG_LOAD_GAME = 3;
	public static final int NO_DIALOG_LOAD_AUTO_SAVED = 2;
	public static final int NO_DIALOG_NEW_GAME = 0;

	/**
	 * Used only for logging in onCreateDialog, indexed by dialog id: id 13 maps to ABOUT and id 17
	 * to AD_LOADING_ERROR, so entries must stay in id order.
	 */
	private static final String[] DIALOGS = {
		"NO_DIALOG_NEW_GAME", "NETWORK_GAME", "NO_DIALOG_LOAD_AUTO_SAVED_GAME", "LOAD_GAME", "DELETE_GAME", "SETTINGS",
		"RULES", "HIGH_SCORES", "EXIT", "CONFIRM_DELETE", "SAVE_GAME", "SAVE_GAME_EXISTS", "BREAK_GAME",
		"ABOUT", "NEW_VERSION", "LOAD_AUTO_SAVED", "PERMISSION_NEEDED", "AD_LOADING_ERROR"
	};

	public PreferanceActivity()
	{
		mHandler = new PreferanceActivityHandler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CrashSystem.init(this);

		CrashSystem.logD(CrashSystem.getObjectId(this) + ".onCreate()");

		mPrefMenuView = new PrefMenuView(this);

		mViewChanger = new ViewChanger(this);
		// The menu is the first child of the ViewChanger; the game view is added after it, and the
		// forward and backward animator flags are used to move to and from it.
		mViewChanger.addView(mPrefMenuView, -1, GameView.FillParentLayoutParams);
		mViewChanger.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		setContentView(mViewChanger);

		// A null bundle means a fresh launch rather than a recreation, so the startup dialog chain
		// is posted only once per launch.
		if (savedInstanceState == null)
		{
			postDialogLoadAutoSaved();
		}

		// Built with the application context; its listener holds the activity only weakly and is
		// detached in onDestroy.
		mInterstitialAd = new InterstitialAd(getApplicationContext());
		mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
		mInterstitialAd.setAdListener(new PreferanceAdListener(this));
	}

	@Override
	protected void onDestroy()
	{
		mHandler.terminate();
		// Detached so later ad callbacks no longer reach this activity's listener.
		mInterstitialAd.setAdListener(null);
		CrashSystem.logD(CrashSystem.getObjectId(this) + ".onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		CrashSystem.logD(CrashSystem.getObjectId(this) + ".onResume()");
		super.onResume();
		mIsResumed = true;

		// The new-deal listener is attached only while resumed, so ad checks between deals happen
		// only in the foreground; onPause detaches it again.
		if (mPrefGameView != null)
		{
			mPrefGameView.setOnNewDealListener(this);
			mPrefGameView.resume();
		}
	}

	@Override
	protected void onPause()
	{
		CrashSystem.logD(CrashSystem.getObjectId(this) + ".onPause()");

		if (mPrefGameView != null)
		{
			mPrefGameView.pause();
			mPrefGameView.setOnNewDealListener(null);
		}

		mIsResumed = false;
		super.onPause();
	}

	/**
	 * Picks the startup dialog. No stored version gives the about dialog, a stored version that
	 * differs from the installed one gives the new-version note, otherwise the autosave prompt.
	 * The about and new-version dialogs store the current version and repost on dismiss, so the
	 * chain ends at the autosave prompt; on a first run it is ABOUT, then LOAD_AUTO_SAVED, each
	 * after INTERVAL_AFTER_RUN (500 ms).
	 */
	private void postDialogLoadAutoSaved()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String appVersion = sp.getString(getResources().getString(R.string.app_version), "");

		int dialogId;

		if (!mDialogAboutShowed)
		{
			if (appVersion == null || appVersion.isEmpty())
			{
				dialogId = DIALOG_ABOUT;
			}
			else if (!appVersion.equals(getPackageVersion(this)))
			{
				dialogId = DIALOG_NEW_VERSION;
			}
			else
			{
				dialogId = DIALOG_LOAD_AUTO_SAVED;
			}
		}
		else
		{
			dialogId = DIALOG_LOAD_AUTO_SAVED;
		}

		mHandler.postMessage(MSG_SHOW_DIALOG, dialogId, -1, INTERVAL_AFTER_RUN);
	}

	/**
	 * Creates the game view lazily and hidden (GONE), so startPreferanceGameView animates to it;
	 * it is reused while non-null, and PopView nulls it so the next game gets a fresh one.
	 */
	private void requestPreferanceGameView()
	{
		if (mPrefGameView == null)
		{
			mPrefGameView = new PrefGameView(this);
			mPrefGameView.setVisibility(View.GONE);
			mPrefGameView.setOnNewDealListener(this);

			if (mIsResumed)
			{
				mPrefGameView.resume();
			}

			mViewChanger.addView(mPrefGameView, -1, GameView.FillParentLayoutParams);
			CrashSystem.logD(CrashSystem.getObjectId(mPrefGameView) + " added to " + CrashSystem.getObjectId(this));
		}
	}

	/**
	 * Returns true, logging the caller's name, when the game is already running, so callers can
	 * skip a second start.
	 */
	private boolean checkAndLogPrefGameViewStarted(String was)
	{
		if (mPrefGameViewStarted)
		{
			CrashSystem.logD(String.format("mPrefGameView is already started, %s is ignored", was));
		}

		return mPrefGameViewStarted;
	}

	/**
	 * With isFirstStart true the ad gate runs first: the deal counter is reset so an ad is due
	 * now, and if an ad or the ad error dialog is shown the start is deferred until onAdClosed
	 * calls back with false. The started flag is set only after the gate, so a deferred start is
	 * not blocked by the guard.
	 */
	private void startPreferanceGameView(boolean isFirstStart)
	{
		if (checkAndLogPrefGameViewStarted("startPreferanceGameView"))
		{
			return;
		}

		if (isFirstStart)
		{
			mAdDealNumber = 0;

			if (showInterstitialAd(AD_CLOSED_START_GAME))
			{
				return;
			}
		}

		requestPreferanceGameView();
		mPrefGameViewStarted = true;

		if (mPrefGameView.getVisibility() == View.VISIBLE)   // Controller не выключался, анимировать нечего
		{
			mPrefGameView.run();
		}
		else
		{
			// A hidden game view is brought in by the forward animation.
			mViewChanger.startAnimator(ViewStagedAnimator.FLAG_FORWARD_DIRECTION);
		}
	}

	/**
	 * Loads the autosave from private storage; the game starts later in onLoadedGame, while
	 * onLoadError only refreshes the menu buttons.
	 */
	private void loadAutoSaved()
	{
		if (checkAndLogPrefGameViewStarted("loadAutoSaved"))
		{
			return;
		}

		requestPreferanceGameView();
		mPrefGameView.loadGame(FileUtil.STORAGE_PRIVATE, PrefGameView.XML_AUTO_SAVED, this);
	}

	@Override
	public void onLoadedGame()
	{
		startPreferanceGameView(true);
	}

	@Override
	public void onLoadError()
	{
		mPrefMenuView.updateButtonsState();
	}

	/**
	 * Builds a managed dialog by id. Ids that only run an action return null; Activity.showDialog
	 * then caches nothing, so showing that id again runs the action again. Dialogs that depend on
	 * changing data are removed with removeDialog before showDialog so this method rebuilds them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		CrashSystem.logD("Creating dialog id=" + id + (id < DIALOGS.length ? " (" + DIALOGS[id] + ")" : "") +
			" for " + CrashSystem.getObjectId(this));

		final Dialog dialog;

		switch (id)
		{
			case NO_DIALOG_NEW_GAME:
			{
				// Cleared first so the start guard cannot block a new game.
				mPrefGameViewStarted = false;
				startPreferanceGameView(true);

				return null;
			}

			case NO_DIALOG_LOAD_AUTO_SAVED:
				if (!checkAndLogPrefGameViewStarted("NO_DIALOG_LOAD_AUTO_SAVED"))
				{
					loadAutoSaved();
				}
				return null;

			case DIALOG_LOAD_GAME:
				if (!checkAndLogPrefGameViewStarted("DIALOG_LOAD_GAME"))
				{
					final String[] fileArray = getFileList(DIALOG_LOAD_GAME);
					// Null means getFileList has already reported the error or asked for the
					// storage permission.
					if (fileArray == null)
					{
						return null;
					}

					if (fileArray.length == 0)
					{
						Toast
							.makeText(this, R.string.toast_no_saved_game, Toast.LENGTH_LONG)
							.show();
						return null;
					}

					dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
						.setIcon(R.drawable.icon_open)
						.setTitle(R.string.dialog_load_game_title)
						.setItems(fileArray, (d, which) ->
						{
							// A click can arrive while the activity is finishing; nothing is
							// loaded then.
							if (isFinishing())
							{
								return;
							}

							requestPreferanceGameView();
							// Loaded from external storage with this activity as listener, so
							// success continues in onLoadedGame.
							mPrefGameView.loadGame(FileUtil.STORAGE_SD_CARD, fileArray[which], this);
						})
						.setNegativeButton(R.string.dialog_cancel, null)
						.create();

					return dialog;
				}
				return null;

			case DIALOG_DELETE_GAME:
				final String[] fileArray = getFileList(DIALOG_DELETE_GAME);
				if (fileArray == null)
				{
					return null;
				}

				if (fileArray.length == 0)
				{
					Toast
						.makeText(this, R.string.toast_no_saved_game, Toast.LENGTH_LONG)
						.show();
					return null;
				}

				// A fresh all-false array sized to this list; passed as the checked items and kept
				// current by the click listener.
				mSelectedForDelete = new boolean[fileArray.length];

				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_delete)
					.setTitle(R.string.dialog_delete_game_title)
					.setMultiChoiceItems(fileArray, mSelectedForDelete, (d, which, isChecked) -> mSelectedForDelete[which] = isChecked)
					.setPositiveButton(R.string.dialog_delete, (d, which) ->
					{
						// The names are kept alongside the checks so the confirm dialog can pair
						// index i of both arrays; removeDialog forces that dialog to be rebuilt
						// from the current selection.
						mFileNames = fileArray;
						removeDialog(DIALOG_CONFIRM_DELETE);
						showDialog(DIALOG_CONFIRM_DELETE);
					})
					.setNegativeButton(R.string.dialog_cancel, null)
					.create();
				break;

			case DIALOG_CONFIRM_DELETE:
				if (mSelectedForDelete == null || mFileNames == null)
				{
					return null;
				}

				SpannableStringBuilder ssb = new SpannableStringBuilder("");
				int selectedNum = 0;

				// Collects each checked name on its own indented line; with none checked the
				// builder stays empty and a warning is shown instead.
				while (selectedNum < mSelectedForDelete.length)
				{
					if (mSelectedForDelete[selectedNum])
					{
						ssb.append("\n\t").append(mFileNames[selectedNum]);
					}
					selectedNum++;
				}

				if (ssb.length() == 0)
				{
					dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
						.setIcon(R.drawable.icon_alert)
						.setTitle(R.string.dialog_warning_title)
						.setMessage(R.string.dialog_delete_game_noselected_message)
						.setPositiveButton(R.string.dialog_ok, null)
						.create();
				}
				else
				{
					Resources res = getResources();
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(res.getColor(R.color.highlight_text_color));
					// The colour covers only the names: the span is set before the prefix and
					// suffix are added, and being exclusive at both ends it does not grow over
					// text inserted at its edges.
					ssb.setSpan(colorSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb
						.insert(0, res.getString(R.string.dialog_delete_game_confirm1_message))
						.append(res.getString(R.string.dialog_delete_game_confirm2_message));

					dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
						.setIcon(R.drawable.icon_alert)
						.setTitle(R.string.dialog_warning_title)
						.setMessage(ssb)
						.setPositiveButton(
							R.string.dialog_yes, (d, which) ->
							{
								if (isFinishing())
								{
									return;
								}

								// One failed delete makes the result false and the toast reports a
								// partial delete; a name for which getFile returns null is skipped
								// and does not count as a failure.
								boolean isAllDeleted = true;
								int deletedNum = 0;
								File file;

								while (deletedNum < mSelectedForDelete.length)
								{
									if (mSelectedForDelete[deletedNum])
									{
										file = FileUtil.getFile(this, FileUtil.STORAGE_SD_CARD, mFileNames[deletedNum], PrefGameView.XML_EXT);
										if (file != null)
										{
											isAllDeleted &= file.delete();
										}
									}

									deletedNum++;
								}

								Toast
									.makeText(
										this, isAllDeleted ? R.string.toast_games_all_deleted : R.string.toast_games_partially_deleted,
										Toast.LENGTH_LONG)
									.show();
							})
						.setNegativeButton(R.string.dialog_cancel, null)
						.create();
				}
				break;

			case DIALOG_SAVE_GAME:
				final String[] fileArraySaved = getFileList(DIALOG_SAVE_GAME);
				if (fileArraySaved == null)
				{
					return null;
				}

				// Existing names are listed only as suggestions; onPrepareDialog adds the file
				// name field and makes a click copy a name into it.
				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_floppy)
					.setTitle(R.string.dialog_save_game_title)
					.setItems(fileArraySaved, null)
					.setPositiveButton(
						R.string.dialog_save, (d, which) ->
						{
							if (isFinishing())
							{
								return;
							}

							PrefGameView prefGameView = mPrefGameView;
							Window dialogWindow;
							EditText filenameEditText;

							// Saving needs a live game view and the name field that
							// onPrepareDialog put into the dialog window; without either, nothing
							// is saved.
							if (prefGameView == null
								|| (dialogWindow = ((Dialog) d).getWindow()) == null
								|| (filenameEditText = dialogWindow.findViewById(R.id.filename_edit)) == null)
							{
								return;
							}

							String fileName = filenameEditText.getText().toString();
							if (fileName.length() == 0)
							{
								Toast
									.makeText(
										this, getResources().getString(R.string.toast_empty_gamename),
										Toast.LENGTH_LONG)
									.show();
								return;
							}

							// An existing name is not overwritten here: it becomes the only entry
							// of mFileNames and the overwrite confirmation is rebuilt for it.
							if (FileUtil.fileExists(this, FileUtil.STORAGE_SD_CARD, fileName, PrefGameView.XML_EXT))
							{
								mFileNames = new String[1];
								mFileNames[0] = fileName;
								removeDialog(DIALOG_SAVE_GAME_EXISTS);
								showDialog(DIALOG_SAVE_GAME_EXISTS);
							}
							else
							{
								prefGameView.saveGame(FileUtil.STORAGE_SD_CARD, fileName);
								Toast
									.makeText(
										this, String.format(
											getResources().getString(R.string.toast_game_saved), fileName),
										Toast.LENGTH_LONG)
									.show();
							}
						})
					.setNegativeButton(R.string.dialog_cancel, null)
					.create();
				break;

			case DIALOG_SAVE_GAME_EXISTS:
				// Needs exactly one pending name, as set by the save dialog; a leftover delete
				// list of several names yields no dialog.
				if (mFileNames == null || mFileNames.length != 1)
				{
					return null;
				}

				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_alert)
					.setTitle(R.string.dialog_warning_title)
					.setMessage(
						String.format(
							getResources().getString(R.string.dialog_save_game_exists_message),
							mFileNames[0]))
					.setPositiveButton(
						R.string.dialog_yes, (d, which) ->
						{
							if (isFinishing())
							{
								return;
							}

							PrefGameView prefGameView = mPrefGameView;

							if (prefGameView == null)
							{
								return;
							}

							prefGameView.saveGame(FileUtil.STORAGE_SD_CARD, mFileNames[0]);
							Toast
								.makeText(
									this, String.format(
										getResources().getString(R.string.toast_game_saved), mFileNames[0]),
									Toast.LENGTH_LONG)
								.show();
						})
					.setNegativeButton(R.string.dialog_no, null)
					.create();
				break;

			case DIALOG_BREAK_GAME:
				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_exit)
					.setTitle(R.string.dialog_exit_title)
					.setMessage(R.string.dialog_break_message)
					.setPositiveButton(
						R.string.dialog_yes, (d, which) ->
						{
							PrefGameView prefGameView = mPrefGameView;
							if (prefGameView == null)
							{
								return;
							}

							prefGameView.gameFinish(true);
						})
					.setNegativeButton(R.string.dialog_no, null)
					.create();
				break;

			case DIALOG_ABOUT:
				// Marked before building so the reposted startup message skips the about dialog.
				mDialogAboutShowed = true;
				// Storing the version now means the next postDialogLoadAutoSaved finds a matching
				// version.
				applyVersion();
				dialog = appDialog(
					this, R.drawable.icon_pref, R.string.preference_about_dialog_title, R.string.app_name,
					R.string.preference_about_dialog_message, R.string.dialog_ok);

				// Dismissing continues the startup chain with the autosave prompt.
				dialog.setOnDismissListener(d -> postDialogLoadAutoSaved());
				break;

			case DIALOG_NEW_VERSION:
				applyVersion();
				dialog = appDialog(
					this, R.drawable.icon_pref, R.string.preference_new_version_dialog_title, R.string.app_name,
					R.string.preference_new_version_dialog_message, R.string.dialog_ok);

				dialog.setOnDismissListener(d -> postDialogLoadAutoSaved());
				break;

			case DIALOG_LOAD_AUTO_SAVED:
				// If a game has already started, for example from the load dialog, the prompt is
				// dropped.
				if (!checkAndLogPrefGameViewStarted("DIALOG_LOAD_AUTO_SAVED"))
				{
					dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
						.setIcon(R.drawable.icon_open)
						.setTitle(R.string.dialog_load_game_title)
						.setMessage(R.string.dialog_load_autosaved_message)
						.setPositiveButton(
							R.string.dialog_yes, (d, which) ->
							{
								loadAutoSaved();
							})
						.setNegativeButton(R.string.dialog_no, null)
						.create();
					break;
				}

				return null;

			case DIALOG_PERMISSION_NEEDED:
				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_open)
					.setTitle(R.string.dialog_permission_needed)
					.setMessage(R.string.dialog_permission_needed_message)
					.setPositiveButton(R.string.dialog_yes, (d, which) ->
					{
						// Opens this app's details page in system settings, where storage access
						// can be granted by hand; the outcome is handled in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", this.getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, PERMISSION_REQUEST_SETTING);
					})
					.setNegativeButton(R.string.dialog_no, null)
					.create();
				break;

			case DIALOG_AD_LOADING_ERROR:
				String message = getResources().getString(R.string.dialog_ad_loading_error_message) + mAdErrorMessage;

				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_error)
					.setTitle(R.string.dialog_ad_loading_error_title)
					.setMessage(message)
					.setPositiveButton(R.string.dialog_ok, (d, which) ->
					{
						// OK cancels rather than dismisses, so both OK and Back go through the
						// cancel listener below.
						d.cancel();
					})
					.setOnCancelListener(dialog1 ->
					{
						if (isFinishing())
						{
							return;
						}

						// Calls the ad listener's onAdClosed directly, so the deferred game start
						// or new deal runs as if an ad had been closed.
						AdListener adListener = mInterstitialAd.getAdListener();
						if (adListener != null)
						{
							adListener.onAdClosed();
						}
					})
					.create();
				break;

			case DIALOG_EXIT:
				dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setIcon(R.drawable.icon_exit)
					.setTitle(R.string.dialog_exit_title)
					.setMessage(R.string.dialog_exit_message)
					.setPositiveButton(R.string.dialog_yes, (d, which) -> finish())
					.setNegativeButton(R.string.dialog_no, null)
					.create();

				dialog.setOnShowListener(d -> mDialogExitShowed = true);
				break;

			case DIALOG_SETTINGS:
				// Settings open in their own activity; no dialog is created.
				startActivity(
					new Intent()
						.setClass(this, SettingsActivity.class));
				return null;

			default:
				return null;
		}

		return dialog;
	}

	/**
	 * apply() writes to disk asynchronously but updates the in-memory preferences at once, so the
	 * next postDialogLoadAutoSaved already reads the new version.
	 */
	private void applyVersion()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(getResources().getString(R.string.app_version), getPackageVersion(this));
		editor.apply();
	}

	/**
	 * Runs before each show of a managed dialog; only the save dialog is reshaped here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		if (!(dialog instanceof AlertDialog))
		{
			return;
		}

		if (id == DIALOG_SAVE_GAME)
		{
			ListView lv = ((AlertDialog) dialog).getListView();

			if (lv != null)
			{
				// Put the file list into a layout that also holds the file name field
				ViewGroup parent = (ViewGroup) lv.getParent();
				// The list's original container is emptied and then holds the inflated layout,
				// which gets the list as its first child ahead of the name field.
				parent.removeAllViews();

				// Height 0 with weight 1 lets the list take only the leftover space, so the name
				// field stays visible.
				lv.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

				Context context = new ContextThemeWrapper(this, R.style.AlertDialogTheme);

				LayoutInflater inflater = LayoutInflater.from(context);
				ViewGroup linearLayout = (ViewGroup) inflater.inflate(
					R.layout.dialog_save_game_filename_field, parent, false);
				linearLayout.addView(lv, 0);
				parent.addView(linearLayout);

				lv.setOnItemClickListener(
					(adapterView, view, position, id2) ->
					{
						EditText filenameEditText;

						Window dialogWindow = dialog.getWindow();
						if (dialogWindow == null
							|| (filenameEditText = dialogWindow.findViewById(R.id.filename_edit)) == null)
						{
							return;
						}

						// A click on an existing name copies it into the field, ready for an
						// overwrite.
						filenameEditText.setText((String) adapterView.getItemAtPosition(position));
					});

				Window window = dialog.getWindow();
				if (window == null)
				{
					return;
				}

				// Clears FLAG_ALT_FOCUSABLE_IM so the soft keyboard can open for the name field.
				window.setFlags(0, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		}

		UI_Util.correctAlertDialogAPI16(dialog);
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails;
	 * postDialogLoadAutoSaved compares the stored value against this.
	 */
	public static String getPackageVersion(Context context)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			return pm.getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * Converts version name on a base of 100 into version code integer.
	 *
	 * @param versionName - version name. Major and minor versions are mandatory. Patch version is optional,
	 *                    it may be or may be not followed by debug version suffix '.debug'.
	 *                    For example, 1.7.debug and 2.11.25.debug are valid parameters.
	 * @return version code integer or -1, if version name is invalid.
	 */
	public static int versionNameToVersionCode(String versionName)
	{
		// find() with a start anchor ignores trailing text. Examples: "2.11.25.debug" gives
		// 2*10000 + 11*100 + 25 + 1 = 21126; "1.7" gives 10700; "1.7.debug" gives 10701, since
		// ".debug" cannot match the optional patch group.
		final Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d{1,2})(\\.(\\d{1,2}))?(\\.debug)?");
		Matcher matcher = pattern.matcher(versionName);

		if (! matcher.find())
		{
			return -1;
		}

		int versionCode = Integer.parseInt(matcher.group(1)) * 10000;
		versionCode += Integer.parseInt(matcher.group(2)) * 100;

		String patchVersion = matcher.group(4);
		if (patchVersion != null)
		{
			versionCode += Integer.parseInt(patchVersion);
		}

		if (matcher.group(5) != null)
		{
			versionCode += 1;
		}

		return versionCode;
	}

	/**
	 * Converts version code integer into version name on a base of 100.
	 *
	 * @param versionCode - version code integer
	 * @return version name string in the form x.y.z or empty string if versionCode is negative.
	 */
	public static String versionCodeToVersionName(int versionCode)
	{
		if (versionCode < 0)
		{
			return "";
		}

		// Splits the code by base 100: 21126 gives "2.11.26", so the +1 added for a debug name
		// shows up in the patch number.
		return String.format("%d.%d.%d",
			versionCode / 10000,
			(versionCode / 100) % 100,
			versionCode % 100);
	}

	/**
	 * Resolves the message resource and delegates to the CharSequence overload.
	 */
	public static AlertDialog appDialog(Context context, int icon, int title, int name, int message, int btnText)
	{
		return appDialog(context, icon, title, name, context.getResources().getString(message), btnText);
	}

	public static AlertDialog appDialog(Context context, int icon, int title, int name, CharSequence message, int btnText)
	{
		Resources res = context.getResources();

		return new AlertDialog.Builder(context, R.style.AlertDialogTheme)
			.setIcon(icon)
			.setTitle(String.format(res.getString(title), res.getString(name), getPackageVersion(context)))
			.setMessage(message)
			.setPositiveButton(btnText, null)
			.create();
	}

	/**
	 * Slides back to the menu; only when the backward animation stops is the game view removed and
	 * dropped and the started flag cleared, so a new start is still blocked during the animation.
	 */
	public void PopView()
	{
		if (mPrefGameView == null)
		{
			return;
		}

		mViewChanger.startAnimator(ViewStagedAnimator.FLAG_BACKWARD_DIRECTION);

		mViewChanger.setAnimatorListener(new ViewStagedAnimator.AnimatorListener()
		{
			@Override
			public void onAnimatorStart(ViewStagedAnimator animator)
			{
			}

			@Override
			public void onAnimatorStop(ViewStagedAnimator animator)
			{
				// Removed first so this stop handling runs only once.
				mViewChanger.setAnimatorListener(null);
				mPrefGameView.removeAllViews();
				mViewChanger.removeView(mPrefGameView);
				CrashSystem.logD(CrashSystem.getObjectId(mPrefGameView) + " removed from " + CrashSystem.getObjectId(PreferanceActivity.this));
				mPrefGameView = null;
				mPrefGameViewStarted = false;
			}
		});
	}

	/**
	 * Shows queued startup dialogs. A message is ignored once the activity is gone or finishing,
	 * once the exit dialog has appeared, or once a game has started.
	 */
	static class PreferanceActivityHandler
		extends GameHandler
	{
		private final WeakReference<PreferanceActivity> wrPrefActivity;

		PreferanceActivityHandler(PreferanceActivity preferanceActivity)
		{
			wrPrefActivity = new WeakReference<>(preferanceActivity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			PreferanceActivity prefActivity = wrPrefActivity.get();

			if (prefActivity == null || prefActivity.isFinishing() || msg.what != MSG_SHOW_DIALOG || prefActivity.mDialogExitShowed)
			{
				return;
			}

			if (prefActivity.mPrefGameViewStarted)
			{
				return;
			}

			// The autosave step also starts preloading an interstitial, even when there is no
			// autosave; the prompt itself is shown only if the autosave file exists in private
			// storage.
			if (msg.arg1 == DIALOG_LOAD_AUTO_SAVED)
			{
				prefActivity.requestNewInterstitial();

				if (! FileUtil.fileExists(prefActivity, FileUtil.STORAGE_PRIVATE, PrefGameView.XML_AUTO_SAVED, PrefGameView.XML_EXT))
				{
					return;
				}
			}

			prefActivity.showDialog(msg.arg1);
		}
	}

	// region ====== Ad ======

	private static class PreferanceAdListener
		extends AdMobManager.ExtendedAdListener
	{
		/**
		 * Holds the activity weakly; each callback changes activity state only while the activity
		 * is still reachable.
		 */
		private final WeakReference<PreferanceActivity> wrPrefActivity;

		PreferanceAdListener(PreferanceActivity prefActivity)
		{
			wrPrefActivity = new WeakReference<>(prefActivity);
		}

		@Override
		public void onAdLoaded()
		{
			CrashSystem.logD("Interstitial Ad loaded");

			PreferanceActivity prefActivity = wrPrefActivity.get();

			if (prefActivity != null)
			{
				prefActivity.mAdLoading = false;
				prefActivity.mAdErrorMessage = null;
			}
		}

		@Override
		public void onAdClosed()
		{
			CrashSystem.logD("Interstitial Ad or Dialog closed");

			PreferanceActivity prefActivity = wrPrefActivity.get();

			if (prefActivity != null)
			{
				int adAction = prefActivity.mAdClosedAction;
				// Reset before acting, so a later close, such as the error dialog's direct call,
				// does not repeat the step.
				prefActivity.mAdClosedAction = AD_CLOSED_NONE;

				// A new ad is requested at once, so one may be ready by the next due deal.
				prefActivity.requestNewInterstitial();

				switch (adAction)
				{
					case AD_CLOSED_NONE:
						break;

					case AD_CLOSED_START_GAME:
						// false skips the ad gate, since the ad for this start has just been
						// handled.
						prefActivity.startPreferanceGameView(false);
						break;

					case AD_CLOSED_NEW_DEAL:
						if (prefActivity.mPrefGameView != null)
						{
							// The game view resumes the new deal after INTERVAL_AFTER_RUN (500
							// ms).
							prefActivity.mPrefGameView.postMessage(PrefGameLogicBase.MESSAGE_NEW_DEAL_AFTER_WAIT, -1, -1, INTERVAL_AFTER_RUN);
						}
						break;
				}
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			String errorMessage = AdMobManager.getAdFailedErrorMessage(errorCode);
			CrashSystem.logD(String.format("Interstitial Ad failed to load. ErrorCode: %d - %s", errorCode, errorMessage));

			PreferanceActivity prefActivity = wrPrefActivity.get();

			if (prefActivity != null)
			{
				// A load failure only clears the loading flag; the counter stays at 0, so the next
				// deal requests a new ad and goes ahead without one.
				prefActivity.mAdLoading = false;
				prefActivity.mAdErrorMessage = null;
			}
		}

		@Override
		public void onUpdateFailedConsentStatus(String message)
		{
			CrashSystem.logD("Interstitial Ad failed to update ConsentStatus");

			PreferanceActivity prefActivity = wrPrefActivity.get();

			if (prefActivity != null)
			{
				prefActivity.mAdLoading = false;
				prefActivity.mAdErrorMessage = message;
			}
		}
	}

	/**
	 * Clears any consent error and marks a load in flight; the listener callbacks clear mAdLoading
	 * again.
	 */
	private void requestNewInterstitial()
	{
		CrashSystem.logD("Request new Interstitial Ad");

		mAdErrorMessage = null;
		mAdLoading = true;

		AdMobManager.loadAd(this, mInterstitialAd);
	}

	/**
	 * Вызывается во время игровой фазы, после загрузки игры и после завершения сдачи.
	 * @param adAction -- действие после закрытия объявления. Может быть AD_CLOSED_START_GAME, если вызвана на старте,
	 * или AD_CLOSED_NEW_DEAL в обычной игровой фазе.
	 * @return true -- объявление будет показано
	 */
	private boolean showInterstitialAd(int adAction)
	{
		// mAdDealNumber counts deals modulo SHOW_AD_EVERY_NTH_DEAL (3). After an ad at 0 it
		// becomes 1, and the next calls give 2 and then 0, so an ad is due every third deal. While
		// no ad is ready the counter stays at 0 and the next deal tries again.
		switch (mAdDealNumber)
		{
			case 0:
				// A consent failure shows the error dialog in place of the ad; closing it runs
				// adAction as a closed ad would.
				if (mAdErrorMessage != null)
				{
					mAdClosedAction = adAction;
					removeDialog(DIALOG_AD_LOADING_ERROR);
					showDialog(DIALOG_AD_LOADING_ERROR);
					return true;
				}

				if (mInterstitialAd.isLoaded())
				{
					mAdClosedAction = adAction;
					mInterstitialAd.show();
					mAdDealNumber++;
					return true;
				}

				// No ad is ready: request one unless a request is already running, and let this
				// deal go ahead without an ad.
				if (! mAdLoading)
				{
					requestNewInterstitial();
				}
				else
				{
					CrashSystem.logD("Interstitial Ad is loading and cannot be displayed");
				}

				break;

			default:
				mAdDealNumber = (mAdDealNumber + 1) % SHOW_AD_EVERY_NTH_DEAL;
				break;
		}

		return false;
	}

	/**
	 *
	 * @return false, если не нужно прерывать следующую итерацию анимации
	 */
	@Override
	public boolean onNewDealWait()
	{
		// true when an ad or the ad error dialog was shown; the deal then resumes from onAdClosed.
		return showInterstitialAd(AD_CLOSED_NEW_DEAL);
	}

	// endregion

	private static final int SHOW_AD_EVERY_NTH_DEAL = 3;

	/**
	 * Lists saved games on external storage, sorted by name. On failure it returns null after
	 * handling the error: a toast when storage is unavailable, or a permission request whose
	 * request code is the calling dialog id, so a grant can reopen that dialog. If the user chose
	 * never to be asked, the settings dialog is shown instead.
	 */
	private String[] getFileList(int dialogId)
	{
		String[] filesList = FileUtil.getFileList(this, FileUtil.STORAGE_SD_CARD, PrefGameView.XML_EXT);

		if (filesList == null)
		{
			int fileErrorCode = FileUtil.getFileErrorCode();

			switch (fileErrorCode)
			{
				case FileUtil.FILE_EXTERNAL_STORAGE_NOT_AVAILABLE:

					Toast
						.makeText(this, R.string.toast_external_storage_not_available, Toast.LENGTH_LONG)
						.show();
					break;

				case FileUtil.FILE_WRITE_EXTERNAL_STORAGE_ACCESS_DENIED:

					// Ask again if the system still offers a rationale or no never-ask flag is
					// stored; otherwise only the settings page can grant access.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						|| ! PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.never_ask_again_permission_write_external_storage_key), false))
					{
						ActivityCompat.requestPermissions(
							this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							dialogId);

					}
					else
					{
						showDialog(DIALOG_PERMISSION_NEEDED);
					}
					break;
			}
		}
		else
		{
			Arrays.sort(filesList);
		}

		return filesList;
	}

	// ActivityCompat.OnRequestPermissionsResultCallback
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the three file dialog ids are handled, and a request with other than one result is
		// ignored.
		if (
			(requestCode == DIALOG_LOAD_GAME || requestCode == DIALOG_SAVE_GAME || requestCode == DIALOG_DELETE_GAME)
			&&
				// Note: If request is cancelled, the result arrays are empty.
				grantResults.length == 1)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Granted: the dialog that needed storage is shown again, now with a file list.
				showDialog(requestCode);
			}
			else
			{
				// Denied!
				boolean isNeverAskPermission = ! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sp.edit();
				String key = getResources().getString(R.string.never_ask_again_permission_write_external_storage_key);

				// No rationale after a denial means the user chose not to be asked again; the flag
				// is stored so getFileList goes to the settings dialog next time, and it is
				// removed otherwise.
				if (isNeverAskPermission)
				{
					editor.putBoolean(key, true);
				}
				else
				{
					editor.remove(key);
				}

				editor.apply();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from app settings: the never-ask flag is cleared so the next refusal is judged
		// afresh, and if access is now granted the load dialog is shown.
		if (requestCode == PERMISSION_REQUEST_SETTING)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(getResources().getString(R.string.never_ask_again_permission_write_external_storage_key));
			editor.apply();

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				showDialog(DIALOG_LOAD_GAME);
			}
		}
	}
}
