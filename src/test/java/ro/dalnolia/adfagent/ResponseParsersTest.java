/*
 * Feeds SPV and Forexebug response texts to the parsers and checks how messages, errors and pages
 * that are not JSON come out. It then checks ForexeSession's private end-of-paging rule through
 * reflection.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResponseParsersTest {

    @Test
    void spvNoMessagesIsEmptyWhileAnErrorOrAPageThatIsNotJsonFails() {
        // The no-messages eroare gives an empty list and keeps cui as rightsCui, while any other
        // eroare is thrown with its text at the end of the message.
        MessagesResult none = SpvResponseParser.parseListaMesaje(
                "{\"eroare\":\"Nu exista mesaje in ultimele 5 zile\",\"cui\":\"123\"}");
        assertEquals(List.of(), none.messages());
        assertNull(none.primaryCif());
        assertEquals("123", none.rightsCui());
        assertTrue(assertThrows(IllegalStateException.class, () -> SpvResponseParser.parseListaMesaje(
                "{\"eroare\":\"Nu aveti drept de inrolare\"}")).getMessage().endsWith("Nu aveti drept de inrolare"));
        assertTrue(assertThrows(IllegalStateException.class, () -> SpvResponseParser.parseListaMesaje(
                "<html>Autentificare</html>")).getMessage().startsWith("SPV did not return JSON"));
        // An empty body fails as well, since it is not JSON.
        assertThrows(IllegalStateException.class, () -> SpvResponseParser.parseListaMesaje(""));

        // Numeric ids become strings and the type is trimmed. The dd.MM.yyyy time is read at
        // +03:00 for a summer date. A second item with an unreadable date does not make the parse
        // throw.
        SpvMessageItem item = SpvResponseParser.parseListaMesaje("{\"mesaje\":[{\"id\":4001,\"cif\":\"9\","
                + "\"tip\":\" FACTURA \",\"data_creare\":\"31.07.2026 10:00:00\"},{\"id\":2,\"data_creare\":\"ieri\"}]}")
                .messages().get(0);
        assertEquals("4001", item.id());
        assertEquals("FACTURA", item.type());
        assertEquals("2026-07-31T10:00+03:00", item.receivedAtIso());
    }

    @Test
    void forexeFailureTotalsAndTheEndOfPaging() throws Exception {
        assertTrue(assertThrows(IllegalStateException.class, () -> ForexeResponseParser.parseLoadAll(
                "{\"success\":false,\"message\":\"Sesiune expirata\"}")).getMessage().endsWith("Sesiune expirata"));
        assertThrows(IllegalStateException.class, () -> ForexeResponseParser.parseLoadAll("<html></html>"));
        // Rows without mesajTab are skipped, and a missing total field gives -1. The epoch millis
        // 1785488400000 become 12:00 at +03:00.
        ForexeDocumentsResult page = ForexeResponseParser.parseLoadAll("{\"rows\":[{\"other\":1},"
                + "{\"mesajTab\":{\"id\":7,\"cif\":\"9\",\"dataCreare\":1785488400000}}]}");
        assertEquals(-1, page.total());
        assertEquals("7", page.documents().get(0).id());
        assertEquals("2026-07-31T12:00+03:00", page.documents().get(0).createdAtIso());

        // The rule takes a page result and two counts; traced from the calls below. An empty page
        // ends paging. With total 5 and two documents, 4 is not the end but 6 is. With no total, 2
        // against 2 is not the end but 2 against 3 is.
        Method isLastPage = ForexeSession.class.getDeclaredMethod(
                "isLastPage", ForexeDocumentsResult.class, int.class, int.class);
        isLastPage.setAccessible(true);
        // The session is built only so the private method has an instance to run on.
        ForexeSession session = new ForexeSession(Config.forTest(0, "unused"), null);
        List<ForexeDocument> two = List.of(page.documents().get(0), page.documents().get(0));
        assertEquals(true, isLastPage.invoke(session, new ForexeDocumentsResult(List.of(), null, 10), 0, 2));
        assertEquals(false, isLastPage.invoke(session, new ForexeDocumentsResult(two, null, 5), 4, 2));
        assertEquals(true, isLastPage.invoke(session, new ForexeDocumentsResult(two, null, 5), 6, 2));
        assertEquals(false, isLastPage.invoke(session, new ForexeDocumentsResult(two, null, -1), 2, 2));
        assertEquals(true, isLastPage.invoke(session, new ForexeDocumentsResult(two, null, -1), 2, 3));
    }
}
