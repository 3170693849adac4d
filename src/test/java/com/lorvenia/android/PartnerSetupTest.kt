/*
 * Robolectric tests for the partner setup flow, run against a MockWebServer that plays the
 * partner-device API. Register accepts only the code P-77 and answers 422 with a message for any
 * other code. Status reports registration from the mutable registered flag. Each test drives the
 * real activities by tapping Thai labels, then checks what PartnerDevice stored: the choice, the
 * partner name and the bridge info. setUp points the app at the server before any activity is
 * built or any PartnerDevice call is made.
 */
package com.lorvenia.android

import android.provider.Settings
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartnerSetupTest {
    /**
     * Read by the status handler on every request, so setting it to false makes later refreshes
     * see the device as unregistered.
     */
    private var registered = true
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Routed on the path alone, so a request to any path other than these two gets a 404.
            override fun dispatch(r: RecordedRequest) = when (r.path) {
                "/api/public/partner-devices/register" ->
                    if (JSONObject(r.body.readUtf8()).getString("code") == "P-77")
                        MockResponse().setBody("""{"data":{"partner_name":"Acme","partner_code":"P-77"}}""")
                    else MockResponse().setResponseCode(422).setBody("""{"message":"Unknown partner code"}""")
                "/api/public/partner-devices/status" -> MockResponse().setBody(
                    if (registered) """{"data":{"registered":true,"partner_name":"Acme Two","partner_code":"P-77"}}"""
                    else """{"data":{"registered":false}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @Before fun setUp() {
        useServer(server.url("/").toString().trimEnd('/'))
        // Fixes the device id so that bridgeInfo can be compared below to an exact JSON string.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        System.setProperty("robolectric.createActivityContexts", "true")
    }
    @After fun tearDown() {
        // Cleared so the property does not carry over into later tests in the same JVM.
        System.clearProperty("robolectric.createActivityContexts")
        server.shutdown()
    }


    @Test fun freshInstallAsksAndRegistersPartnerCode() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On a fresh install MainActivity starts the setup screen, and that started intent is
        // replayed here to build it.
        val setup = Robolectric.buildActivity(PartnerSetupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val root = setup.window.decorView
        root.tap("ตัวแทนจำหน่ายติดตั้งให้")
        val code = root.all().filterIsInstance<EditText>()[0]
        assertTrue(code.isShown)
        code.setText("P-78")
        root.tap("ลงทะเบียน")
        // P-78 takes the 422 branch, so the server's message follows the failure prefix and
        // nothing is stored.
        until { root.shows("ลงทะเบียนไม่สำเร็จ: Unknown partner code") }
        assertFalse(PartnerDevice.isPartner(app()))
        // The server matches exactly P-77, so the padding must be trimmed before the code is sent.
        code.setText(" P-77 ")
        root.tap("ลงทะเบียน")
        until { root.shows("ลงทะเบียนกับ Acme แล้ว") }
        assertEquals("""{"device_id":"dev-1","platform":"android"}""", PartnerDevice.bridgeInfo(app()).toString())
        root.tap("เสร็จ")
        assertTrue(setup.isFinishing)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get().window.decorView
        // The expected name is Acme Two, which comes from the status endpoint rather than Acme
        // from registration, so opening About refreshes the partner.
        until { about.shows("Acme Two\nP-77") }
    }

    @Test fun ownerChoiceStopsTheQuestionAndAboutStillOffersTheCode() {
        val setup = Robolectric.buildActivity(PartnerSetupActivity::class.java).setup().get()
        setup.window.decorView.tap("เจ้าของร้านติดตั้งเอง")
        assertTrue(setup.isFinishing)
        // After the owner choice, MainActivity starts no activity and the question is not asked
        // again.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity)
        assertNull(PartnerDevice.bridgeInfo(app()))
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Even after the owner choice, About's row opens the setup screen, this time with the code
        // field shown and no owner option.
        about.window.decorView.tap("ไม่มี (เจ้าของร้านติดตั้งเอง)")
        val partnerOnly = Robolectric.buildActivity(PartnerSetupActivity::class.java, shadowOf(about).nextStartedActivity)
            .setup().get().window.decorView
        assertTrue(partnerOnly.all().filterIsInstance<EditText>()[0].isShown)
        assertFalse(partnerOnly.shows("เจ้าของร้านติดตั้งเอง"))
    }

    @Test fun partnerIsRefreshedOnStartAndForgottenWhenNoLongerRegistered() {
        runBlocking { PartnerDevice.register(app(), "P-77") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Building MainActivity triggers a status refresh, which replaces Acme with Acme Two.
        until { PartnerDevice.partnerName(app()) == "Acme Two" }
        registered = false
        assertFalse(runBlocking { PartnerDevice.refresh(app()) })
        // An unregistered answer makes refresh return false, clears the partner and makes the
        // question due again.
        assertNull(PartnerDevice.partnerName(app()))
        assertTrue(PartnerDevice.needsAsk(app()))
        PartnerDevice.setChoice(app(), PartnerDevice.CHOICE_OWNER)
        // An owner choice survives a refresh that reports no registration.
        runBlocking { PartnerDevice.refresh(app()) }
        assertEquals(PartnerDevice.CHOICE_OWNER, PartnerDevice.choice(app()))
    }

    @Test fun updatedInstallIsNotAskedAndCountsAsLegacy() {
        // A nonzero lastUpdateTime marks an updated install; such an install is not asked and
        // reports the legacy choice.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).lastUpdateTime = 5
        assertFalse(PartnerDevice.needsAsk(app()))
        assertEquals(PartnerDevice.CHOICE_LEGACY, PartnerDevice.choice(app()))
    }
}
