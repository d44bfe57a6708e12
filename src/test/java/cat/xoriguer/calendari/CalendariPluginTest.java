/*
 * Checks how the Calendari plugin hands the web page the "accio" extra of the intent that opened
 * MainActivity. When the app starts from that intent, a direct "accio" call reads the value once.
 * When the intent arrives while the app is already open, the value is pushed to a listener
 * registered for "accio". Each test drives the bridge through Pont, the way the page would.
 */
package cat.xoriguer.calendari;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendariPluginTest {

  final Intent nou = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
    .putExtra("accio", "nou");

  String accio(Pont p) throws Exception {
    return p.crida("Calendari", "accio", "{}").getJSONObject("data").getString("accio");
  }

  @Test
  public void obertaDesDelBotoNouHoDiuUnCop() throws Exception {
    Pont p = new Pont(nou);
    assertEquals("nou", accio(p));
    // The second read returns an empty string, so the first read consumes the value.
    assertEquals("", accio(p));
  }

  @Test
  public void ambLAppObertaAvisaLaWeb() throws Exception {
    Pont p = new Pont();
    assertEquals("", accio(p));
    String escolta = p.envia("Calendari", "addListener", "{\"eventName\": \"accio\"}");
    // Drains the bridge so that the addListener call is handled before the new intent arrives; the
    // event is then matched to the listener's callback id.
    p.drena();
    p.ctl.newIntent(nou);
    assertEquals("nou", p.espera(escolta).getJSONObject("data").getString("accio"));
  }
}
