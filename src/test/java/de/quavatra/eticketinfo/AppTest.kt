/*
 * Base for the app's Robolectric tests. Before each test it reports NFC as present, runs AsyncTask
 * work inline and empties FileProvider's cache. After each test it restores the default crash
 * handler that ETicketReader replaces and hides ViewActivity's progress. Its helpers launch fully
 * set-up activities and drain the main looper, set the expert-mode preference, and collect the
 * shown texts of a view tree. The companion builds the JSON that ViewActivity reads from its
 * extra, from name/value pairs and groups up to typed inner nodes, leaves and result items.
 */
package de.quavatra.eticketinfo

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Captured when the test instance is created, before any activity installs its own handler.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    val app get() = RuntimeEnvironment.getApplication()

    /** A device with NFC; the app's AsyncTasks run in order on the main thread. */
    @Before
    fun setUpDevice() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The background work runs inline. Its results still reach the UI through the main looper,
        // which idle drains.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        // FileProvider keeps the first test's data folder; each test has its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        ViewActivity.hideProgress()
    }

    /**
     * Three passes, because draining the main looper once can post further work, such as a task's
     * result after it finished.
     */
    fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = launch(type, intent).get()

    fun expertMode(on: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checked", on).commit()

    fun showJson(json: String, expert: Boolean = false): ViewActivity = jsonController(json, expert).get()

    fun jsonController(json: String, expert: Boolean = false): ActivityController<ViewActivity> {
        expertMode(expert)
        return launch(ViewActivity::class.java, Intent(app, ViewActivity::class.java).putExtra(JSONDATA, json))
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    companion object {
        // The key under which ViewActivity reads the JSON; it has to match the app's key exactly.
        const val JSONDATA = "de.quavatra.eticketaudit.JSONDATA"

        /** The view and all views below it, in order. */
        fun descendants(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

        /** The visible texts below the view, in order. */
        fun texts(view: View): List<String> {
            // isShown is false for a hidden view or one under a hidden parent, so neither it nor
            // its children contribute.
            if (!view.isShown) return emptyList()
            // Blank texts are dropped, so empty labels don't shift the positions the tests
            // compare.
            val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
            return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
        }

        fun pair(name: String, value: String) = """{"name":"$name","value":"$value"}"""
        fun group(name: String, vararg items: String) = """{"name":"$name","items":[${items.joinToString(",")}]}"""
        // hex is the value with a leading 0: leaf("c", "1") gives "01".
        fun leaf(name: String, value: String) = """{"name":"$name","typ":"Zahl","value":"$value","hex":"0$value","text":null}"""
        // A null name, and in item a null e8, is written as unquoted JSON null; any other value is
        // quoted.
        fun inner(name: String?, typ: String, vararg items: String) =
            """{"name":${name?.let { "\"$it\"" }},"typ":"$typ","items":[${items.joinToString(",")}]}"""
        // base16 is always A1B2, which ExpertTest expects as the raw hex.
        fun item(type: String, parsed: String?, e8: String? = null) =
            """{"type":"$type","base16":"A1B2","error":null,"parsed":$parsed,"apdus":[],"e8":${e8?.let { "\"$it\"" }}}"""
        // version and valid default to 2115 and true.
        fun result(expert: List<String>, passenger: List<String>, version: Int = 2115, valid: Boolean = true) =
            """{"expertview":[${expert.joinToString(",")}],"passengerview":[${passenger.joinToString(",")}],"version":$version,"valid":$valid}"""

        /** A static entitlement whose three organisation numbers give security level 1. */
        val STB = inner(null, "Statische Berechtigung", leaf("logTransaktionsOperator_ID", "34970"),
            inner("berBerechtigung_ID", "Gruppe", inner("kvp_ID", "Gruppe", leaf("organisationsNummer", "34971"))),
            inner("prodProdukt_ID", "Gruppe", inner("pv_ID", "Gruppe", leaf("organisationsNummer", "34972"))))

        // The ticket's fixed group holds name, validity, status, organisation and class (always
        // 2); the extended group holds the price.
        fun ticket(name: String, from: String, until: String, status: String, orgId: String) = group("Ticket",
            group("fixed", pair("Ticketname", name), pair("G\u00fcltigkeitsbeginn", from), pair("G\u00fcltigkeitsende", until),
                pair("Status", status), pair("PVOrgID", orgId), pair("Klasse", "2")),
            group("extended", pair("Preis", "80,00 EUR")))

        fun card(status: String, from: String, until: String) = group("NM",
            pair("Status", status), pair("G\u00fcltig ab", from), pair("G\u00fcltig bis", until), pair("Kartennummer", "4711"))

        // Each date becomes its own group named by its index: trips("a", "b") gives "Fahrt 0" and
        // "Fahrt 1".
        fun trips(vararg dates: String) = group("Transaktionsliste", *dates.mapIndexed { i, date -> group("Fahrt $i", pair("Datum", date)) }.toTypedArray())
    }
}
