/*
 * Pins the text form of ServerAddress: toString writes descriptor, comma, hostname, colon, port,
 * and parse reads that back. Without a port, parse uses 443; without a comma, it uses the
 * descriptor No name. With three colon parts it takes the last as the port. It returns null for
 * empty text or four parts.
 */
package za.co.selvevo.connect.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerAddressTest {
    /**
     * Rejected text yields null rather than a string.
     */
    private fun parse(text: String) = ServerAddress.Companion.parse(text)?.toString()

    @Test
    fun toStringIsReadBackByParse() {
        val address = ServerAddress("Dev", "dev.example", "8080")
        assertEquals("Dev,dev.example:8080", address.toString())
        assertEquals(address.toString(), parse(address.toString()))
    }

    @Test
    fun missingPortGives443AndALoneNameGivesNoName() {
        assertEquals("Dev,dev.example:443", parse("Dev,dev.example"))
        assertEquals("No name,dev.example:443", parse("dev.example"))
    }

    @Test
    fun threeColonPartsTakeTheThirdAsPortAndOtherCountsGiveNull() {
        assertEquals("Dev,dev.example:9000", parse("Dev,dev.example:8080:9000"))
        assertEquals("No name,dev.example:9000", parse("dev.example:8080:9000"))
        assertNull(parse(""))
        assertNull(parse("Dev,dev.example:1:2:3"))
    }
}
