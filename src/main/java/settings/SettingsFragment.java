/*
 * A settings screen that binds checkbox, list and time-picker rows to a SettingsStore, uses
 * server-supplied Setting records to hide or lock rows, and drives pairing of a Bluetooth LE
 * button through a ButtonManagerFactory. onCreatePreferences loads the XML and the store, onAttach
 * registers the fragment for shared-preference and button events (onDetach undoes both), and every
 * onResume calls refreshPreferences to rebind listeners and summaries. Row clicks open confirm or
 * selection dialogs whose answers come back through onPositive, onNegative or onOptionSelected,
 * routed by tag string. Those answers start connection attempts, and the BleButtonListener
 * callbacks then close the connecting, try-again or out-of-range dialogs held in fields and call
 * updateButtonConnectedState.
 */
package settings;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.alarmnew.bluetooth.BleButtonListener;
import com.obrazo.alarmnew.bluetooth.BleFailedReason;
import com.obrazo.alarmnew.bluetooth.BluetoothHelper;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.ButtonManagerType;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.customview.ListPreferenceWithSummary;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.dialog.ConfirmDialogFragment;
import app.dialog.SingleChoiceWithImagesDialogFragment;

import core.AppContainer;
import location.LocationStatusChecker;
import logging.AppLogger;
import settings.SettingsStore;
import safetytimer.SafetyTimerController;
import se.l_t.sakerhet.R;

/**
 * The fragment listens for four kinds of events. Dialogs report back only with their tag, so any
 * tag used to show a dialog must match a branch in onPositive, onNegative or onOptionSelected, or
 * its answer is dropped.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
        BleButtonListener, ConfirmDialogFragment.ConfirmDialogListener, SingleChoiceWithImagesDialogFragment.ChoiceListener {
 /**
  * SafetyTimerController.refreshState runs before SAFETY_TIMER_SET_ON_SERVER is read. If that flag
  * is true, a warning dialog opens instead of the login screen and false is returned. Its positive
  * answer is handled in onPositive under SAFETY_TIMER_WARNING_DIALOG, which sends the host to the
  * safety-timer drawer item.
  */
 private boolean onChangeUserClick(Preference preference) {
     SafetyTimerController.refreshState();

     boolean safetyTimerSetOnServer = settingsStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false);

     if (safetyTimerSetOnServer) {
         ConfirmDialogFragment dialog = ConfirmDialogFragment.createWithDefaultButtons("SAFETY_TIMER_WARNING_DIALOG", getString(R.string.app_name),
                 getString(R.string.safety_timer_warning_before_off), false
         );
         dialog.setListener(this);
         dialog.show(getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");
         return false;
     }

     openLoginScreen();

     return true;
 }

    /**
     * Cancel handler for the progress dialog shown after BUTTON_MANAGER_SELECTION_DIALOG. It drops
     * the assigned manager, unchecks the button row and forces the "not connected" summary without
     * asking any manager.
     */
    private void onSelectionConnectCancelled(CheckBoxPreference safeClick, DialogInterface dialog, int which) {
        if (buttonManagerFactory != null) {
            buttonManagerFactory.clearAssignedButtonManager();
        }
        safeClick.setChecked(false);
        updateButtonConnectedState(true);
        dialog.dismiss();
    }

    /**
     * Cancel handler for the progress dialog of the connect-new-button flow. It has the same
     * effect as onSelectionConnectCancelled and also writes a debug log line.
     */
    private void onNewButtonConnectCancelled(CheckBoxPreference safeClick, DialogInterface dialog, int which) {
        logger.debug("user pressed Cancel in connecting button dialog");
        safeClick.setChecked(false);
        if (buttonManagerFactory != null) {
            buttonManagerFactory.clearAssignedButtonManager();
        }
        updateButtonConnectedState(true);
        dialog.dismiss();
    }

 /**
  * Input callback that MaterialDialog.input requires. It does nothing: the typed code is read and
  * compared in the positive-button callback of showAccessCodeDialog.
  */
 private static void onAccessCodeInput(MaterialDialog dialog, CharSequence input) {
 }

 /**
  * Implemented by the host and set through setSettingsListener. It lets the fragment ask for a
  * profile photo, report button status changes and switch drawer screens.
  */
 public interface SettingsCallback
 {
  void onProfilePhotoRequested();
  void onButtonStatusChanged();
  void navigateToDrawerItem(int drawerItemId);
 }

 /**
  * May stay null. Every use is guarded, so without a host the calls are skipped.
  */
 private SettingsCallback settingsListener;
 /**
  * A single runnable instance, so handler.removeCallbacks can cancel the pending ten-minute
  * auto-dismiss of the out-of-range alert.
  */
 private Runnable dismissAlertRunnable = () -> dismissOutOfRangeDialog();
 /**
  * Created with no looper argument, so it posts to the looper of the thread that constructs the
  * fragment.
  */
 private Handler handler = new Handler();
 /**
  * Progress dialog for the current connection attempt. It is replaced on each attempt and closed
  * by the button callbacks or its own Cancel button.
  */
 private ProgressDialog connectingDialog;
 private AlertDialog outOfRangeDialog;
 private ButtonManagerFactory buttonManagerFactory;
 private SettingsStore settingsStore;
 /**
  * Non-null only while the try-again dialog is up. Both of its buttons and buttonConnected set it
  * back to null, and showTryAgainDialog relies on this to avoid opening a second one.
  */
 private MaterialDialog tryAgainDialog;
 /**
  * The last selection dialog shown. onOptionSelected reads its AlertDialog to enable the positive
  * button.
  */
 private SingleChoiceWithImagesDialogFragment selectionDialog;
 private AppLogger logger;

 /**
  * The logger is created here, not in onCreate, because onAttach runs before onCreate and already
  * logs.
  */
 public SettingsFragment()
 {
  logger = AppLogger.getLogger(getClass().getName());
 }

 public static SettingsFragment newInstance()
 {
  return new SettingsFragment();
 }

 /**
  * A Setting record found by typeName overrides the default value, visibility and changeability.
  * The checked state still comes from settingsStore under prefKey, and the record's value is only
  * the fallback. Example: record boolValue=true, visible=true, changeable=false, and prefKey not
  * stored: the row shows checked and disabled. A hidden row is removed from its parent, so later
  * findPreference calls for it return null.
  */
 private void bindBooleanSetting(String typeName, CheckBoxPreference pref, String prefKey, boolean defaultValue, boolean defaultVisible, boolean defaultChangeable)
 {
  Setting setting = AppContainer.getInstance().getSettingRepository().findByType(typeName);
  if (setting != null) {
   defaultValue = setting.getBoolValue();
  }
  boolean visible = defaultVisible;
  if (setting != null) {
   visible = setting.getVisible();
  }
  boolean changeable = defaultChangeable;
  if (setting != null) {
   changeable = setting.getChangeable();
  }
  pref.setChecked(settingsStore.getBoolean(prefKey, defaultValue));
  if (!visible) {
   pref.getParent().removePreference(pref);
  } else if (!changeable) {
   pref.setEnabled(false);
  } else {
   pref.setEnabled(true);
  }
 }

 /**
  * Applies the same visibility and changeability rules as bindBooleanSetting without touching a
  * value. If there is no record, the row is visible and enabled.
  */
 private void applySettingVisibility(String typeName, Preference pref)
 {
  Setting setting = AppContainer.getInstance().getSettingRepository().findByType(typeName);
  boolean visible = setting == null ? true : setting.getVisible().booleanValue();
  boolean changeable = setting == null ? true : setting.getChangeable().booleanValue();
  if (!visible) {
   pref.getParent().removePreference(pref);
  } else if (!changeable) {
   pref.setEnabled(false);
  } else {
   pref.setEnabled(true);
  }
 }

 /**
  * connected is passed on to initializeButtonAndConnect if the user retries. onlyDismiss=true
  * stops after closing the progress dialog and unchecking the row, with no retry offer. The
  * progress dialog is closed before the attach check, so it closes even when the fragment is gone.
  */
 private void showTryAgainDialog(boolean connected, boolean onlyDismiss)
 {
  if (connectingDialog != null && connectingDialog.isShowing()) {
   connectingDialog.dismiss();
  }
  final Context context = getContext();
  if (!isAdded() || isDetached() || context == null) {
   return;
  }
  // A failed attempt leaves the row unchecked. Retry checks it again.
  final CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
  safeClick.setChecked(false);
  logger.debug("Show the dialog Try again. onlyDismiss:" +
  onlyDismiss);
  if (onlyDismiss) {
   return;
  }
  if (tryAgainDialog == null) {
   // autoDismiss(false) keeps the dialog open after a button press, so each callback dismisses it
   // and clears the field itself. cancelable(false) means only the two buttons can close it.
   tryAgainDialog = new MaterialDialog.Builder(context)
   .content(R.string.cannot_find_suitable_safeclick).positiveText(R.string.try_again).negativeText(R.string.cancel).cancelable(false).autoDismiss(false).callback(new MaterialDialog.ButtonCallback() { @Override
    public void onNegative(MaterialDialog dialog)
    {
     super.onNegative(dialog);
     dialog.dismiss();
     tryAgainDialog = null;
    }

     // Cancel handler for the progress dialog opened by Retry. It drops the assigned manager,
     // unchecks the row and forces the "not connected" state.
     private void onConnectCancelled(CheckBoxPreference safeClick, DialogInterface dialog, int which) 
     {
          safeClick.setChecked(false);
          if (buttonManagerFactory != null)
          {
               buttonManagerFactory.clearAssignedButtonManager();
          }
          updateButtonConnectedState(true);
          dialog.dismiss();
     }

    // Retry only does something when a factory exists. It clears the assigned manager, refreshes
    // the row without forcing disconnection, shows a new progress dialog, checks the row again and
    // starts a connection with the original connected flag. Without a factory the dialog still
    // closes.
    @Override public void onPositive(MaterialDialog dialog) {
     if (buttonManagerFactory != null) {
      buttonManagerFactory.clearAssignedButtonManager();
      updateButtonConnectedState(false);
      connectingDialog = new ProgressDialog(SettingsFragment.this.getContext());
      connectingDialog.setMessage(SettingsFragment.this.getString(R.string.connectingsafeclick));
      connectingDialog.setCancelable(false);
      connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SettingsFragment.this.getString(android.R.string.cancel), (d, i) -> 
          onConnectCancelled(safeClick, d, i));
      connectingDialog.show();
      safeClick.setChecked(true);
      logger.debug("ObrazoSettingsUI in button onclick, calling initializeSafeClickAndConnect, should I?: ");
      buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(connected);
     }
     super.onPositive(dialog);
     dialog.dismiss();
     tryAgainDialog = null;
    } }).build();
   tryAgainDialog.show();
   return;
  }

  logger.debug("The dialog Try again is already shown.");
 }

 // '1' marks a short press, any other digit a long press
 private String buildPatternLabel(String shortLongSuffix, String pattern)
 {
  // Zeros are dropped first, then each remaining digit becomes one word. Example: prefix P and
  // pattern "120" give "12", so the label is P followed by " (" short_str ", " long_str ")". A
  // pattern made only of zeros gives "P ()".
  StringBuilder label = new StringBuilder();
  label.append(shortLongSuffix);
  label.append(" (");
  String noZeroPattern = pattern.replaceAll("0", "");
  int len = noZeroPattern.length();
  for (int i = 0; i < len; i++) {
   char c = noZeroPattern.charAt(i);
   if (c == '1') {
    label.append(getString(R.string.short_str));
   } else {
    label.append(getString(R.string.long_str));
   }
   if (i != len - 1) {
    label.append(", ");
   }
  }
  label.append(")");
  return label.toString();
 }

 /**
  * Called on every resume. It sets the listeners, values, summaries and enabled states of every
  * row from the Setting records and settingsStore. Rows removed here stay removed, so later
  * findPreference calls for them return null and the null checks below skip them.
  */
 private void refreshPreferences()
 {
  (findPreference(getString(R.string.key_update_profile_photo))).setOnPreferenceClickListener(pref -> onUpdateProfilePhotoClick(pref));

  CheckBoxPreference sendSms = findPreference(getString(R.string.key_send_sms));
  // A click listener runs after the checkbox has toggled, so onSendSmsToggled sees the new checked
  // state.
  sendSms.setOnPreferenceClickListener(pref -> onSendSmsToggled(sendSms, pref));

  CheckBoxPreference obrazoServiceCheckPref = findPreference(getString(R.string.key_obrazo_service));
  if (obrazoServiceCheckPref != null) {
   // The service row defaults to the R.bool.default_obrazo_service resource when neither the store
   // nor a Setting record has a value.
   bindBooleanSetting("CONNECT_SERVICE", obrazoServiceCheckPref, getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service), true, true);
  }

  if (obrazoServiceCheckPref != null) {
   obrazoServiceCheckPref.setOnPreferenceChangeListener((pref, newValue) -> onObrazoServiceToggled(pref, newValue));
  }

  Preference changeUserPref = findPreference(getString(R.string.key_change_user));
  changeUserPref.setOnPreferenceClickListener(pref -> onChangeUserClick(pref));

  // Bluetooth LE APIs start at Android 4.3, so on older versions the whole button category is
  // removed.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
   logger.debug("ObrazoSettingsUI, Android version is lesser than 4.3: ");
   PreferenceCategory safeClickPrefCat = findPreference(getString(R.string.key_safe_click_block_label));
   if (safeClickPrefCat != null) {
    getPreferenceScreen().removePreference(safeClickPrefCat);
   }
  }
  else {
   CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
   Preference addNewSafeClick = findPreference(getString(R.string.key_add_new_safe_click));

   // Listeners are attached only when BLE is supported. Otherwise the two rows stay without
   // handlers.
   if (BluetoothHelper.isBleSupported(getContext())) {
    final LocationStatusChecker locChecker = AppContainer.getInstance().getLocationStatusChecker();
    safeClick.setOnPreferenceChangeListener((pref, newValue) -> onSafeClickToggled(locChecker, pref, newValue));
    addNewSafeClick.setOnPreferenceClickListener(pref -> onAddNewSafeClick(locChecker, pref));
   }

   ListPreferenceWithSummary safePattern = findPreference(getString(R.string.key_safe_click_pattern));
   if (safePattern != null) {
    applySettingVisibility("BUTTON_CLICKPATTERN", safePattern);
    // The stored list is semicolon-separated. Only the first three patterns get labels, but
    // entryValues receives the whole array.
    String buttonsPatterns = settingsStore.getString("BUTTON_CLICKPATTERN", getString(R.string.default_safe_click_patterns_list));
    String[] patterns = buttonsPatterns.split(";");
    CharSequence[] entries = new CharSequence[Math.min(3, patterns.length)];
    // Only three-character patterns made of 0, 1 and 2 can get a custom label. Patterns that are
    // rejected or have another length leave their entries slot null.
    Pattern patternCheck = Pattern.compile("[0-2]+");
    for (int i = 0; i < patterns.length && i < 3; i++) {
     CharSequence pattern = patterns[i];
     // Example: "111;200;120" gives triple_press, long_press and a customized label for short then
     // long.
     if (TextUtils.equals(pattern, "111")) {
      entries[i] = getString(R.string.triple_press);
     } else if (TextUtils.equals(pattern, "200")) {
      entries[i] = getString(R.string.long_press);
     } else if (pattern.length() == 3) {
      if (!pattern.equals("000")) {
       if (!patternCheck.matcher(pattern).matches()) {
        continue;
       }
       String noZeroPattern = pattern.toString().replaceAll("0", "");
       // After the zeros are removed, a pattern is dropped if a '2' appears before the last
       // position and a '1' is also present. "210" becomes "21", its '2' is at index 0 < 1, so it
       // is skipped. "120" becomes "12" with '2' last, so it is kept. "220" becomes "22" with no
       // '1', so it is kept as long, long.
       int countingIndexLong = noZeroPattern.indexOf("2");
       if ((noZeroPattern.length() > 1) && (countingIndexLong >= 0) && (countingIndexLong < (
        noZeroPattern.length() - 1)) && (noZeroPattern.indexOf("1") >= 0)) {
        continue;
       }
       entries[i] = buildPatternLabel(getString(R.string.customized_activation), pattern.toString());
      }
     }
    }
    safePattern.setEntries(entries);
    safePattern.setEntryValues(patterns);
    // The stored pattern is selected only if it appears among all the listed patterns. Otherwise
    // the first listed pattern becomes the value, for example a stored "201" with the list
    // "111;200".
    String pat = settingsStore.getString(getString(R.string.key_safe_click_pattern), getString(R.string.default_safe_click_pattern));
    boolean defaultFound = false;
    for (String s : patterns) {
     if (s.equals(pat)) {
      defaultFound = true;
      break;
     }
    }
    if (defaultFound) {
     safePattern.setValue(settingsStore.getString(getString(R.string.key_safe_click_pattern), getString(R.string.default_safe_click_pattern)));
    } else {
     safePattern.setValue(patterns[0]);
    }
   }
  }

  CheckBoxPreference powerSave = findPreference(getString(R.string.key_power_save));
  if (powerSave != null) {
   bindBooleanSetting("POWERSAVE", powerSave, getString(R.string.key_power_save), getResources().getBoolean(R.bool.default_power_save), true, true);
  }

  // If the power-save row was removed, its whole category goes too, and no time rows are bound.
  if (powerSave == null) {
   PreferenceCategory powerSaveCategory = findPreference(getString(R.string.key_power_save_category));
   if (powerSaveCategory != null) {
    getPreferenceScreen().removePreference(powerSaveCategory);
   }
  } else {
   final Preference powerSaveStart = findPreference(getString(R.string.key_power_save_start));
   final Preference powerSaveStop = findPreference(getString(R.string.key_power_save_stop));

   // Position 0 means off, 1 means on and 2 means on with a time interval. The start and stop rows
   // are enabled only for position 2 and above.
   int lastPos = settingsStore.getInt(getString(R.string.key_power_save_enabled_list_position), 0);
   // Times show as zero-padded hours and minutes, for example hour 7 and minute 5 give "07:05".
   // Unset values show "00:00".
   String timeStartString = String.format("%02d:%02d", settingsStore.getInt(getString(R.string.key_power_save_start_hour), 0), settingsStore.getInt(getString(R.string.key_power_save_start_minute), 0));
   String timeStopString = String.format("%02d:%02d", settingsStore.getInt(getString(R.string.key_power_save_stop_hour), 0), settingsStore.getInt(getString(R.string.key_power_save_stop_minute), 0));

   powerSaveStart.setSummary(timeStartString);
   powerSaveStop.setSummary(timeStopString);

   powerSaveStart.setEnabled(lastPos > 1);
   powerSaveStop.setEnabled(lastPos > 1);

   switch (lastPos) {
    case 0:
     powerSave.setSummary(R.string.off);
     break;
    case 1:
     powerSave.setSummary(R.string.on);
     break;
    case 2:
     powerSave.setSummary(R.string.on_with_time_interval);
     break;
   } 

   powerSave.setOnPreferenceClickListener(pref -> showPowerSaveModeDialog(powerSave, powerSaveStart, powerSaveStop, pref));
   powerSaveStart.setOnPreferenceClickListener(pref -> showPowerSaveStartPicker(powerSaveStart, pref));
   powerSaveStop.setOnPreferenceClickListener(pref -> showPowerSaveStopPicker(powerSaveStop, pref));
  }

  CheckBoxPreference hideAlarmLogos = findPreference(getString(R.string.key_hide_alarm_logos));
  if (hideAlarmLogos != null) {
   bindBooleanSetting("HIDE_ALARM_LOGOS", hideAlarmLogos, getString(R.string.key_hide_alarm_logos), false, true, true);
  }

  // Without a factory the button row keeps the summary from the XML.
  if (buttonManagerFactory != null) {
   updateButtonConnectedState(false);
  }
 }

 private boolean onUpdateProfilePhotoClick(Preference preference)
 {
  if (settingsListener != null) {
   settingsListener.onProfilePhotoRequested();
  }
  return true;
 }

 /**
  * Only turning SMS on asks for confirmation. If the user declines, onNegative unchecks the row
  * under SEND_SMS_WARNING_DIALOG. Returning true marks the click as handled in both cases.
  */
 private boolean onSendSmsToggled(CheckBoxPreference safeClick, Preference preference)
 {
  if (safeClick.isChecked()) {
   ConfirmDialogFragment dialog = ConfirmDialogFragment.create("SEND_SMS_WARNING_DIALOG",
           getString(R.string.send_sms_setting),
           getString(R.string.send_sms_setting_message),
           getString(R.string.ok),
           getString(R.string.no_button_text),
           true);
                                     dialog.setListener(SettingsFragment.this);
                                     dialog.show(getParentFragmentManager(), "SEND_SMS_WARNING_DIALOG"); }
  return true;
 }

 /**
  * Turning the service on starts it and accepts the change. Turning it off always returns false,
  * so the checkbox stays checked. Either the safety-timer warning appears, or the access-code
  * dialog appears and does the unchecking itself on a correct code. A value that is not a Boolean
  * is rejected.
  */
 private boolean onObrazoServiceToggled(Preference preference, Object newValue)
 {
  if (!(newValue instanceof Boolean)) {
   return false;
  }
  if (!((Boolean)newValue).booleanValue()) {
   SafetyTimerController.refreshState();

   boolean safetyTimerSetOnServer = settingsStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false);

   if (safetyTimerSetOnServer) {
    ConfirmDialogFragment dialog = ConfirmDialogFragment.createWithDefaultButtons("SAFETY_TIMER_WARNING_DIALOG",
                getString(R.string.app_name),
                getString(R.string.safety_timer_warning_before_off),
                false);
    dialog.setListener(this);
    dialog.show(getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");

    return false;
   } 
   showAccessCodeDialog();

   return false;
  } 
  startSafetyService();

  return true;
 }

 private boolean onSafeClickToggled(LocationStatusChecker locChecker, Preference preference, Object newValue)
 {
  // Switching off drops the assigned manager and forces the "not connected" summary.
  if (!((Boolean)newValue).booleanValue()) {
   if (buttonManagerFactory != null) {
    buttonManagerFactory.clearAssignedButtonManager();
   }
   updateButtonConnectedState(true);
   return true;
  } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
  (!locChecker.isGpsProviderEnabled()) && (!locChecker.isNetworkProviderEnabled())) {
   logger.debug("show enable warning dialog");
   ConfirmDialogFragment dialog = ConfirmDialogFragment.createWithDefaultButtons("LOCATION_WARNING_DIALOG",
                getString(R.string.safeclick_need_location_enable_warning),
                null, true);

                                     dialog.setListener(SettingsFragment.this);
                                     dialog.show(getParentFragmentManager(), "LOCATION_WARNING_DIALOG");

   return false;
  } 
  logger.debug("toggleButtonBleOn: ON");
  // The row becomes checked now, and onNegative unchecks it if the manager selection is cancelled.
  showButtonManagerSelection("BUTTON_MANAGER_SELECTION_DIALOG");

  return true;
 }

 /**
  * Always returns false. Pairing continues only from the positive answer of
  * CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG, which is handled in onPositive.
  */
 private boolean onAddNewSafeClick(LocationStatusChecker locChecker, Preference preference)
 {
  if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
  (!locChecker.isGpsProviderEnabled()) && (!locChecker.isNetworkProviderEnabled())) {
   logger.debug("addNewSafeClick show enable warning dialog");
   ConfirmDialogFragment dialog = ConfirmDialogFragment.createWithDefaultButtons("LOCATION_WARNING_DIALOG", getString(R.string.safeclick_need_location_enable_warning), null, true);
   dialog.setListener(this);
   dialog.show(getParentFragmentManager(), "LOCATION_WARNING_DIALOG");
   return false;
  }
  logger.debug("show connect to new safeclick warning dialog");
  ConfirmDialogFragment dialog = ConfirmDialogFragment.createWithoutTitle("CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG",
            getString(R.string.warning_message_connect_to_new_safeclick),
            getString(R.string.yes),
            getString(R.string.cancel),
            true);
                                     dialog.setListener(SettingsFragment.this);
                                     dialog.show(getParentFragmentManager(), "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG");
  return false;
 }

 /**
  * The picker opens at the stored start time, 00:00 if none is stored, and uses 24-hour format
  * when the device does.
  */
 private boolean showPowerSaveStartPicker(Preference powerSaveStart, Preference preference)
 {
  TimePickerDialog tpd = new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> 
      onPowerSaveStartTimeSet(powerSaveStart, view, hourOfDay, minute),
          settingsStore.getInt(getString(R.string.key_power_save_start_hour), 0),
          settingsStore.getInt(getString(R.string.key_power_save_start_minute), 0),
          DateFormat.is24HourFormat(getContext()));
  tpd.setTitle(R.string.power_save_start_time);
  tpd.show();
  return true;
 }

 /**
  * Works like the start picker, using the stop-time keys.
  */
 private boolean showPowerSaveStopPicker(Preference powerSaveStop, Preference preference)
 {
  TimePickerDialog tpd = new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> 
      onPowerSaveStopTimeSet(powerSaveStop, view, hourOfDay, minute),
          settingsStore.getInt(getString(R.string.key_power_save_stop_hour), 0),
          settingsStore.getInt(getString(R.string.key_power_save_stop_minute), 0),
          DateFormat.is24HourFormat(getContext()));
  tpd.setTitle(R.string.power_save_end_time);
  tpd.show();
  return true;
 }

 /**
  * The list opens with the stored position preselected. The choice is applied in
  * onPowerSaveModeSelected.
  */
 private boolean showPowerSaveModeDialog(CheckBoxPreference powerSave, Preference powerSaveStart, Preference powerSaveStop, Preference preference)
 {
  int lastPos = settingsStore.getInt(getString(R.string.key_power_save_enabled_list_position), 0);
  new MaterialDialog.Builder(getContext())
   .title(R.string.powersavemode).items(R.array.psavearray)
   .itemsCallbackSingleChoice(lastPos, (dialog, view, which, text) -> 
       onPowerSaveModeSelected(powerSave, powerSaveStart, powerSaveStop, dialog, view, which, text)).positiveText(R.string.ok).show();

  return true;
 }

 /**
  * The checkbox is checked for any position above 0. Position 1 also resets both stored times to
  * 00:00. Every choice reschedules power saving through the scheduler, so the stored mode and
  * times take effect.
  */
 private boolean onPowerSaveModeSelected(CheckBoxPreference powerSave, Preference powerSaveStart, Preference powerSaveStop, MaterialDialog dialog, View view, int which, CharSequence text)
 {
  powerSave.setChecked(which > 0);

  switch (which) {
   case 0:
    settingsStore.putBoolean(getString(R.string.key_power_save), false);
    settingsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
    settingsStore.putBoolean(getString(R.string.key_power_save), false);
    powerSave.setSummary(R.string.off);
    break;
   case 1:
    settingsStore.putBoolean(getString(R.string.key_power_save), true);
    powerSave.setSummary(R.string.on);
    settingsStore.putInt(getString(R.string.key_power_save_start_hour), 0);
    settingsStore.putInt(getString(R.string.key_power_save_start_minute), 0);
    settingsStore.putInt(getString(R.string.key_power_save_stop_hour), 0);
    settingsStore.putInt(getString(R.string.key_power_save_stop_minute), 0);
    settingsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
    break;
   default:
    settingsStore.putBoolean(getString(R.string.key_power_save), true);
    powerSave.setSummary(R.string.on_with_time_interval);
    settingsStore.putBoolean(getString(R.string.key_power_save), true);
    settingsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
  } 
  // Only the interval mode (position 2 and above) lets the user edit the start and stop times.
  powerSaveStart.setEnabled(which > 1);
  powerSaveStop.setEnabled(which > 1);
  AppContainer.getInstance().getPowerSaveScheduler().reschedule();
  return true;
 }

 /**
  * Stores the picked start time, shows it as HH:MM and reschedules, so a new start time takes
  * effect at once.
  */
 private void onPowerSaveStartTimeSet(Preference powerSaveStart, TimePicker view, int hourOfDay, int minute)
 {
  settingsStore.putInt(getString(R.string.key_power_save_start_hour), hourOfDay);
  settingsStore.putInt(getString(R.string.key_power_save_start_minute), minute);
  powerSaveStart.setSummary(String.format("%02d:%02d", hourOfDay, minute));
  AppContainer.getInstance().getPowerSaveScheduler().reschedule();
 }

 private void onPowerSaveStopTimeSet(Preference powerSaveStop, TimePicker view, int hourOfDay, int minute)
 {
  settingsStore.putInt(getString(R.string.key_power_save_stop_hour), hourOfDay);
  settingsStore.putInt(getString(R.string.key_power_save_stop_minute), minute);
  powerSaveStop.setSummary(String.format("%02d:%02d", hourOfDay, minute));
  AppContainer.getInstance().getPowerSaveScheduler().reschedule();
 }

 /**
  * Run by the handler ten minutes after an out-of-range alert is shown.
  */
 private void dismissOutOfRangeDialog()
 {
  if (outOfRangeDialog.isShowing()) {
   outOfRangeDialog.dismiss();
  }
 }

 private static void cancelDialog(DialogInterface dialog, int which)
 {
  dialog.cancel();
 }

     /**
      * Posted through the handler from the BUTTON_MANAGER_SELECTION_DIALOG branch, so the
      * connection starts on a later turn of the message loop, after the progress dialog has been
      * shown. It connects with false, unlike the connect-new-button flow, which passes true.
      */
     private void connectCurrentButton() {
          if (buttonManagerFactory != null)
          {
               logger.debug("calling initializeButtonAndConnect with Manager - " + buttonManagerFactory.getCurrentManager().getClass().getSimpleName());
               if (buttonManagerFactory != null)
               {
                    logger.debug("calling initializeButtonClickAndConnect");
                    buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(false);
               }
          }

     }

 private void showAccessCodeDialog()
 {
  // Input is numeric and hidden like a password. cancelable(false) means only the buttons close
  // the dialog. Cancel sets the service row checked again, so the service is still shown as on.
  new MaterialDialog.Builder(getContext())
  .title(R.string.enter_access_code).inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD).input(null, null, (dialog, input) -> 
      onAccessCodeInput(dialog, input)).widgetColor(ContextCompat.getColor(requireContext(), R.color.accent)).positiveColor(ContextCompat.getColor(requireContext(), R.color.accent)).positiveText(android.R.string.ok).negativeText(android.R.string.cancel).cancelable(false).callback(new MaterialDialog.ButtonCallback()
                                                                                                                                                 { @Override
              public void onNegative(MaterialDialog dialog)
  {
   ((CheckBoxPreference)SettingsFragment.this.findPreference(SettingsFragment.this.getString(R.string.key_obrazo_service))).setChecked(true);
   super.onNegative(dialog);
  }

              @Override public void onPositive(MaterialDialog dialog) {
                  // TextUtils.equals treats two nulls as equal. With no stored code, typed text
                  // (never null) therefore never matches. On a match the service is stopped with
                  // the code, and both the checkbox and the stored value are set to off. A wrong
                  // code only shows a toast.
                  String accessCode = settingsStore.getStringOrNull("accesscode");
                  if (TextUtils.equals(dialog.getInputEditText().getText().toString(), accessCode)) {
                      stopSafetyService(dialog.getInputEditText().getText().toString());
                      ((CheckBoxPreference) SettingsFragment.this.findPreference(SettingsFragment.this.getString(R.string.key_obrazo_service))).setChecked(false);
                      settingsStore.putBoolean(SettingsFragment.this.getString(R.string.key_obrazo_service), false);
                  } else {
                      Toast.makeText(SettingsFragment.this.getContext(),
                              R.string.WrongPin, Toast.LENGTH_SHORT).show();
                  }
                  super.onPositive(dialog);
              } }).show();
     }

     /**
      * Offers one option per ButtonManagerType constant, using the constant name as the image key,
      * so onOptionSelected can turn the choice back with valueOf. The tag decides which onPositive
      * branch runs after the choice is confirmed.
      */
     private void showButtonManagerSelection(String tag) {
  ArrayList<String> images = new ArrayList<>();
  for (ButtonManagerType buttonManagerType : ButtonManagerType.values()) {
   images.add(buttonManagerType.name());
  }

  SingleChoiceWithImagesDialogFragment selectionDialogFragment = SingleChoiceWithImagesDialogFragment.newInstance(getString(R.string.safeclick_versions),
                   images,
                   R.style.AppTheme_AlertDialogTheme,
                   tag,
                   true,
                   true,
                   getString(R.string.choose_safeclick_version),
                   getString(R.string.cancel),
                   getString(R.string.positive_button));

  selectionDialogFragment.setListener(this);
  // Shown with the child fragment manager. The confirm dialogs use the parent manager.
  selectionDialogFragment.show(getChildFragmentManager(), tag);
  selectionDialog = selectionDialogFragment;
 }

 private void openLoginScreen()
 {
  LoginActivity.start(getContext());
 }

 /**
  * Reads the default SharedPreferences directly, not settingsStore, and copies the stored flag
  * onto the row if the row exists.
  */
 private void refreshSafeClickSetting()
 {
  if (!isAdded() || isDetached() || getContext() == null) {
   logger.debug("refreshSafeClickSetting activity is not added or is detached or is null");
   return;
  }
  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

  boolean safeClickEnable = preferences.getBoolean(getString(R.string.key_safe_click), false);
  logger.debug("refreshSafeClickSetting:" + safeClickEnable);

  CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
  if (safeClick != null)
   safeClick.setChecked(safeClickEnable);
 }

 private void showOutOfRangeAlert(String title, String message)
 {
  // At most one out-of-range alert shows at a time; once it is closed, a later report shows a new
  // one, and the new one gets its own ten minutes.
  if (outOfRangeDialog == null || !outOfRangeDialog.isShowing()) {
   // requireContext throws if the fragment is not attached at this point.
   AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
   builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), (d, which) -> cancelDialog(d, which));
   outOfRangeDialog = builder.create();
   outOfRangeDialog.show();
   // dismiss the alert automatically after ten minutes
   handler.removeCallbacks(dismissAlertRunnable);
   handler.postDelayed(dismissAlertRunnable, 600000L);
  }
 }

 private void startSafetyService()
 {
  ObrazoForegroundService.startSelf(getContext());
 }

 private void stopSafetyService(String accessCode)
 {
  ObrazoForegroundService.stopSelf(getContext(), accessCode);
 }

 /**
  * forceCheckDisconnected=true sets the "not connected" summary without asking any manager.
  * Otherwise the current manager reports whether a button is connected. The list view and its
  * adapter must exist because notifyDataSetChanged is called at the end.
  */
 private void updateButtonConnectedState(boolean forceCheckDisconnected)
 {
  logger.debug("updateButtonConnected forceDisable:" + forceCheckDisconnected);
  if (!isAdded() || isDetached() || getContext() == null || (getListView() == null) || (getListView().getAdapter() == null)) {
   logger.debug("updateButtonConnected  activity is not added or is detached or is null");
   return;
  }
  CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
  boolean buttonConnected = false;
  if (forceCheckDisconnected) {
   safeClick.setSummary(R.string.safeclickIsNotConnectedLabel);

   // The click listener is cleared, and the change listener is read and set back unchanged.
   Preference.OnPreferenceChangeListener listener = safeClick.getOnPreferenceChangeListener();
   safeClick.setOnPreferenceClickListener(null);
   safeClick.setOnPreferenceChangeListener(listener);
  }
  else {
   if (buttonManagerFactory != null) {
    buttonConnected = buttonManagerFactory.getCurrentManager().isButtonConnected();
   }

   logger.debug("updateButtonConnected buttonConnected:" + buttonConnected);

   // When connected, the row is checked and its summary comes from the manager.
   if (buttonConnected) {
    safeClick.setSummary(buttonManagerFactory.getCurrentManager().getButtonConnectedString());

    Preference.OnPreferenceChangeListener listener = safeClick.getOnPreferenceChangeListener();
    safeClick.setOnPreferenceClickListener(null);
    safeClick.setChecked(true);
    safeClick.setOnPreferenceChangeListener(listener);

    ListPreferenceWithSummary prefButtonPattern = findPreference(getString(R.string.key_safe_click_pattern));

    // The pattern row can be used only when the current manager supports click patterns.
    if (prefButtonPattern == null) {
     // A pattern row that the server hides is no longer on the screen.
    }
    else if (!buttonManagerFactory.getCurrentManager().isButtonClickPatternSupported()) {
     prefButtonPattern.setEnabled(false);
    }
    else {
     prefButtonPattern.setEnabled(true);
    }
   } else {
    safeClick.setSummary(R.string.safeclickIsNotConnectedLabel);

    Preference.OnPreferenceChangeListener listener = safeClick.getOnPreferenceChangeListener();
    safeClick.setOnPreferenceClickListener(null);
    safeClick.setOnPreferenceChangeListener(listener);
   }
  }

  // Redraws the list so the new summary and enabled states appear.
  getListView().getAdapter().notifyDataSetChanged();

  // The progress dialog closes here only after a confirmed connection. Failures close it in the
  // listener callbacks.
  if ((buttonConnected) && (connectingDialog != null) && (connectingDialog.isShowing())) {
   connectingDialog.dismiss();
  }
  // The host is told on every call that passes the guard, whether or not the state changed.
  if (settingsListener != null)
   settingsListener.onButtonStatusChanged();
 }

 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  logger.debug("onCreate");
 }

 @Override
 public void onDestroyView()
 {
  logger.debug("onDestroyView");
  super.onDestroyView();
 }

 @Override
 public void onDetach()
 {
  super.onDetach();
  logger.debug("onDetach");
  // Removes both registrations made in onAttach and cancels any pending auto-dismiss, so no
  // callback or delayed runnable reaches the detached fragment.
  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
  preferences.unregisterOnSharedPreferenceChangeListener(this);
  if (buttonManagerFactory != null)
   buttonManagerFactory.removeListener(this);
  handler.removeCallbacks(dismissAlertRunnable);
  if (outOfRangeDialog != null)
   outOfRangeDialog.dismiss();
 }

 @Override
 public void onResume()
 {
  super.onResume();
  logger.debug("onResume");

  // Of the confirm dialogs, only a location warning still held by the parent fragment manager gets
  // this fragment set as its listener again, so its answer reaches onPositive.
  Fragment warningDialog = getParentFragmentManager().findFragmentByTag("LOCATION_WARNING_DIALOG");
  if (warningDialog != null) {
   ((ConfirmDialogFragment)warningDialog).setListener(this);
  }

  // This runs on every resume, so all click and change listeners are bound again each time.
  refreshPreferences();
 }

 /**
  * Routes each confirm or selection answer by tag. Each branch continues a flow started by a row
  * click or an earlier dialog.
  */
 @Override
 public void onPositive(String tag)
 {
  if (TextUtils.equals(tag, "LOCATION_WARNING_DIALOG")) {
   Intent locationOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
   startActivity(locationOptionsIntent);
  }
  else if (TextUtils.equals(tag, "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG")) {
   final CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
   // This branch runs only with a factory. After the row is checked without calling its change
   // listener, the assigned manager is cleared, the state is refreshed, and a selection tagged for
   // the connect-new flow opens.
   if (buttonManagerFactory != null) {
    logger.debug("ObrazoSettingsUI, toggleButtonBleOn: OFF");

    // The saved listener is handed back through setOnPreferenceChangeListener only after the call
    // in between. Keep these steps in this order.
    Preference.OnPreferenceChangeListener listener = safeClick.getOnPreferenceChangeListener();
    safeClick.setOnPreferenceChangeListener(null);
    safeClick.setChecked(true);
    safeClick.setOnPreferenceChangeListener(listener);

    buttonManagerFactory.clearAssignedButtonManager();

    updateButtonConnectedState(false);

    showButtonManagerSelection("CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG");
   }
  }
  else if (TextUtils.equals(tag, "SAFETY_TIMER_WARNING_DIALOG")) {
   if (settingsListener != null)
    settingsListener.navigateToDrawerItem(R.id.drawer_safety_timer);
  }
  else if (TextUtils.equals(tag, "CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG")) {
   // Confirming the connect-new selection shows progress text chosen by the current manager type.
   // ButtonManagerType.valueOf needs the manager's simple class name to equal a constant name. The
   // connection then starts at once with true.
   final CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
   connectingDialog = new ProgressDialog(getContext());
   String connectingText = (buttonManagerFactory != null) && (ButtonManagerType.valueOf(buttonManagerFactory.getCurrentManager().getClass().getSimpleName()) == ButtonManagerType.FlicManager) ? getString(R.string.connectingflic) :
   getString(R.string.connectingsafeclick);
   connectingDialog.setMessage(connectingText);
   connectingDialog.setCancelable(false);
   connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> 
       onNewButtonConnectCancelled(safeClick, dialog, which));
   connectingDialog.show();

   logger.debug("ObrazoSettingsUI in button onclick, calling initializeButtonAndConnect, should I?: ");

   buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(true);
  }
  else if (TextUtils.equals(tag, "BUTTON_MANAGER_SELECTION_DIALOG")) {
   // The first-time selection shows the same progress dialog, but the connection starts through
   // handler.post in connectCurrentButton.
   final CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
   connectingDialog = new ProgressDialog(getContext());
   String connectingText = (buttonManagerFactory != null) && (ButtonManagerType.valueOf(buttonManagerFactory.getCurrentManager().getClass().getSimpleName()) == ButtonManagerType.FlicManager) ? getString(R.string.connectingflic) :
   getString(R.string.connectingsafeclick);
   connectingDialog.setMessage(connectingText);
   connectingDialog.setCancelable(false);
   connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> 
       onSelectionConnectCancelled(safeClick, dialog, which));

   connectingDialog.show();

   handler.post(
    () -> connectCurrentButton());
  }
 }

 @Override
 public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
 {
  logger.debug("onCreatePreferences");

  // settingsStore is set before the XML loads. refreshPreferences, called from onResume, and every
  // listener rely on it being set.
  settingsStore = AppContainer.getInstance().getSettingsStore();

  addPreferencesFromResource(R.xml.settings);
 }

 @Override
 public void onNegative(String tag)
 {
  // Declining the SMS warning or cancelling the manager selection unchecks the row that opened the
  // dialog.
  if (TextUtils.equals(tag, "SEND_SMS_WARNING_DIALOG"))
  {
   ((CheckBoxPreference)findPreference(getString(R.string.key_send_sms))).setChecked(false);
  }
  else if (TextUtils.equals(tag, "BUTTON_MANAGER_SELECTION_DIALOG")) {
   ((CheckBoxPreference)findPreference(getString(R.string.key_safe_click))).setChecked(false);
  }
 }

 public void setSettingsListener(SettingsCallback settingsListener)
 {
  this.settingsListener = settingsListener;
 }

 @Override
 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
 {
  logger.debug("onSharedPreferenceChanged, key:" + key);

  // The store is told about every key before the attach check, so it stays in sync even when the
  // screen is not showing.
  settingsStore.onKeyChanged(key);

  if (!isAdded() || isDetached() || getContext() == null) {
   logger.debug("onSharedPreferenceChanged activity is not added or is detached or is null");
   return;
  }
  // Only two keys need more work: the button row is resynced from storage, and the test-alarm key
  // is passed to the alarm controller.
  if (TextUtils.equals(key, getString(R.string.key_safe_click))) {
   refreshSafeClickSetting();
  } else if (TextUtils.equals(key, getString(R.string.key_test_alarm))) {
   AppContainer.getInstance().getAlarmController().onTestAlarmSettingChanged();
  }
 }

 @Override
 public void onAttach(Context context)
 {
  super.onAttach(context);

  logger.debug("onAttach");

  // Both registrations made here are undone in onDetach. Keep them paired so that a detached fragment
  // gets no callbacks.
  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
  preferences.registerOnSharedPreferenceChangeListener(this);

  // The factory may be null. Every later use checks it first.
  buttonManagerFactory = AppContainer.getInstance().getButtonManagerFactory();

  if (buttonManagerFactory != null)
   buttonManagerFactory.addListener(this);
 }

 @Override
 public void buttonDismissBeep()
 {
 }

 /**
  * No button was found, so the try-again dialog offers a retry with the manual flag.
  */
 @Override
 public void buttonCanNotFindAny(boolean isManualConnect)
 {
  if (!isAdded()) {
   return;
  }
  showTryAgainDialog(isManualConnect, false);
 }

 /**
  * Closes the progress, try-again and out-of-range dialogs and clears their fields, so the next
  * failure or range report opens fresh ones. The pending auto-dismiss is cancelled along with the
  * alert.
  */
 @Override
 public void buttonConnected(boolean isManualConnect)
 {
  Log.d("SETTINGS_FRAGMENT_TAG", "button is connected - settings fragment");
  if (!isAdded()) {
   return;
  }
  if ((connectingDialog != null) && connectingDialog.isShowing()) {
   connectingDialog.dismiss();
   connectingDialog = null;
  }

  if ((tryAgainDialog != null) && tryAgainDialog.isShowing()) {
   tryAgainDialog.dismiss();
   tryAgainDialog = null;
  }

  if ((outOfRangeDialog != null) && outOfRangeDialog.isShowing()) {
   handler.removeCallbacks(dismissAlertRunnable);
   outOfRangeDialog.dismiss();
   outOfRangeDialog = null;
  }

  updateButtonConnectedState(false);
 }

 @Override
 public void buttonConnectionFailed(boolean isManualConnect, BleFailedReason failedReason)
 {
  if (!isAdded()) {
   return;
  }
  // For automatic attempts, NoNeedReset and CanNotFoundToConnect only close the progress dialog.
  // In other cases the try-again dialog appears, except for NeedReset, which passes onlyDismiss.
  // Example: manual attempt with NeedReset calls showTryAgainDialog(true, true), which closes
  // progress and unchecks the row with no retry offer.
  if ((!isManualConnect) && ((failedReason == BleFailedReason.NoNeedReset) || (failedReason ==
                BleFailedReason.CanNotFoundToConnect))) {
   if ((connectingDialog != null) && (connectingDialog.isShowing())) {
    connectingDialog.dismiss(); }
  } else {
   showTryAgainDialog(isManualConnect, failedReason == BleFailedReason.NeedReset);
  }updateButtonConnectedState(false);
 }

 @Override
 public void buttonNotConnection(boolean isManualConnect)
 {
  if (!isAdded()) {
   return;
  }
  // An automatic attempt that did not connect only closes the progress dialog. A manual one offers
  // a retry. The row state is refreshed in both cases.
  if (!isManualConnect) {
   if ((connectingDialog != null) && (connectingDialog.isShowing())) {
    connectingDialog.dismiss(); }
  } else
   showTryAgainDialog(isManualConnect, false);
  updateButtonConnectedState(false);
 }

 @Override
 public void buttonOutOfRange()
 {
  // Unlike the other callbacks, this one shows the alert without checking isAdded first.
  showOutOfRangeAlert(getString(R.string.safe_click), getString(R.string.safeclick_out_of_range));
 }

 @Override
 public void buttonUpdateUI()
 {
  if (!isAdded()) {
   return;
  }
  // Asks the current manager again and redraws the button row.
  updateButtonConnectedState(false);
 }

 @Override
 public void onOptionSelected(String selectedOption, String tag)
 {
  // Selecting an option enables the positive button and makes that type the current manager, so
  // the connection started from onPositive uses it. selectedOption is one of the enum names from
  // showButtonManagerSelection, which valueOf turns back into the type.
  if (TextUtils.equals(tag, "BUTTON_MANAGER_SELECTION_DIALOG") || TextUtils.equals(tag, "CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG")) {
   AlertDialog dialog = (AlertDialog)selectionDialog.getDialog();
   if (dialog != null) {
    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (positiveButton != null) {
     positiveButton.setEnabled(true);
    }
    ButtonManagerType selectedImageType = ButtonManagerType.valueOf(selectedOption);
    logger.debug("Button Manager chosen: " + selectedImageType);
    if (buttonManagerFactory != null) {
     buttonManagerFactory.setCurrentManager(selectedImageType);
    }
   }
  }
 }
}
