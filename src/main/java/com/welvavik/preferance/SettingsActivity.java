/*
 * Shows the game's preference screen and keeps each preference summary in step with its stored
 * value. Preferences are addressed by an index into PREF_RES_KEY_IDS. The parallel
 * PREF_RES_ITEMS_IDS and the preference_default_indexes resource supply items and defaults, and
 * the static helpers resolve them through that index once the key strings are loaded. onCreate
 * repairs missing or unknown values, fills summaries and asks AdMobManager for the consent status,
 * which is answered through SettingsActivityHandler. Clicks on the consent, about and new-version
 * entries show the dialog whose id equals the preference index.
 */
package com.welvavik.preferance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Button;

import com.welvavik.ads.AdMobManager;
import com.welvavik.util.UI_Util;

import java.lang.ref.WeakReference;

public class SettingsActivity extends PreferenceActivity 
								implements SharedPreferences.OnSharedPreferenceChangeListener,
								Preference.OnPreferenceClickListener
								{
	/**
	 * These indexes must follow the order of PREF_RES_KEY_IDS and PREF_RES_ITEMS_IDS. Entries up
	 * to PREF_DEFAULT_INDEX_LAST also need a value in preference_default_indexes.
	 */
	public static final int 
					PREF_NO_INDEX = -1,
				// CONSTANTS FOR THE VALUES OF PREF_RES_KEY_IDS ARRAY INDEXES:
					PREF_PLAYER_NAME = 0,
					PREF_LANGUAGE = 1,
					PREF_POOL_TYPE = 2,
					PREF_POOL_SIZE = 3,
					PREF_POOL_SHOW_INC_RESULT = 4,
					PREF_PASSES_BEFORE = 5,
					PREF_PASSES_BEFORE_RINGS = 6,
					PREF_PASSES_PROGRESSION = 7,
					PREF_PASSES_EXIT = 8,
					PREF_PASSES_TRANSITION = 9,
					PREF_WHIST_TYPE = 10,
					PREF_WHIST_RETURN = 11,
					PREF_WHIST_RESPONSIBILITY = 12,
					PREF_GAME_6_SPADES = 13, 
					PREF_GAME_10 = 14,
					PREF_LIGHT_GAME_MODE = 15,
					PREF_MISERE_MODE = 16,
					PREF_MARKET_VIEW = 17,
					PREF_AUTO_COMPLETE = 18,
					PREF_AUTO_COMPLETE_TIMEOUT = 19,
					PREF_AD_CONSENT = 20,
					PREF_DEFAULT_INDEX_LAST = PREF_AD_CONSENT,
				// CONSTANTS FOR THE VALUES OF INNER USE:
					PREF_ABOUT = 21,
					PREF_NEW_VERSION = 22;
	/**
	 * The dialog ids equal PREF_AD_CONSENT, PREF_ABOUT and PREF_NEW_VERSION because
	 * onPreferenceClick passes the clicked preference's index straight to showDialog. NO_ID marks
	 * a preference without an items array.
	 */
	private static final int NO_ID = 0,
					DIALOG_AD_CONSENT = 20,		// dialog
					DIALOG_ABOUT = 21,			// dialog
					DIALOG_NEW_VERSION = 22;	// dialog

	// preference keys
	private static String[] PREF_RES_KEYS;
	public static final int[] PREF_RES_KEY_IDS = {
					R.string.preference_player_name_key, 			// PREF_PLAYER_NAME
					R.string.preference_language_key, 				// PREF_LANGUAGE
					R.string.preference_pool_type_key, 				// PREF_POOL_TYPE
					R.string.preference_pool_size_key, 				// PREF_POOL_SIZE
					R.string.preference_show_increment_of_result_key, // PREF_POOL_SHOW_INC_RESULT
					R.string.preference_passes_before_game_key,		// PREF_PASSES_BEFORE
					R.string.preference_passes_before_rings_key, 	// PREF_PASSES_BEFORE_RINGS
					R.string.preference_passes_progression_key, 	// PREF_PASSES_PROGRESSION
					R.string.preference_passes_exit_key, 			// PREF_PASSES_EXIT
					R.string.preference_passes_transition_key, 		// PREF_PASSES_TRANSITION
					R.string.preference_whist_type_key, 			// PREF_WHIST_TYPE
					R.string.preference_whist_return_key,			// PREF_WHIST_RETURN
					R.string.preference_whist_responsibility_key, 	// PREF_WHIST_RESPONSIBILITY
					R.string.preference_game_6_spades_key,			// PREF_GAME_6_SPADES
					R.string.preference_game_10_key,				// PREF_GAME_10
					R.string.preference_light_game_mode_key, 		// PREF_LIGHT_GAME_MODE
					R.string.preference_misere_mode_key, 			// PREF_MISERE_MODE
					R.string.preference_market_view_key,			// PREF_MARKET_VIEW
					R.string.preference_auto_complete_key, 			// PREF_AUTO_COMPLETE
					R.string.preference_auto_complete_timeout_key,	// PREF_AUTO_COMPLETE_TIMEOUT
					R.string.preference_ad_consent_key, 			// PREF_AD_CONSENT
					R.string.preference_about_key,					// PREF_ABOUT
					R.string.preference_new_version_key,			// PREF_NEW_VERSION
				 };
	/** Надо чтобы размер массива PREF_RES_ITEMS_IDS совпадал с 
	 * размером массива PREF_RES_KEY_IDS */
	@SuppressWarnings("null")
	private static final int[] PREF_RES_ITEMS_IDS = {
		0, // PREF_PLAYER_NAME
		R.array.preference_language_items, 			// PREF_LANGUAGE
		0, // PREF_POOL_TYPE
		R.array.preference_pool_size_items,			// PREF_POOL_SIZE
		0, // PREF_POOL_SHOW_INC_RESULT
		0, // PREF_PASSES_BEFORE
		R.array.preference_passes_before_rings_items, // PREF_PASSES_BEFORE_RINGS
		R.array.preference_passes_progression_items, // PREF_PASSES_PROGRESSION
		R.array.preference_passes_exit_items, 		// PREF_PASSES_EXIT
		R.array.preference_passes_transition_items, // PREF_PASSES_TRANSITION
		R.array.preference_whist_type_items, // PREF_WHIST_TYPE
		R.array.preference_whist_return_items, // PREF_WHIST_RETURN
		R.array.preference_whist_responsibility_items, // PREF_WHIST_RESPONSIBILITY
		R.array.preference_game_6_spades_items,	// PREF_GAME_6_SPADES
		R.array.preference_game_10_items,		// PREF_GAME_10
		R.array.preference_light_game_mode_items, // PREF_LIGHT_GAME_MODE
		R.array.preference_misere_mode_items, // PREF_MISERE_MODE
		R.array.preference_market_view_items, // PREF_MARKET_VIEW
		0, // PREF_AUTO_COMPLETE
		0, // PREF_AUTO_COMPLETE_TIMEOUT
		R.array.preference_ad_consent_items, // PREF_AD_CONSENT
		0, // PREF_ABOUT
		0, // PREF_NEW_VERSION
	};
	/**
	 * This is 22 with the current table, so loops up to it also visit the about and new-version
	 * keys.
	 */
	private static final int PREF_LAST = PREF_RES_KEY_IDS.length - 1;
	/**
	 * Holds one default per index, loaded with PREF_RES_KEYS. For lists it is an item index, for
	 * check boxes a value above zero means checked, and for the timeout it is used as the default
	 * int value.
	 */
	private static int[] DEF_INDEXES;
	private final SettingsActivityHandler mHandler = new SettingsActivityHandler(this);

	private static void prefResKeysNeeded(Resources res) {
		// Loads only once into static arrays shared by every instance. The lookup helpers below
		// call this first, so DEF_INDEXES is loaded before they read it.
		if (PREF_RES_KEYS == null) {
			PREF_RES_KEYS = new String[PREF_RES_KEY_IDS.length];
			for (int i = 0; i < PREF_RES_KEY_IDS.length; i++)
				PREF_RES_KEYS[i] = res.getString(PREF_RES_KEY_IDS[i]);

			DEF_INDEXES = res.getIntArray(R.array.preference_default_indexes);
			// At least PREF_DEFAULT_INDEX_LAST + 1 = 21 defaults are required.
			if (DEF_INDEXES.length <= PREF_DEFAULT_INDEX_LAST)
				throw new RuntimeException(
							"Массив preference_default_indexes имеет мало значений.");
		}
	}

	public static String getKey(Resources resources, int pref_res_keys_index) {
		prefResKeysNeeded(resources);
		if (pref_res_keys_index < 0 || pref_res_keys_index >= PREF_RES_KEYS.length)
			throw new RuntimeException("Preference Index out of Bounds!");
		return PREF_RES_KEYS[pref_res_keys_index];
	}

	private static int getKeyIndex(Resources resources, String key) {
		prefResKeysNeeded(resources);
		for (int i = 0; i < PREF_RES_KEYS.length; i++) {
			if (key.equals(PREF_RES_KEYS[i]))
				return i;
		}
		return -1;
	}
	
	private static int getItemsResId(Resources resources, String key) {
		final int i = getKeyIndex(resources, key);
		// A 0 in PREF_RES_ITEMS_IDS equals NO_ID, so unknown keys and preferences without a list
		// both yield no items.
		return i == -1 ? NO_ID : PREF_RES_ITEMS_IDS[i];
	}
	
	public static String[] getItems(Resources resources, String key) {
		final int id = getItemsResId(resources, key);
		return id == NO_ID ? null : resources.getStringArray(id);
	}

	private static String getAdConsentItemsValue(Resources resources, int index) {
		String[] items = resources.getStringArray(R.array.preference_ad_consent_items);
		return (index < 0 || index >= items.length) ? "" : items[index];
	}

	/**
	 * Finds value among the key's items by exact string match. Returns PREF_NO_INDEX for a null
	 * value, a key without items, or no match.
	 */
	public static int getValueIndex(Resources resources, String key, String value) {
		if (value != null) {
			String[] items = getItems(resources, key);
			if (items != null) {
				for (int i = 0; i < items.length; i++)
					if (value.equals(items[i]))
						return i;
			}
		}
		return PREF_NO_INDEX;
	}

	public static int getDefaultIndex(Resources resources, String key) {
		final int i = getKeyIndex(resources, key);
		return (i == -1) ? PREF_NO_INDEX : DEF_INDEXES[i];
	}

	public static String getDefaultValue(Resources resources, String key) {
		final int i = getKeyIndex(resources, key);
		if (i == -1) return "";
		final int id = PREF_RES_ITEMS_IDS[i];
		if (id == NO_ID) return "";
		// Example: a default index of 1 returns the second string of the key's items array.
		return resources.getStringArray(id)[DEF_INDEXES[i]];
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		prefResKeysNeeded(getResources());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		PreferenceScreen screen = getPreferenceScreen();
		Preference pref;
		ListPreference listPref;
		for (int prefIndex = 0; prefIndex <= PREF_LAST; prefIndex++) {
			pref = screen.findPreference(PREF_RES_KEYS[prefIndex]);
			// A list value that is absent or no longer among the items is replaced by the default
			// item, so the summary shows a valid choice.
			if (pref instanceof ListPreference) { 
				listPref = (ListPreference) pref;
				String storedValue = listPref.getValue();
				int i = getValueIndex(getResources(), pref.getKey(), storedValue);
				if (i == PREF_NO_INDEX)
					listPref.setValueIndex(DEF_INDEXES[prefIndex]);
			} else if (pref instanceof CheckBoxPreference 
					&& !prefs.contains(pref.getKey()))
				((CheckBoxPreference) pref).setChecked(DEF_INDEXES[prefIndex] > 0);
		}
		// Update the summaries of all preferences
		// Calling the listener directly fills every summary before any change happens.
		for (String key: PREF_RES_KEYS)
			onSharedPreferenceChanged(prefs, key);

		// A MSG_UPDATE_CONSENT_STATUS reply to mHandler later refreshes the consent summary.
		AdMobManager.getConsentInfo(this, mHandler, AdMobManager.OPT_INFO_ONLY);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Resources resources = getResources();
			getListView().setBackgroundColor(resources.getColor(R.color.color_background));
		}

		setOnDialogPreferenceClick(screen);
	}

	/**
	 * Recurses into groups. Dialog preferences get a listener that adjusts the dialog and relabels
	 * its cancel button, returning false so the normal click handling still runs.
	 */
	void setOnDialogPreferenceClick(Preference pref) {
		if (pref instanceof DialogPreference) {
			pref.setOnPreferenceClickListener(preference -> {
				AlertDialog dialog = (AlertDialog)((DialogPreference) preference).getDialog();
				UI_Util.correctAlertDialogAPI16(dialog);
				Button cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (cancelBtn != null)
					cancelBtn.setText(R.string.dialog_cancel);
				return false;
			});
		} else
		if (pref instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup)pref;
			for (int i = 0; i < group.getPreferenceCount(); i++)
				setOnDialogPreferenceClick(group.getPreference(i));
		}
	}

	@Override
	protected void onDestroy() {
		// Drops queued consent messages so none is handled after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();   
         
	    // Set up a listener whenever a key changes            
	    PreferenceScreen screen = getPreferenceScreen();
	    // Registered here and removed in onPause, so summaries update only while the screen is in
	    // the foreground.
	    screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Preference pref;
        // The consent entry may be missing from the layout, so it is null-checked. The about and
        // new-version lookups are not.
        if ((pref = screen.findPreference(getKey(getResources(), SettingsActivity.PREF_AD_CONSENT))) != null)
        	pref.setOnPreferenceClickListener(this);
        screen.findPreference(getKey(getResources(), SettingsActivity.PREF_ABOUT)).setOnPreferenceClickListener(this);	    
        screen.findPreference(getKey(getResources(), SettingsActivity.PREF_NEW_VERSION)).setOnPreferenceClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		PreferenceScreen screen = getPreferenceScreen();
	    // Unregister the listener whenever a key changes            
	    screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);    
	    super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    // Update the summary to match the current value   
		Preference pref = getPreferenceScreen().findPreference(key);
		if (pref != null) {
			// getString on a key stored with another type, such as a check box's boolean, throws
			// ClassCastException. The exception is swallowed, so that preference keeps its
			// summary.
			try {
				String newValue;
				Resources resources = getResources();
				// The consent text comes from AdMobManager's current status, not the stored prefs.
				// The timeout is an int shown with a seconds suffix, e.g. a stored 5 becomes 5
				// plus the seconds string. Everything else is read as a string.
				if (key.equals(resources.getString(R.string.preference_ad_consent_key)))
					newValue = getAdConsentItemsValue(resources, AdMobManager.mConsentStatus.ordinal());
				else if (key.equals(resources.getString(R.string.preference_auto_complete_timeout_key)))
					newValue = Integer.toString(sharedPreferences.getInt(key, DEF_INDEXES[PREF_AUTO_COMPLETE_TIMEOUT]))
							+ ' ' + resources.getString(R.string.second);
				else
					newValue = sharedPreferences.getString(key, "");
				// An empty list value falls back to the default item text. Other types keep their
				// existing summary.
				if (newValue == null || newValue.isEmpty()) {
					if (pref instanceof ListPreference) 
						newValue = getDefaultValue(resources, key);
				}
				if (newValue != null && !newValue.isEmpty())
					pref.setSummary(newValue);
			} catch (ClassCastException classCastException) { }
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The key index doubles as the dialog id, e.g. the about entry gives 21, which is
		// DIALOG_ABOUT.
		showDialog(getKeyIndex(getResources(), preference.getKey()));
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_ABOUT:
				return PreferanceActivity.appDialog(this,  R.drawable.icon_pref,
						R.string.preference_about_dialog_title, R.string.app_name,
						R.string.preference_about_dialog_message, R.string.dialog_ok);
			case DIALOG_NEW_VERSION:
				Resources res = getResources();
				return PreferanceActivity.appDialog(this,  R.drawable.icon_pref,
						R.string.preference_all_changes_dialog_title, R.string.app_name,
						res.getString(R.string.preference_new_version_dialog_message) +
						res.getString(R.string.preference_all_changes_dialog_message), 
						R.string.dialog_ok);
			// Hands the consent flow to AdMobManager and falls through to return null, so the
			// Activity builds no dialog for this id.
			case DIALOG_AD_CONSENT:
				AdMobManager.getConsentInfo(this, mHandler, AdMobManager.OPT_SHOW_DIALOG_FORCE);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs each time a managed dialog is shown, not only when it is created.
		UI_Util.correctAlertDialogAPI16(dialog);
	}

	static class SettingsActivityHandler extends GameHandler {
		/**
		 * A weak reference keeps queued messages from holding the activity alive.
		 */
		private final WeakReference<SettingsActivity> wrSettingsActivity;
		SettingsActivityHandler(SettingsActivity activity) {
			wrSettingsActivity = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final SettingsActivity activity = wrSettingsActivity.get();
			if (activity == null || activity.isFinishing())
				return;

			// A consent update only refreshes the consent summary.
			if (msg.what == AdMobManager.MSG_UPDATE_CONSENT_STATUS) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				activity.onSharedPreferenceChanged(prefs,
						activity.getResources().getString(R.string.preference_ad_consent_key));
			}
		}
	}
}
