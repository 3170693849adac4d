/*
 * Plain JVM tests of CustomerScreenRules: which display is chosen, how a pairing code is cleaned
 * and turned into a URL, and the one-line description of a display. d() builds a DisplayInfo that
 * is on, has no flags and is 1920×1080 at 59.94 Hz, so each case changes only the trait it tests.
 */
package com.lorvenia.android

import com.lorvenia.android.CustomerScreenRules.DisplayInfo
import org.junit.Assert.*
import org.junit.Test

class CustomerScreenRulesTest {
    /**
     * 59.94 Hz is shown as 60Hz in describe.
     */
    private fun d(id: Int, flags: Int = 0, state: Int = 2, pres: Boolean = false) =
        DisplayInfo(id, "d$id", flags, state, pres, 1920, 1080, 59.94f)

    @Test fun pickSkipsMainPrivateAndOffThenPrefersPresentationThenLowestId() {
        // Display 0 is the main screen, flags 4 is Display.FLAG_PRIVATE and state 1 is STATE_OFF,
        // so no candidate remains.
        assertNull(CustomerScreenRules.pick(listOf(d(0), d(1, flags = 4), d(2, state = 1))))
        assertEquals(3, CustomerScreenRules.pick(listOf(d(0), d(4), d(3))))
        assertEquals(5, CustomerScreenRules.pick(listOf(d(3), d(5, pres = true))))
        // flags 8 is Display.FLAG_PRESENTATION, which wins over the lower id 3 just as the
        // presentation field does.
        assertEquals(6, CustomerScreenRules.pick(listOf(d(3), d(6, flags = 8))))
    }

    @Test fun codeIsCleanedBeforeItBuildsTheUrl() {
        assertEquals("AB12", CustomerScreenRules.cleanCode(" ab12 "))
        assertEquals("ABCDEF123456", CustomerScreenRules.cleanCode("ABCDEF123456"))
        // Codes are upper-cased after trimming and must be 4 to 12 ASCII letters or digits; a
        // hyphen, an inner space or Ä is rejected.
        for (bad in listOf(null, "", "ABC", "ABCDEF1234567", "AB-12", "AB 12", "ÄB12")) assertNull(bad, CustomerScreenRules.cleanCode(bad))
        assertEquals("https://o/posdp?code=AB12", CustomerScreenRules.url("https://o", "ab12", false))
        assertEquals("https://o/posdp-hd?code=AB12", CustomerScreenRules.url("https://o", "AB12", true))
        // An invalid code gives no URL at all instead of an empty code parameter.
        assertNull(CustomerScreenRules.url("https://o", "a", false))
    }

    @Test fun describeNamesEveryTrait() {
        // flags 14 is 2|4|8, so the secure, private and presentation labels all appear, and state
        // 1 is shown as off.
        assertEquals("#0 \"d0\" 1920×1080 60Hz flags=14 · จอหลัก · presentation · private · secure · ปิด",
            CustomerScreenRules.describe(d(0, flags = 14, state = 1), false))
        assertEquals("#1 \"d1\" 1920×1080 60Hz flags=0 · presentation · เปิด · ใช้เป็นจอลูกค้า",
            CustomerScreenRules.describe(d(1, pres = true), true))
        assertTrue(CustomerScreenRules.describe(d(2, state = 3), false).endsWith("flags=0 · state=3"))
    }
}
