/*
 * Login tests against the payments API: each checks the listener's events, and the first two also
 * read back, through AccountRepository, the account the SDK stored.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.srpago.storagemanager.repository.AccountRepository;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

public class ApiTest extends SdkTest {
    @Test
    public void userLoginStoresTheTokenAndItsExpiry() {
        login("secreto");
        assertEquals("authSuccess", events.last());
        AtomicReference<Pair<String, String>> stored = new AtomicReference<>();
        AccountRepository.Companion.getBearerTokenAndExpiration(context, stored::set);
        await(() -> stored.get() != null);
        assertNotNull(stored.get().getFirst());
        // 19 is the length of Definitions.TIMESTAMP's pattern, 4+1+2+1+2+1+2+1+2+1+2 characters.
        assertEquals(19, stored.get().getSecond().length());
    }

    @Test
    public void wrongPasswordEndsInTheServersMessage() {
        login("otra");
        assertEquals("authError:Credenciales incorrectas", events.last());
        // Starts non-null so the wait ends only when the lookup reports no stored account.
        AtomicReference<Pair<String, String>> stored = new AtomicReference<>(new Pair<>("", ""));
        AccountRepository.Companion.getBearerTokenAndExpiration(context, stored::set);
        await(() -> stored.get() == null);
        assertNull(stored.get());
    }

    @Test
    public void appLogsInByItsBundle() {
        SrPagoTP.authenticateApp(context, events);
        awaitEvent("authSuccess");
    }

    @Test
    public void unreachableApiEndsInAuthError() {
        api.close();
        login("secreto");
        // Only the prefix is checked, since the message depends on how the connection fails.
        assertEquals(true, events.last().startsWith("authError:"));
    }
}
