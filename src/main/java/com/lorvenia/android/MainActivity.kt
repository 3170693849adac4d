/*
 * Hosts a full-screen WebView that runs the POS web app and links it to native printing, pairing,
 * station and full-screen features through DesktopBridge. onCreate builds the view tree (WebView,
 * a settings button and an update dot) and creates the bridge with lambdas that read or change
 * activity state at call time. It then configures the WebView and loads a URL from the intent, the
 * saved state or startUrl. AppWebViewClient and AppChromeClient keep navigation to http(s),
 * remember the last page and swap main-frame errors for an offline page. They route camera,
 * location and file-picker requests through activity-result launchers, holding each pending
 * request in a field until the result arrives. A lifecycle-bound loop checks for updates while the
 * activity is started, and onResume reloads the page when the language changed while the activity
 * was away.
 */
package com.lorvenia.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra carrying a URL to open; urlFrom accepts it only when it starts with the home
         * origin, otherwise onCreate falls back to startUrl and onNewIntent loads nothing.
         */
        const val EXTRA_URL = "com.lorvenia.android.URL"
        
        /**
         * Six hours between update checks, counted from AppUpdater.lastCheckedAt, so a relaunch
         * two hours after a check waits about four more hours.
         */
        private val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
        /**
         * After a check throws, the loop sleeps 30 minutes and then recomputes the due time.
         */
        private const val RETRY_MS = 30 * 60 * 1000L
    }

    /**
     * These lateinit fields are assigned in onCreate; touching them earlier throws.
     */
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var bridge: DesktopBridge
    private lateinit var customerScreen: CustomerScreen

    /**
     * Small red dot drawn over the settings button, visible only while AppUpdater.known returns
     * non-null; showUpdateDot keeps it in sync.
     */
    private lateinit var updateDot: View
    
    /**
     * True while system bars are hidden; only setFullScreen changes it, and the bridge reads it
     * through isFullScreen.
     */
    private var fullScreen = false

    /** Popup dialogs while shown; onDestroy dismisses them, which destroys their WebViews. */
    private val popups = mutableListOf<Dialog>()

    /**
     * Result of the page's file chooser; the parsed URIs go to the stored callback once and the
     * field is cleared so a later result cannot reach an old callback.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
        fileCallback = null
    }
    /**
     * Callback from onShowFileChooser that must be answered exactly once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Camera request from the page waiting on the OS permission dialog; askCamera answers it and
     * clears the field.
     */
    private var pendingWebPermission: PermissionRequest? = null
    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val req = pendingWebPermission ?: return@registerForActivityResult
        pendingWebPermission = null
        if (granted) req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        else req.deny()
    }

    /**
     * Origin and callback of a location prompt waiting on the OS dialog.
     */
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val (origin, callback) = pendingGeo ?: return@registerForActivityResult
        pendingGeo = null
        // Allowed if either fine or coarse location was granted; the final false means WebView
        // does not retain the decision beyond the current page.
        callback.invoke(origin, result.values.any { it }, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display from turning off while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this)
        web = WebView(this)

        // Registered with WebSession here and released in onDestroy through detach, before
        // destroy.
        WebSession.attach(web)
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // A 36dp button at the left edge, vertically centred; added after the WebView, so
        // FrameLayout draws it on top.
        root.addView(printerButton(), FrameLayout.LayoutParams(dp(36), dp(36), Gravity.START or Gravity.CENTER_VERTICAL))
        updateDot = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(UiColor.RED)
                setStroke(dp(1), Color.WHITE)
            }
            visibility = View.GONE
        }
        // Same gravity as the button; bottomMargin 15 lifts the 10dp dot 15dp above centre and
        // leftMargin 28 puts it at x 28–38, near the 36dp button's top-right corner.
        root.addView(updateDot, FrameLayout.LayoutParams(dp(10), dp(10), Gravity.START or Gravity.CENTER_VERTICAL).apply {
            leftMargin = dp(28); bottomMargin = dp(15)
        })
        setContentView(root)
        // Runs after setContentView so root is attached when inset handling is set up.
        applySystemBarInsets()
        // Created before the bridge because the showCustomerScreen and customerScreenStatus lambdas
        // call it; onStart and onStop drive it.
        customerScreen = CustomerScreen(this)
        // One SystemPrinter is shared by PrintService and the bridge.
        val printer = SystemPrinter(this, root)
        bridge = DesktopBridge(
            scope = lifecycleScope,
            service = PrintService(
                applicationContext, HtmlRenderer(root), printer,
            ),
            systemPrinter = printer,
            printerNames = { PrinterStore.names(applicationContext) },
            isFullScreen = { fullScreen },
            toggleFullScreen = {
                setFullScreen(!fullScreen)
                fullScreen
            },
            openStation = { auto ->
                startActivity(Intent(this, StationActivity::class.java)
                    .putExtra("auto_pair", auto))
            },
            stationStatus = {
                val station = StationSettings(this)
                JSONObject()
                    .put("paired", station.isPaired)
                    .put("store_id", station.storeId ?: JSONObject.NULL)
                    .put("running", station.isPaired && station.enabled)
            },
            showCustomerScreen = { customerScreen.setCode(it) },
            customerScreenStatus = { customerScreen.status() },
            partnerDevice = { PartnerDevice.bridgeInfo(applicationContext) },
        )

        // Settings and clients are set before the bridge is installed and before any URL loads, so
        // the first page already runs with them.
        configure(web)
        bridge.install(web)
        // When the bridge reports no support, a long toast tells the user the system WebView is
        // too old for direct printing.
        if (!bridge.supported) {
            Toast.makeText(this, "WebView ในเครื่องนี้เก่าเกินไป พิมพ์ตรงไม่ได้ — อัปเดต \"Android System WebView\" จาก Play Store", Toast.LENGTH_LONG).show()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks WebView history first and closes the activity only when none is left.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // On recreation the saved history is restored instead of loading a fresh URL.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(urlFrom(intent) ?: startUrl())
        }

        StationService.resumeIfEnabled(this)

        watchForUpdates()

        // Partner setup opens only on a fresh start when needsAsk is true; otherwise partner
        // devices refresh in the background, and any exception is swallowed so a failed refresh
        // cannot crash the activity.
        if (savedInstanceState == null && PartnerDevice.needsAsk(this)) {
            startActivity(Intent(this, PartnerSetupActivity::class.java))
        } else if (PartnerDevice.isPartner(this)) {
            lifecycleScope.launch { try { PartnerDevice.refresh(applicationContext) } catch (_: Exception) {} }
        }

        // Records the language the page uses so onResume can detect a change.
        AppLang.syncFromWeb(this)
        webLang = AppLang.current
    }
    /**
     * Holds "th" only until onCreate assigns the current language.
     */
    private var webLang: String = "th"

    private fun startUrl(): String {
        // With no remembered page the home URL is always used; with one, home is used when online
        // and the remembered page when offline.
        val remembered = LastPosPage.get(this) ?: return BuildConfig.APP_URL
        return if (isOnline()) BuildConfig.APP_URL else remembered
    }

    private fun isOnline(): Boolean {
        // A missing ConnectivityManager counts as online, and no active network counts as offline;
        // both INTERNET and VALIDATED must hold, so a network without working internet counts as
        // offline.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun watchForUpdates() {
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block on stop and restarts it on start, so checks run
            // only while the activity is visible and the due time is recomputed each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                showUpdateDot()
                while (true) {
                    // Example: last check at T, now T+5h gives due = 1h, so it sleeps an hour; a
                    // zero or negative value checks at once.
                    val due = AppUpdater.lastCheckedAt(this@MainActivity) + CHECK_EVERY_MS - System.currentTimeMillis()
                    if (due > 0) delay(due)
                    var ok = false
                    try {
                        // notifyOnce runs only when check returns a non-null result.
                        AppUpdater.check(this@MainActivity)?.let { AppUpdater.notifyOnce(this@MainActivity, it) }
                        ok = true
                    } catch (_: Exception) { /* try again after RETRY_MS */ }
                    showUpdateDot()
                    if (!ok) delay(RETRY_MS)
                }
            }
        }
    }

    internal fun showUpdateDot() {
        updateDot.visibility = if (AppUpdater.known(this) != null) View.VISIBLE else View.GONE
    }

    /**
     * Non-https URLs are refused with a toast, APKs go to UpdateActivity, and anything else is
     * queued with DownloadManager.
     */
    private fun onDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val isApk = mimeType == AppUpdater.APK_TYPE ||
            fileName.endsWith(".apk", ignoreCase = true)
        if (!url.startsWith("https://")) {
            return Toast.makeText(this, "ดาวน์โหลดไฟล์ชนิดนี้ในแอปไม่ได้", Toast.LENGTH_LONG).show()
        }
        if (isApk) {
            startActivity(Intent(this, UpdateActivity::class.java)
                .putExtra(UpdateActivity.EXTRA_URL, url))
            return
        }
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("User-Agent", userAgent ?: "")
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // DownloadManager sends its own request, so the WebView's cookies for the URL are
            // copied in to keep the session.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            getSystemService(DownloadManager::class.java).enqueue(request)
            Toast.makeText(this, "กำลังดาวน์โหลด $fileName (ดูได้ในแจ้งเตือน / โฟลเดอร์ Download)", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "ดาวน์โหลดไม่สำเร็จ", Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configure(view: WebView) {
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Pages cannot read local files, and https pages cannot load http subresources.
            allowFileAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(true)     // รับ target=_blank ผ่าน onCreateWindow
            // Lets script call window.open, which reaches onCreateWindow.
            javaScriptCanOpenWindowsAutomatically = true
            // Fixed at 100 so system font scaling does not resize the POS layout.
            textZoom = 100
            // The default user agent is kept and a shell marker is appended.
            userAgentString = "$userAgentString PosShellAndroid/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per view; popups get the same setting because
            // onCreateWindow calls configure on them.
            setAcceptThirdPartyCookies(view, true)
        }

        view.webViewClient = AppWebViewClient()
        view.webChromeClient = AppChromeClient()

        view.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            onDownload(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * Shared by the main view and popups, which is why the history and error handlers check view
     * !== web.
     */
    private inner class AppWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // The bridge is told about every page start, in popups too.
            bridge.onPageStarted(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // http and https stay in the WebView; any other scheme is handed to another app and
            // not loaded here.
            if (uri.scheme == "https" || uri.scheme == "http") return false
            openExternally(uri)
            return true
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            // Only the main view's pages are remembered, so a popup never replaces the last POS
            // page.
            if (view !== web || url == null) return
            LastPosPage.remember(this@MainActivity, url)
            WebSession.noteUrl(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource errors are ignored; only a failed main-frame load in the main view is
            // replaced.
            if (!request.isForMainFrame) return
            if (view !== web) return
            // A failed URL on the home origin is passed to NoInternetPage as is; any other URL
            // becomes the home root.
            val failed = request.url.toString()
                .takeIf { it.startsWith(BuildConfig.APP_URL) }
                ?: BuildConfig.APP_URL
            view.loadDataWithBaseURL(null, NoInternetPage.html(failed), "text/html", "utf-8", null)
        }
    }

    /**
     * Open so onCreateWindow can subclass it to close a popup.
     */
    private open inner class AppChromeClient : WebChromeClient() {

        override fun onShowFileChooser(
            view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
        ): Boolean {
            // A chooser still waiting is answered with null before the new callback replaces it.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            return try {
                pickFiles.launch(params.createIntent())
                true
            } catch (e: ActivityNotFoundException) {
                // With no app to pick files, the callback is dropped and false tells WebView no
                // chooser was shown.
                fileCallback = null
                false
            }
        }

        override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
            val origin = request.origin
            // Only the home origin, and only when video capture is requested; anything else, such
            // as a microphone-only request, is denied.
            val trusted = "${origin.scheme}://${origin.host}" == BuildConfig.APP_ORIGIN
            val wantsCamera = PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
            if (!trusted || !wantsCamera) return@runOnUiThread request.deny()

            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Only video capture is granted, even if other resources were requested too.
                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                // Held until askCamera returns, which then grants or denies it.
                pendingWebPermission = request
                askCamera.launch(Manifest.permission.CAMERA)
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String, callback: GeolocationPermissions.Callback,
        ) {
            // compare scheme and host exactly so look-alike hosts are not trusted
            val originUri = Uri.parse(origin)
            if ("${originUri.scheme}://${originUri.host}" != BuildConfig.APP_ORIGIN) {
                callback.invoke(origin, false, false); return
            }
            // Either an already granted fine or coarse permission is enough.
            val hasGps = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (hasGps) {
                callback.invoke(origin, true, false)
            } else {
                pendingGeo = origin to callback
                // Asks for both; askLocation allows if either is granted.
                askLocation.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
            }
        }

        override fun onCreateWindow(
            view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message,
        ): Boolean {
            // The popup WebView gets the same settings, clients and bridge as the main one.
            val child = WebView(this@MainActivity)
            configure(child)
            bridge.install(child)

            // The popup is shown in a full-screen dialog with a 44dp close button in the top-right
            // corner.
            val sheet = Dialog(this@MainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val chrome = FrameLayout(this@MainActivity).apply {
                addView(child, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(ImageButton(this@MainActivity).apply {
                    setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                    setBackgroundColor(0x99000000.toInt())
                    contentDescription = "ปิด"
                    setOnClickListener { sheet.dismiss() }
                }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP or Gravity.END))
            }
            // Adds onCloseWindow so window.close() from the page dismisses the dialog; permission
            // and chooser handling are inherited.
            child.webChromeClient = object : AppChromeClient() {
                override fun onCloseWindow(window: WebView) = sheet.dismiss()
            }
            sheet.setContentView(chrome)
            // The child is destroyed on every dismissal: close button, back key, window.close or
            // this activity's onDestroy.
            sheet.setOnDismissListener { popups.remove(sheet); child.destroy() }
            popups.add(sheet)
            sheet.show()

            (resultMsg.obj as WebView.WebViewTransport).webView = child
            // Sending the transport hands the child to WebView, which loads the new window into
            // it; true reports that a window was created.
            resultMsg.sendToTarget()
            return true
        }
    }
    /**
     * Opens PrinterSettingsActivity; it is translucent so it stays unobtrusive over the page.
     */
    private fun printerButton(): ImageButton = ImageButton(this).apply {
        setImageResource(R.drawable.ic_settings)
        setBackgroundColor(0x6E2563EB)
        alpha = 0.6f
        contentDescription = getString(R.string.printer_settings)
        setOnClickListener { startActivity(Intent(context, PrinterSettingsActivity::class.java)) }
    }

    /**
     * Hidden bars come back as a transient overlay on a swipe, and the bridge gets the new state
     * so the page can update.
     */
    private fun setFullScreen(on: Boolean) {
        fullScreen = on
        val controller = WindowInsetsControllerCompat(window, root)
        if (on) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        bridge.notifyFullScreen(web, on)
    }

    private fun applySystemBarInsets() {
        // Drawing edge-to-edge, so the padding below is the only thing keeping content clear of
        // the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)   // edge-to-edge
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        root.setBackgroundColor(Color.WHITE)
        WindowInsetsControllerCompat(window, root).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Root is padded by the largest of bar, cutout and keyboard insets per side; for example,
        // a 48px nav bar and a 300px keyboard give 300px bottom padding, so the WebView shrinks
        // above the keyboard. CONSUMED stops children from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime(),
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun openExternally(url: Uri) {
        // With no app for the scheme, the link is silently ignored.
        try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: ActivityNotFoundException) { }
    }

    /**
     * Rounds to whole pixels; at density 2.75, 36dp becomes 99px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an extra that passes urlFrom is loaded; otherwise the current page stays.
        urlFrom(intent)?.let { web.loadUrl(it) }
    }

    private fun urlFrom(intent: Intent?): String? =
        intent?.getStringExtra(EXTRA_URL)?.takeIf { it.startsWith(BuildConfig.APP_URL) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores WebView history so onCreate can restore it after recreation.
        web.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        customerScreen.start()
    }

    override fun onStop() {
        // customerScreen runs only between onStart and onStop, and is stopped before super.onStop.
        customerScreen.stop()
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to storage so the session survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush()
        // Reads the page's language on pause; onResume reloads only if AppLang.current changed
        // while the activity was away.
        AppLang.syncFromWeb(this)
        webLang = AppLang.current
    }

    override fun onDestroy() {
        // Unregistered from WebSession before destroy, matching the attach in onCreate.
        WebSession.detach(web)
        popups.toList().forEach(Dialog::dismiss)
        web.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the dot because update state may have changed while another screen was shown.
        showUpdateDot()
        if (webLang != AppLang.current) {
            webLang = AppLang.current
            web.reload()
        }
    }
}
