package com.pelberio.mika.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AddressInputTest {
    @Test
    fun textThatIsNoAddressSearchesAndTheQueryComesBack() {
        val url = AddressInput.resolve("  what is mika  ")!!
        assertEquals(AddressInput.SEARCH_PREFIX + "what+is+mika", url)
        assertEquals("what is mika", AddressInput.searchQuery(url))
        assertNull(AddressInput.resolve("   "))
        assertNull(AddressInput.searchQuery("https://example.org/?q=x"))
    }
}
