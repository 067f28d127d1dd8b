/*
 * Checks that CoverageReport.compare, given English as the reference and a French catalogue, sorts
 * the differing keys into missing, extra and argument mismatches.
 */
package telretra.i18n.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

class CoverageReportTest {

    @Test
    void compareFindsAMissingKeyAnExtraKeyAndAnArgumentMismatch() {
        MessageCatalogue english = MessageCatalogue.of(TelretraLocale.EN_US, Map.of(
                "ui.telretra.a", "Hello", "ui.telretra.b", "{count} robots", "block.telretra.c", "%s of %s"));
        MessageCatalogue french = MessageCatalogue.of(new TelretraLocale("fr_fr"), Map.of(
                "ui.telretra.b", "{total} robots", "block.telretra.c", "%s de %s", "ui.telretra.d", "Bonjour"));

        CoverageReport report = CoverageReport.compare(english, french);

        // a exists only in English and d only in French.
        assertEquals(Set.of(new MessageKey("ui.telretra.a")), report.missing());
        assertEquals(Set.of(new MessageKey("ui.telretra.d")), report.extra());
        // b names count against total; c uses %s, which yields no ICU arguments on either side, so
        // it is not flagged.
        assertEquals(Set.of(new MessageKey("ui.telretra.b")), report.argumentMismatches().keySet());
    }
}
