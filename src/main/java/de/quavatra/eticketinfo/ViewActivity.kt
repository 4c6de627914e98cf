/*
 * Shows the contents of a ticket that was read from an NFC card, decoded from a barcode, imported
 * from a JSON file or E8 bytes, or handed over as a JSON string extra. Every incoming intent is
 * handled on a worker thread by HandleIntent, which stores the raw JSON in jsonData.
 * HandleIntent's onPostExecute then calls switchAdapters, which starts TransformJSON to parse
 * jsonData into cppResult. populateAdapter fills either the expert pager adapter (one tab per
 * parsed item) or the passenger adapter (Tickets and Karte tabs). Page changes in expert mode
 * trigger security-level snackbars. The SearchView in the toolbar gets extra prev/next buttons for
 * stepping through hits, and one shared progress dialog in the companion object spans the whole
 * read-and-parse chain.
 */
package de.quavatra.eticketinfo

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import org.jetbrains.anko.horizontalGravity
import org.jetbrains.anko.verticalGravity
import org.jetbrains.anko.windowManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.ArrayList

/**
 * canScan, progressBarStarted and the shared progress dialog are read and written by the main
 * thread and by the AsyncTasks below, and they tie one intent's handling to its parse. populated
 * has no reader in this class.
 */
class ViewActivity : AppCompatActivity() {
    private val cppHandler = CPPHandler
    private lateinit var isoDep: IsoDep
    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFilter: IntentFilter
    private lateinit var mActionToolbar: Toolbar
    private lateinit var mViewPager: PagingControlViewPager
    private lateinit var mTabLayout: TabLayout
    private lateinit var mAppBar: AppBarLayout
    private lateinit var mSharedPref: SharedPreferences
    private lateinit var shareJson: MenuItem
    private lateinit var collapseAll: MenuItem
    private lateinit var searchItem: MenuItem
    private lateinit var exportE8: MenuItem
    private lateinit var expertTabsPagerAdapter: SectionsPagerAdapter
    private lateinit var simpleTabsPagerAdapter: SectionsPagerAdapter
    private var jsonData: String? = null
    private var cppResult: Cppparseresult? = null
    private var isExpert = false
    private var warned = false
    private var contextIsImport = false
    var populated = false
    var progressBarStarted = false
    private var canScan = true
    private var securityLevel: String? = null
    var nm = false
    private lateinit var btnPrev: Button
    private lateinit var btnNext: Button
    private lateinit var btnSep: TextView
    private lateinit var btnSep2: TextView

    /**
     * Registered only while the expert adapter is shown. Each time a tab is selected, it picks the
     * security level that fits the tab's title.
     */
    private val onPageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                // Nothing is shown until a parse result exists. getCurrentTabTitle returns null
                // when the expert adapter is missing or empty.
                cppResult?.let { parsedObj ->
                    when (val title = getCurrentTabTitle()) {
                        null -> return
                        else -> when {
                            // Index 5 is the first character after "BER (", and length - 1 drops
                            // the closing bracket, so only the number inside the brackets is
                            // parsed.
                            title.startsWith("BER (") -> showNFCSecurityLevel(parsedObj, title.slice(5 until title.length - 1).toInt())
                            // -1 tells showNFCSecurityLevel to search the first expert item's tree
                            // when there is no AppVerz node, and 0 asks for the card's own level.
                            title.equals("BER", true) -> showNFCSecurityLevel(parsedObj, -1)
                            title.equals("APPVERZ", true) -> showNFCSecurityLevel(parsedObj, 0)
                            else -> {
                                (getCurrentTab()?.tabItems?.first())?.let {
                                    showQrCodeSecurityLevel(it)
                                }
                            }
                        }
                    }
                }
            }
        }
    /**
     * Always returns the same listener object, so the remove-then-add pair in switchAdapters
     * matches the registered instance and never registers it twice.
     */
    fun getOnPageChangeListener(): ViewPager.OnPageChangeListener {
        return onPageChangeListener
    }

    /**
     * Foreground dispatch is only enabled between onResume and onPause. The guard is needed
     * because nfcAdapter is left unset on devices without NFC.
     */
    public override fun onPause() {
        super.onPause()
        if (::nfcAdapter.isInitialized)
            nfcAdapter.disableForegroundDispatch(this)
    }

    public override fun onResume() {
        super.onResume()
        if (::nfcAdapter.isInitialized)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, arrayOf(intentFilter), null)
    }

    override fun onStop() {
        hideProgressBar()
        super.onStop()
    }

    /**
     * Restores expert mode from the "checked" preference, wires the tabs to the pager, prepares
     * NFC foreground dispatch and then handles the launching intent.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
        isExpert = mSharedPref.getBoolean("checked", isExpert)
        mViewPager = findViewById(R.id.container)
        // The pager does not restore its own saved state. Its pages are rebuilt from the parsed
        // data instead.
        mViewPager.isSaveEnabled = false
        mActionToolbar = findViewById(R.id.toolbar)
        mTabLayout = findViewById(R.id.tabs)
        mAppBar = findViewById(R.id.appbar)
        mTabLayout.tabGravity = TabLayout.GRAVITY_FILL
        mTabLayout.setupWithViewPager(mViewPager, true)
        setSupportActionBar(mActionToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter != null) {
            this.nfcAdapter = nfcAdapter
        }
        intentFilter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        // The pending intent targets this activity with SINGLE_TOP, so tags discovered while it is
        // in front arrive through onNewIntent.
        pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, this.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
        // The launch intent goes through the same background path as later intents.
        BackgroundTasks.HandleIntent(this, intent).execute()
    }

    /**
     * Runs after onCreateOptionsMenu, so the menu item fields set there are already initialized
     * here.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_item_expert).isChecked = isExpert
        // Hier wird geschaut ob das Expertenmenu offen ist oder nicht
        // Wenn es offen ist, dann wird der Collapse Text angezeigt, ansonsten der Aufklapp Text
        val t = getCurrentTab()
        if (isExpert && t != null) {
            // With no page views created yet, the collapse item offers to fold the tab.
            if (mViewPager.childCount > 0) {
                if (t.isCollapsed()) {
                    collapseAll.title = resources.getString(R.string.aufklappen)
                } else {
                    collapseAll.title = resources.getString(R.string.zuklappen)
                }
            } else {
                collapseAll.title = resources.getString(R.string.zuklappen)
            }
        }

        // Search, share, collapse and E8 export only make sense with parsed data in expert mode.
        setExpertOptionsVisibility(isExpert && !jsonData.isNullOrEmpty())

        return true
    }

    /**
     * Inflates the menu and inserts prev/next navigation buttons into the SearchView. Expanding or
     * collapsing the search switches the toolbar into or out of search mode.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        btnNext = Button(this)
        btnPrev = Button(this)
        btnSep = TextView(this)
        btnSep2 = TextView(this)
        // The generated id lets other code find the next button through getbtnNextid.
        btnNext.id = View.generateViewId()
        menuInflater.inflate(R.menu.menu_view, menu)
        searchItem = menu.findItem(R.id.menu_item_search_widget)
        shareJson = menu.findItem(R.id.menu_share_json)
        collapseAll = menu.findItem(R.id.menu_expert_collapse)
        exportE8 = menu.findItem(R.id.menu_export_e8)
        val searchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        var dp = this.resources.displayMetrics.density
        val typedValue = TypedValue()
        // 56dp is the fallback when the theme gives no action bar size. At density 3 this is
        // 168px, so the buttons below are 168 * 4 / 7 = 96px square.
        var actionBarHeight = (56 * dp).toInt()
        if (this.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, this.resources.displayMetrics)
        }
        val buttonParams = LinearLayout.LayoutParams(actionBarHeight * 4 / 7, actionBarHeight * 4 / 7)
        // Lets the expanded search field take the full toolbar width.
        searchView.maxWidth = Int.MAX_VALUE
        // Die Navigationsbuttons kommen in das erste Layout der SearchView
        val searchPlate = searchView.getChildAt(0) as LinearLayout
        btnNext.setBackgroundResource(R.drawable.ripple_effect_next)
        btnNext.setText(R.string.search_next)
        btnNext.visibility = View.GONE
        btnPrev.setBackgroundResource(R.drawable.ripple_effect_prev)
        btnPrev.setText(R.string.search_prev)
        for (button in listOf(btnNext, btnPrev)) {
            button.textSize = 9f
            button.isAllCaps = false
            button.setPadding(0, 0, 0, 0)
        }
        btnPrev.visibility = View.GONE
        btnSep.setBackgroundColor(0)
        btnSep.visibility = View.GONE
        btnSep2.setBackgroundColor(0)
        btnSep2.visibility = View.GONE
        searchPlate.verticalGravity = Gravity.CENTER
        searchPlate.horizontalGravity = Gravity.RIGHT
        searchPlate.addView(btnPrev, buttonParams)
        // The TextViews serve only as transparent spacers: 8dp between the buttons and 16dp after
        // them.
        searchPlate.addView(btnSep, LinearLayout.LayoutParams((8 * dp).toInt(), 0))
        searchPlate.addView(btnNext, buttonParams)
        searchPlate.addView(btnSep2, LinearLayout.LayoutParams((16 * dp).toInt(), 0))
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setIconifiedByDefault(true)
        searchView.isSubmitButtonEnabled = true
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets the SearchView send its search intent, which onNewIntent passes
            // to the current tab. The submit button stays disabled until the text changes again.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.isSubmitButtonEnabled = false
                return false
            }
            // Typed text re-enables submit, and clearing the text restores the tab's items through
            // normalizeItems. Either way the navigation buttons are hidden because they refer to
            // the previous search.
            override fun onQueryTextChange(newText: String?): Boolean {
                getCurrentTab()?.let { tab ->
                    if (!newText.isNullOrBlank()) {
                        searchView.isSubmitButtonEnabled = true
                    } else {
                        tab.normalizeItems()
                    }
                    setButtonsVisibility(View.GONE)
                }
                return false
            }
        })
        btnNext.setOnClickListener { getCurrentTab()?.scrollNext() }
        btnPrev.setOnClickListener { getCurrentTab()?.scrollPrev() }
        // Attach and detach of the SearchView act as the expand and collapse signals. The other
        // menu items are hidden while searching.
        searchView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                menu.setGroupVisible(R.id.menu_group, false)
                setSearchingMode(true)
            }
            override fun onViewDetachedFromWindow(v: View) {
                menu.setGroupVisible(R.id.menu_group, true)
                setSearchingMode(false)
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to the superclass, which handles any item not listed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_item_expert -> {
                val preferencesEditor = mSharedPref.edit()
                // The new mode is the inverse of the item's current check state. It is persisted
                // under the same "checked" key that onCreate reads.
                isExpert = !item.isChecked
                switchAdapters(isExpert)
                preferencesEditor.putBoolean("checked", isExpert)
                item.isChecked = isExpert
                preferencesEditor.apply()
            }

            // Collapsing runs on a worker thread behind the progress dialog, and the menu title is
            // updated when it finishes.
            R.id.menu_expert_collapse ->BackgroundTasks.Collapse(this).execute()

            R.id.menu_share_json -> {
                jsonData?.let {
                    // The exported JSON is the pretty-printed form of the raw data, not the parsed
                    // tree.
                    JsonTransformer.prettyPrintPlain(this, it).let { pretty ->
                        exportAsFile(pretty, "json")
                    }
                }
            }

            R.id.menu_export_e8 -> {
                // getE8 of the current tab is exported as hex text. setExpertOptionsVisibility
                // shows this item only on "BER (n)" tabs.
                getCurrentTab()?.getE8()?.let { base16 ->
                    exportAsFile(base16, "txt")
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Search intents are routed to the current expert tab. Every other intent, such as a newly
     * discovered tag, starts a fresh HandleIntent task.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            getCurrentTab()?.let {
                it.searchItems(query)
            }
        } else {
            BackgroundTasks.HandleIntent(this, intent).execute()
        }
    }
     /**
      * Both animators run from the primary color to the search color in 200 ms, and reverse()
      * plays them back to the primary color.
      */
     fun setSearchingMode(searching: Boolean) {
        val toolbarParams = mActionToolbar.layoutParams as AppBarLayout.LayoutParams
        val color_pri = ContextCompat.getColor(this, R.color.colorPrimary)
        val color_srch = ContextCompat.getColor(this, R.color.colorPrimarySearch)
        val animationAppBar = ObjectAnimator.ofObject(mAppBar, "backgroundColor", ArgbEvaluator(), color_pri, color_srch)
        val animationToolbar = ObjectAnimator.ofObject(mActionToolbar, "backgroundColor", ArgbEvaluator(), color_pri, color_srch)
        animationAppBar.duration = 200
        animationToolbar.duration = 200
        if (searching) {
            // Scroll flags 0 pin the toolbar while searching, and the tabs and swiping are
            // disabled so the search stays on one tab.
            toolbarParams.scrollFlags = 0
            mTabLayout.visibility = View.GONE
            mViewPager.setPagingScrollEnabled(false)
            animationAppBar.start()
            animationToolbar.start()
        } else {
            // Leaving search restores the tab strip according to the current adapter's tab count.
            tabVisibility()
            mViewPager.setPagingScrollEnabled(true)
            animationAppBar.reverse()
            animationToolbar.reverse()
        }
    }

    /**
     * Writes the content to one fixed cache file, export.<ext>, which each export overwrites. The
     * file is shared through the FileProvider authority as application/json or application/txt,
     * and the chooser intent grants read access to the URI.
     */
    private fun exportAsFile(content: String, ext: String) {
        val file = File(cacheDir, "/export." + ext)
        val contentUri = FileProvider.getUriForFile(
                this,
                "de.quavatra.eticketinfo.provider", file)
        val output = FileOutputStream(file)
        val writer = OutputStreamWriter(output)
        writer.write(content)
        val shareIntent = ShareCompat.IntentBuilder.from(this)
                .setType("application/$ext")
                .setStream(contentUri)
                .setChooserTitle(R.string.share_with_app)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(shareIntent)
        writer.close()
        output.flush()
        output.close()
    }
   /**
    * Runs on the HandleIntent worker thread, which is why each Toast is posted through
    * runOnUiThread. Each branch leaves its result in jsonData, and an early return leaves the
    * previous jsonData unchanged.
    */
   private fun handleIntent(intent: Intent) {
        // canScan blocks a second tag or intent while one is being handled. It is set back to true
        // in HandleIntent.onPostExecute, whether or not the intent gave data.
        if (canScan) {
            canScan = false
            when {
                // Tags are only read when they list NfcA among their technologies. They are then
                // opened as IsoDep, and processNM drives the exchange by calling nfccall for each
                // command it needs sent.
                intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_TECH_DISCOVERED ->
                    // Hier wird abgefragt, ob NFC eingeschaltet ist
                    if (nfcAdapter.isEnabled) {
                        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                        if (tag != null) {
                            val techList = tag.techList
                            val tech = NfcA::class.java.name
                            // The vibrations before and after the read mark the start and end of
                            // the card exchange.
                            vibrate()
                            var gefunden = false
                            for (s in techList) {
                                if (tech == s) {
                                    NfcA.get(tag) ?: return
                                    try {
                                        isoDep = IsoDep.get(tag)
                                        isoDep.connect()
                                        jsonData = String(cppHandler.processNM { command -> nfccall(command) }, StandardCharsets.UTF_8)
                                    } catch (e: Exception) {
                                        // A failed read is an empty read, not the previous card's data.
                                        jsonData = ""
                                    } finally {
                                        // The connection is closed even after a failed read, so
                                        // the next tag can connect.
                                        if (::isoDep.isInitialized && isoDep.isConnected) isoDep.close()
                                    }
                                    gefunden = true
                                }
                            }
                            if (!gefunden) {
                                // HandleIntent.onPostExecute recognizes this exact string to show
                                // the unknown-card message, so the two literals must stay
                                // identical.
                                jsonData = "{\"expertview\":[{\"base16\":\"\",\"error\":\"Unbekannte Karte\",\"type\":\"Error\"}],\"passengerview\":[]}"
                            }
                            vibrate()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(this@ViewActivity, "NFC ist ausgeschaltet.", Toast.LENGTH_LONG).show() }
                    }
                intent.action == Intent.ACTION_VIEW -> {
                    // Marks the data as an import, so TransformJSON may warn about a version
                    // mismatch. Resetting warned allows one warning per imported file.
                    contextIsImport = true
                    warned = false
                    val uri = intent.data
                    if (uri != null) {
                        val result = ByteArrayOutputStream()
                        try {
                            // The whole file is buffered in memory before it is decoded with the
                            // platform default charset. A very large file is reported through the
                            // OutOfMemoryError branch.
                            contentResolver.openInputStream(uri).use { input ->
                                result.use { output ->
                                    input?.copyTo(output)
                                }
                            }
                            jsonData = String(result.toByteArray())
                        } catch (e: OutOfMemoryError) {
                            runOnUiThread { Toast.makeText(this, "nicht genügend Speicherplatz", Toast.LENGTH_LONG).show() }
                        } catch (e: Exception) {
                            // A missing file or one the app may not read
                            runOnUiThread { Toast.makeText(this, "keine Daten vorhanden", Toast.LENGTH_LONG).show() }
                        }
                    } else {
                        runOnUiThread { Toast.makeText(this, "keine Daten vorhanden", Toast.LENGTH_LONG).show() }
                    }
                }
                intent.action == "de.quavatra.eticketreader.barcode" -> {
                    // scanData is supplied by CPPHandler. An empty decode result counts as failure
                    // and keeps the previous jsonData.
                    cppHandler.scanData?.let {
                        val uncompressed = String(cppHandler.decodeBarcode(it), StandardCharsets.UTF_8)
                        if (uncompressed.isEmpty()) {
                            runOnUiThread { Toast.makeText(this, "Dekodierungsfehler", Toast.LENGTH_LONG).show() }
                        } else {
                            jsonData = uncompressed
                        }
                        vibrate()
                    }
                }
                intent.action == "de.quavatra.eticketreader.import.e8" -> {
                    // Without a "byteData" extra, the method returns and jsonData is not changed.
                    val data = intent.getByteArrayExtra("byteData") ?: return
                    jsonData = String(CPPHandler.decodeE8(data), StandardCharsets.UTF_8)
                }
                else -> jsonData = intent.getStringExtra("de.quavatra.eticketaudit.JSONDATA") ?: return
            }
        }
    }

    private fun vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibro = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // A 100 ms pulse at amplitude 10 on the 1 to 255 scale.
            vibro.vibrate(VibrationEffect.createOneShot(100, 10))
        } else {
            //deprecated in API 26
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(100)
        }
    }

    //Nfc Kommandos
    private fun nfccall(command: ByteArray): ByteArray {
        // An IOException during transceive is turned into an empty response, which processNM
        // receives in place of the card's answer.
        return try {
            isoDep.transceive(command)
        } catch (ex: IOException) {
            ByteArray(0)
        }
    }

    //wechsel Adapter
    //Wenn jsonData nicht leer ist, wird je nach Modus der passende Adapter gesetzt und die Daten transformiert.
    private fun switchAdapters(expert: Boolean) {
        // Each call builds a new adapter, so tabs from earlier data are discarded. TransformJSON's
        // onPostExecute runs on the main thread only after this method returns, so the new adapter
        // is already set on the pager when populateAdapter fills it.
        if (!jsonData.isNullOrEmpty()) {
            if (expert) {
                expertTabsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
                // Removing before adding prevents a second registration when expert mode is chosen
                // again.
                mViewPager.removeOnPageChangeListener(getOnPageChangeListener())
                mViewPager.addOnPageChangeListener(getOnPageChangeListener())
                BackgroundTasks.TransformJSON(this).execute()
                mViewPager.adapter = expertTabsPagerAdapter
                mActionToolbar.title = "Expertenansicht"
            } else {
                simpleTabsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
                BackgroundTasks.TransformJSON(this).execute()
                mViewPager.adapter = simpleTabsPagerAdapter
                mActionToolbar.title = "Fahrgastansicht"
                // Passenger mode has no per-tab security levels, so the listener is removed.
                mViewPager.removeOnPageChangeListener(getOnPageChangeListener())
            }
        }
        // Runs even without data, so the menu's checked state and option visibility are
        // recomputed.
        invalidateOptionsMenu()
    }

    private fun setTabLayoutMode() {
        // Posted so that the measurement happens after the tab layout has its tabs. measure(0, 0)
        // asks for the natural width without limits.
        mTabLayout.post {
            val metrics = DisplayMetrics()
            applicationContext.windowManager.defaultDisplay.getMetrics(metrics)
            val screenWidth = metrics.widthPixels

            mTabLayout.measure(0, 0)
            // For example, on a 1080px screen a natural tab width of 900px gives fixed tabs, while
            // a width of 1400px makes them scrollable.
            if (screenWidth > mTabLayout.measuredWidth) {
                mTabLayout.tabMode = TabLayout.MODE_FIXED
            } else {
                mTabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }
    }
    // Füllt den aktiven Adapter mit Tabs aus dem Parsergebnis
    private fun populateAdapter() {
        // Does nothing until TransformJSON has produced a result. nm records whether the passenger
        // view has an "NM" group, and both branches use it.
        cppResult?.let{ cppResult->
            nm = cppResult.passengerview.any { it.name == "NM" }
            if (isExpert) {
                // The expert adapter is cleared first because the same adapter may be filled
                // again. The passenger branch relies on switchAdapters having made a new adapter.
                expertTabsPagerAdapter.dropData()

                val applog = arrayListOf<Expertviewitem>()

                var firstStbIsConsidered = true
                val otherTabs = arrayListOf<Pair<Fragment, String>>()
                // Tab order: STB and BER items in their original order, then all other items, then
                // one AppLog tab that collects every E5 item. For example, types E5a, BER (1),
                // Foo, STB, E5b give the tabs BER (1), STB, Foo and AppLog with two entries.
                for (item in cppResult.expertview) {
                    val type = item.type
                    when {
                        type.startsWith("E5") -> applog.add(item)
                        type.startsWith("STB") -> {
                            expertTabsPagerAdapter.addTab(ExpertTabFragment.newInstance(item), type)
                            // Only the first STB item shows its QR security level while the tabs
                            // are being built.
                            if (firstStbIsConsidered) {
                                showQrCodeSecurityLevel(item)
                                firstStbIsConsidered = false
                            }
                        }
                        type.startsWith("BER") -> expertTabsPagerAdapter.addTab(ExpertTabFragment.newInstance(item), type)
                        else -> otherTabs.add(Pair(ExpertTabFragment.newInstance(item), type))
                    }
                }


                for (item in otherTabs) {
                    expertTabsPagerAdapter.addTab(item.first, item.second)
                }


                if (applog.size > 0) expertTabsPagerAdapter.addTab(ExpertTabFragment.newInstance(applog), "AppLog")
                // After the tabs are rebuilt, the level is shown for whatever tab the pager now
                // points at, using the same title rules as onPageSelected.
                when (val title = getCurrentTabTitle()) {
                    null -> {
                    }
                    else -> when {
                        // As in onPageSelected, "BER (12)" gives 12.
                        title.startsWith("BER (") -> showNFCSecurityLevel(cppResult, title.slice(5 until title.length - 1).toInt())
                        title.equals("BER", true) -> showNFCSecurityLevel(cppResult, -1)
                        title.equals("APPVERZ", true) -> showNFCSecurityLevel(cppResult, 0)
                        else -> (getCurrentTab()?.tabItems?.first())?.let {
                            showQrCodeSecurityLevel(it)
                        }
                    }
                }
            } else {
                var pkiMessage: Expertviewitem? = null
                // The labelled run lets return@findPkiMessage stop at the first PKI Message.
                run findPkiMessage@ {
                    cppResult.expertview.forEach {
                        if (it.type == "PKI Message") {
                            pkiMessage = it
                            return@findPkiMessage
                        }
                    }
                }
                // A missing Ticket group is passed to EntitlementsFragment as a flag, next to
                // whether a PKI Message exists and the parser's validity.
                var ticketFound = false
                for (tickets in cppResult.passengerview) {
                    if (tickets.name == "Ticket") {
                        ticketFound = true
                        break
                    }
                }
                val validity = cppResult.valid
                val passengerview = cppResult.passengerview
                val entitlementsList = ArrayList<Entitlement>()
                val transactionsList = ArrayList<Transaction>()
                val cardList = ArrayList<Passengerviewitempair>()
                for (item in passengerview) {
                    val key = item.name
                    if (key == "NM") {
                        if (item.name == "NM") {
                            for (nmItems in item.items) {
                                // Each item of the NM group is cast to Passengerviewitempair, so
                                // the group must hold only such pairs.
                                cardList.add(nmItems as Passengerviewitempair)
                            }
                        }
                    }
                    if (key == "Ticket") {
                        entitlementsList.add(Entitlement(item))
                    }

                    // Transactions are only collected for NM cards. Each entry is split into its
                    // pairs and name, and the date is the second component of its first pair.
                    if (nm) {
                        if (key == "Transaktionsliste") {
                            for (t in item.items) {
                                val (pairs, name) = t as Passengerviewitem
                                val date = (pairs[0] as Passengerviewitempair).component2()
                                transactionsList.add(Transaction(name, date))
                            }
                        }
                    }
                }

                // The Tickets tab is always added, and the Karte tab only for NM cards.
                simpleTabsPagerAdapter.addTab(EntitlementsFragment.newInstance(entitlementsList, pkiMessage != null, !ticketFound, validity), "Tickets")
                //if NM is true add the card fragment
                if (nm) {
                    simpleTabsPagerAdapter.addTab(CardFragment.newInstance(cardList, transactionsList), "Karte")
                }
            }
        }
    }

    // Bestimmt das Sicherheitslevel aus dem Parsergebnis und zeigt es in einer Snackbar an
    private fun showNFCSecurityLevel(data: Cppparseresult?, selectedCase: Int) {
        val searchHandler = SearchHandler()
        // A tab whose level can't be determined shows none, not the previous tab's.
        securityLevel = null
        data?.let {
            val node = it.expertview.firstOrNull { item -> item.type == "AppVerz" }
            val directory = node?.parsed
            if (directory != null) {
                // With an AppVerz directory, a selectedCase of -1 also goes to findTicketSec. The
                // tree fallback below is only used without a directory.
                securityLevel = if (selectedCase == 0) searchHandler.findCardSL(directory) else searchHandler.findTicketSec(directory, selectedCase)
            } else if (selectedCase == -1) {
                val root = it.expertview.firstOrNull()?.parsed as? Innernode ?: return
                // Any missing root, missing children or missing matching entry ends the method
                // without a snackbar.
                val entry = (root.children ?: return).firstOrNull { child -> (child as? Innernode)?.typ == "Verzeichniseintrag \u2013 Berechtigung" } ?: return
                securityLevel = searchHandler.findTicketSecurityLevel(entry)
            }
        }
        securityLevel?.let {
            // The snackbar is anchored to the first child of the content view, which must exist
            // for the !! to succeed.
            val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
            val snackbar = Snackbar.make(view!!, "Sicherheitslevel $it", 8000)
            snackbar.setAction("OK") { snackbar.dismiss() }.show()
        }
    }

    /**
     * Always reads from the expert adapter and casts the page to ExpertTabFragment. It returns
     * null when that adapter has not been created or has no tabs.
     */
    fun getCurrentTab(): ExpertTabFragment? {
        return if (::expertTabsPagerAdapter.isInitialized && expertTabsPagerAdapter.count > 0) {
            expertTabsPagerAdapter.getItem(mViewPager.currentItem) as ExpertTabFragment
        } else null
    }

    /**
     * Gives the title of the pager's current position from the expert adapter, or null under the
     * same conditions as getCurrentTab.
     */
    private fun getCurrentTabTitle(): String? {
        return if (::expertTabsPagerAdapter.isInitialized && expertTabsPagerAdapter.count > 0) {
            expertTabsPagerAdapter.getPageTitle(mViewPager.currentItem) as String
        } else null
    }

    private fun setExpertOptionsVisibility(visibility: Boolean) {
        searchItem.isVisible = visibility
        shareJson.isVisible = visibility
        collapseAll.isVisible = visibility
        exportE8.isVisible = visibility
        // When a title exists, E8 export is further limited to "BER (n)" tabs.
        getCurrentTabTitle()?.let {
            exportE8.isVisible = visibility && it.startsWith("BER (")
        }
    }

    private fun tabVisibility() {
        // The tab strip is hidden when there are zero or one tabs. The page limit equal to the tab
        // count keeps every page alive while swiping.
        if (mViewPager.adapter!!.count <= 1) {
            mTabLayout.visibility = View.GONE
        } else {
            mTabLayout.visibility = View.VISIBLE
        }
        mViewPager.offscreenPageLimit = mViewPager.adapter!!.count
    }

    fun showProgressBar() {
        CShowProgress.showProgress(this)
    }

    fun changeProgressColor() {
        CShowProgress.changeColor(this)
    }

    fun hideProgressBar() {
        CShowProgress.hideProgress()
    }

    //FRAGMENT
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val mFragmentList: ArrayList<Fragment> = ArrayList()
        private val mFragmentTitleList: ArrayList<String> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Each added tab notifies the pager right away, so the tabs appear one by one while
         * populateAdapter runs.
         */
        fun addTab(fragment: Fragment, title: String) {
            mFragmentTitleList.add(title)
            mFragmentList.add(fragment)
            notifyDataSetChanged()
        }

        /**
         * Does not notify the pager. The next addTab call does that.
         */
        fun dropData() {
            mFragmentTitleList.clear()
            mFragmentList.clear()
        }

        /**
         * POSITION_NONE makes the pager recreate every page on each change, so replaced fragments
         * are shown instead of cached ones.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }


    /**
     * Shows or hides both navigation buttons and both spacers together. Showing them takes focus
     * away from the search field.
     */
    fun setButtonsVisibility(visibility: Int) {
        btnNext.visibility = visibility
        btnPrev.visibility = visibility
        btnSep.visibility = visibility
        btnSep2.visibility = visibility
        if (visibility == View.VISIBLE) {
            searchItem.actionView!!.clearFocus()
        }
    }

    /**
     * Nothing is shown for a null version. Version 0 gets the outdated-file text, and any other
     * number is split as two digits, one digit, then the rest. For example, 10203 becomes
     * "10.2.03".
     */
    fun showOldJsonDialog(version: Int?) {
        if (version != null) {
            version.toString().let { digits ->
                var message: String? = null
                if (version == 0) {
                    message = "Die importierte JSON-Datei wurde mit einer veralteten Version erzeugt. Die angezeigten Daten können möglicherweise falsch sein"
                } else {
                    message = "Die importierte JSON-Datei wurde mit einer anderen Version (" + digits.slice(0 until 2) + "." + digits[2] + "." + digits.slice(3 until digits.length) + ") erzeugt. Die angezeigten Daten können möglicherweise falsch sein"
                }
                AlertDialog.Builder(this)
                        .setTitle("Warnung")
                        .setMessage(message)
                        .setPositiveButton("OK") { _,_ ->}
                        .create()
                        .show()
            }
        }
    }

    fun getbtnNextid(): Int {
        return btnNext.id
    }

    // Show security level of QR codes
    internal fun showQrCodeSecurityLevel(item: Expertviewitem) {
        // Items without a parsed tree are skipped. Only a root of type "Statische Berechtigung" is
        // checked, and findQr returning null means no snackbar.
        val selected = (item.parsed ?: return) as Innernode
        if (selected.typ == "Statische Berechtigung") {
            val level = SearchHandler().findQr(selected) ?: return
            val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
            val snackbar = Snackbar.make(view!!, "Sicherheitslevel $level", 8000)
            snackbar.setAction("OK") { snackbar.dismiss() }
            snackbar.show()
        }
    }

    /**
     * Each task holds the activity through a WeakReference and checks it at every step, so a
     * finished activity is not kept alive or updated.
     */
    class BackgroundTasks {
        class TransformJSON(activity: ViewActivity) : AsyncTask<Unit, Unit, Unit>() {
            private val activityRef = WeakReference(activity)
            /**
             * The progress dialog is only opened if HandleIntent has not already opened one, so a
             * read followed by a parse shows a single dialog.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                activityRef.get()?.let { activity ->
                    activity.setTabLayoutMode()
                    if (!activity.progressBarStarted) {
                        activity.showProgressBar()
                        activity.progressBarStarted = true
                    }
                }
            }
            /**
             * The parse runs on the worker thread and writes cppResult directly. When jsonData is
             * null, cppResult keeps its old value.
             */
            override fun doInBackground(vararg params: Unit?) {
                activityRef.get()?.let { activity ->
                    activity.jsonData?.let { data ->
                        JsonTransformer.transformToStructureNodeNameless(activity, data).let {
                            activity.cppResult = it
                        }
                    }
                }

            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)
                activityRef.get()?.let { activity ->
                    activity.setTabLayoutMode()
                    // The dialog is dismissed after 500 ms, while the flag is reset immediately,
                    // so the next task may open its own dialog.
                    Handler().postDelayed({
                        activity.hideProgressBar()
                    }, 500)
                    activity.progressBarStarted = false
                    if (activity.cppResult == null) {
                        return@let
                    }
                    activity.populateAdapter()
                    val version = activity.applicationContext.packageManager.getPackageInfo(activity.packageName, 0)
                    // For imports, the warning appears at most once per file and only when the
                    // parse is valid and its version differs from the app's versionCode.
                    if (!activity.warned && activity.contextIsImport) {
                        if (activity.cppResult == null || activity.cppResult!!.version != version.versionCode) {
                            if (activity.cppResult != null && activity.cppResult!!.valid) {
                                activity.warned = true
                                activity.showOldJsonDialog(activity.cppResult?.version)
                            }
                        }
                    }
                }
            }
        }
        class Collapse(activity: ViewActivity) : AsyncTask<Unit, Unit, Unit>() {
            private val activityRef = WeakReference(activity)
            /**
             * The tab is captured on the main thread when the task is created, so the worker and
             * onPostExecute act on that tab even if the pager moves on.
             */
            private val currentTab = activityRef.get()?.getCurrentTab()

            override fun onPreExecute() {
                super.onPreExecute()
                activityRef.get()?.let {
                    it.showProgressBar()
                }
            }

            override fun doInBackground(vararg params: Unit?) {
                // Only the tab's data is folded here. The views are refreshed in onPostExecute on
                // the main thread.
                currentTab?.collapseAll()
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)
                activityRef.get()?.let { activity ->
                    activity.hideProgressBar()
                    currentTab?.refresh()

                    // The menu title offers the opposite of the tab's new state, matching
                    // onPrepareOptionsMenu.
                    if (currentTab?.isCollapsed()!!) {
                        if (activity::collapseAll.isInitialized) {
                            activity.collapseAll.title = activity.resources.getString(R.string.aufklappen)
                        }
                    } else {
                        if (activity::collapseAll.isInitialized) {
                            activity.collapseAll.title = activity.resources.getString(R.string.zuklappen)
                        }
                    }
                }
            }
        }

        class HandleIntent(activity: ViewActivity, private val intent: Intent) : AsyncTask<String, Int, Boolean>() {
            private val activityRef = WeakReference(activity)
            /**
             * No dialog is opened while another intent is still being handled, because
             * handleIntent will ignore this intent anyway.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                activityRef.get()?.let { activity ->
                    if (activity.canScan) {
                        activity.showProgressBar()
                        activity.progressBarStarted = true
                    }
                }
            }

            override fun doInBackground(vararg params: String?): Boolean {
                val activity = activityRef.get() ?: return false
                // Returns true whenever the activity still exists, whether or not data was found.
                // The result is not read in onPostExecute.
                activity.handleIntent(intent)
                return true
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                // Nothing happens while jsonData is null. Any non-null value, including empty
                // data, ends in switchAdapters, which itself skips empty data.
                activityRef.get()?.let { activity ->
                    activity.jsonData?.let { data ->
                        when {
                            // Empty data means a failed read. The export, share and collapse items
                            // are hidden because there is nothing to act on.
                            data.isEmpty() -> {
                                Toast.makeText(activity, "Bitte Karte erneut vorhalten", Toast.LENGTH_SHORT).show()
                                Handler().postDelayed({
                                    activity.hideProgressBar()
                                }, 200)
                                if (activity::collapseAll.isInitialized) activity.collapseAll.isVisible = false
                                if (activity::exportE8.isInitialized) activity.exportE8.isVisible = false
                                if (activity::shareJson.isInitialized) activity.shareJson.isVisible = false
                                activity.hideProgressBar()
                            }
                            data == "{\"expertview\":[{\"base16\":\"\",\"error\":\"Unbekannte Karte\",\"type\":\"Error\"}],\"passengerview\":[]}" -> {
                                Toast.makeText(activity, "Unbekannte Karte", Toast.LENGTH_SHORT).show()
                                // Resetting the flag lets TransformJSON open its own dialog for
                                // the error result.
                                activity.progressBarStarted = false
                                Handler().postDelayed({
                                    activity.hideProgressBar()
                                }, 200)
                            }
                            else -> {
                                // For real data, the dialog stays open, with progressBarStarted
                                // still true, and takes the accent color. TransformJSON then
                                // reuses it and closes it when parsing ends.
                                activity.changeProgressColor()
                                if (activity.isExpert) activity.mActionToolbar.title = "Expertenansicht"
                                else activity.mActionToolbar.title = "Fahrgastansicht"
                            }
                        }
                        activity.switchAdapters(activity.isExpert)
                    }
                    // Re-enables scanning after every handled intent, including ones that produced
                    // no data.
                    activity.canScan = true
                }
            }
        }
    }

    /**
     * One progress dialog is shared by the activity and all background tasks through this
     * companion, and mDialog is its only reference.
     */
    companion object CShowProgress {
        var mDialog: Dialog? = null

        fun showProgress(mContext: Context) {
            // A dialog still shown would lose its reference and stay on screen.
            hideProgress()
            mDialog = Dialog(mContext)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.custom_progress_layout)
            val window = mDialog!!.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.show()
        }

        fun changeColor(mContext: Context) {
            if (mDialog != null) {
                // Tints the spinner of the current dialog with the accent color. Nothing happens
                // when no dialog is open.
                val progressBar = mDialog!!.findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            }
        }

        fun hideProgress() {
            // Calling this with no dialog open does nothing, so repeated or delayed hides do no
            // harm.
            if (mDialog != null) {
                mDialog!!.dismiss()
                mDialog = null
            }
        }
    }
}
