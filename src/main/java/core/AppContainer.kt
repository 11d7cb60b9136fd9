/*
 * Holds one process-wide set of app objects behind the static instance. init must run before
 * anything reads a lateinit property, since reading one earlier throws. It creates the
 * notification channel, then the objects, each given the shared SettingsStore and, where needed,
 * ServerClient. startServices uses them afterwards, and push callbacks sit in a thread-safe list
 * that dispatchPush and dispatchMessage walk.
 */
package core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import alarm.AlarmController
import application.BaseApplication
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory
import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService.PushCallback
import com.obrazo.alarmnew.gcm.PushTokenSender
import com.obrazo.alarmnew.model.Push
import com.obrazo.alarmnew.storage.database.SettingRepository
import command.CommandContext
import command.CommandExecutor
import java.util.concurrent.CopyOnWriteArrayList
import location.LocationStatusChecker
import login.LoginManager
import powersave.PowerSaveScheduler
import se.l_t.sakerhet.R
import server.ServerClient
import settings.SettingsStore

/**
 * Builds and holds the app's parts. ObrazoApplication initialises it at start.
 */
class AppContainer private constructor() {

    private lateinit var context: Context

    /**
     * The lambda reads context only when called, so the store can be built at construction, before
     * init sets context.
     */
    val settingsStore = SettingsStore { PreferenceManager.getDefaultSharedPreferences(context) }
    val notificationChannelId = "obrazo_alarm"

    lateinit var serverClient: ServerClient
    lateinit var alarmController: AlarmController
    lateinit var loginManager: LoginManager
    lateinit var commandContext: CommandContext
    lateinit var commandExecutor: CommandExecutor
    lateinit var pushTokenSender: PushTokenSender
    lateinit var settingRepository: SettingRepository
    lateinit var locationStatusChecker: LocationStatusChecker
    lateinit var powerSaveScheduler: PowerSaveScheduler
    lateinit var buttonManagerFactory: ButtonManagerFactory

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so MainActivity can add or remove itself on
     * the UI thread while a push is dispatched on another thread without a
     * ConcurrentModificationException.
     */
    private val pushCallbacks = CopyOnWriteArrayList<PushCallback>()

    /**
     * Starts the container afresh for this application, without callbacks from an earlier one.
     */
    fun init(application: BaseApplication) {
        context = application
        pushCallbacks.clear()
        (application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(notificationChannelId, application.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
        )
        // serverClient is built first because the constructors that follow take it.
        serverClient = ServerClient(
            settingsStore, application.getString(R.string.key_server_url), application.getString(R.string.default_server_url)
        )
        alarmController = AlarmController(application, settingsStore, serverClient)
        loginManager = LoginManager(application, settingsStore, serverClient)
        commandContext = CommandContext(application, settingsStore, serverClient)
        commandExecutor = CommandExecutor()
        pushTokenSender = PushTokenSender(settingsStore, serverClient)
        settingRepository = SettingRepository(application)
        locationStatusChecker = LocationStatusChecker(application)
        powerSaveScheduler = PowerSaveScheduler(application, settingsStore)
        // Last: the button managers read the settings and the container when they are built.
        buttonManagerFactory = ButtonManagerFactory(application)
    }

    /**
     * Casts context, so it is valid only after init has set it to the application.
     */
    fun isInForeground() = (context as BaseApplication).isInForeground

    /**
     * What runs once the app is up: the saved alarm button is reconnected, the power save alarms
     * are set, and a token the server has not got yet is sent.
     */
    fun startServices() {
        // Reconnects only when the safe-click setting is on; with it off the button is left alone.
        if (settingsStore.getBoolean(context.getString(R.string.key_safe_click), false)) {
            buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(false)
        }
        powerSaveScheduler.reschedule()
        // The flag is set only when the server accepts the token, so a failed or rejected send is
        // tried again at the next start; no send happens before login.
        if (loginManager.isLoggedIn() && !settingsStore.getBoolean("IS_PUSH_TOKEN_SENT", false)) {
            pushTokenSender.sendToken()
        }
    }

    fun addPushCallback(callback: PushCallback) {
        pushCallbacks.addIfAbsent(callback)
    }

    fun removePushCallback(callback: PushCallback) {
        pushCallbacks.remove(callback)
    }

    fun dispatchPush(push: Push) {
        pushCallbacks.forEach { it.onPush(push) }
    }

    /**
     * Returns whether a registered callback took the message.
     */
    fun dispatchMessage(message: String): Boolean {
        // Every callback gets the message; true means at least one was registered when checked, so
        // with MainActivity resumed the result is true and with none registered it is false.
        pushCallbacks.forEach { it.onMessage(message) }
        return pushCallbacks.isNotEmpty()
    }

    companion object {
        /**
         * JvmStatic gives Java callers AppContainer.getInstance(), as the activities use it; the
         * instance is created when the class loads.
         */
        @JvmStatic
        val instance = AppContainer()
    }
}
