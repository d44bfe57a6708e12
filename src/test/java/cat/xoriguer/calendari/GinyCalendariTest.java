/*
 * Tests the GinyCalendari home-screen widget through Robolectric's widget manager shadow. Item
 * data goes in as a JSON string through the Calendari plugin's "giny" method, as the web page
 * sends it, and the text of each visible row view is read back. The tests cover day headers, the
 * row limit, redrawing from stored preferences on ACTION_DATE_CHANGED, and the click intents that
 * open MainActivity.
 */
package cat.xoriguer.calendari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GinyCalendariTest {

  /**
   * This is 86,400,000 ms; because it is a long, dia * DIA below is computed in long arithmetic.
   */
  static final long DIA = 24 * 3600 * 1000L;
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager gestor = shadowOf(AppWidgetManager.getInstance(app));
  /**
   * The id of one widget instance bound to GinyCalendari with the giny layout; getViewFor uses it
   * to fetch the drawn views.
   */
  final int giny = gestor.createWidget(GinyCalendari.class, R.layout.giny);
  /**
   * One timestamp is taken per test instance, so the items, the day keys and the expected title
   * all refer to the same moment.
   */
  final long ara = System.currentTimeMillis();

  // Un element com els que desa la web: dia a dies des d'avui, que acaba d'aquí a fi ms.
  JSONObject item(int dia, long fi, String hora, String titol) throws Exception {
    // "dia" is the key GinyCalendari.dia gives for that day and "fi" is an absolute end time, so a
    // negative fi makes an item that has already finished.
    return new JSONObject().put("dia", GinyCalendari.dia(ara + dia * DIA)).put("fi", ara + fi)
      .put("hora", hora).put("titol", titol);
  }

  // Ho dona a Calendari.giny, com la web, i torna el text de cada fila visible del giny.
  String[] pinta(JSONArray items) throws Exception {
    // The labels and locale stand in for the web's translations; "dies" names only the day three
    // days ahead, which the test expects as the header "DIJOUS", while tomorrow uses "dema".
    JSONObject dades = new JSONObject().put("locale", "ca-ES").put("avui", "Avui")
      .put("dema", "Demà").put("res", "Res per avui").put("items", items)
      .put("dies", new JSONObject().put(GinyCalendari.dia(ara + 3 * DIA), "Dijous"));
    // The data is sent as a string inside the options, not as a nested object.
    new Pont().crida("Calendari", "giny", new JSONObject().put("dades", dades.toString()).toString());
    return files();
  }

  String[] files() {
    View v = gestor.getViewFor(giny);
    // One slot per row id in FILES; hidden rows become null, so tests can see where the list
    // stops.
    String[] text = new String[GinyCalendari.FILES.length];
    for (int i = 0; i < text.length; i++) {
      TextView f = v.findViewById(GinyCalendari.FILES[i]);
      text[i] = f.getVisibility() == View.VISIBLE ? f.getText().toString() : null;
    }
    return text;
  }

  @Test
  public void pintaElsElementsSotaElSeuDia() throws Exception {
    // Trace: yesterday's "Viatge" ends an hour from now, so it still shows first; "Acabat" ended a
    // second ago and is dropped; today's items get no header; tomorrow gets "DEMÀ" and day three
    // gets "DIJOUS"; the seventh row stays hidden.
    String[] f = pinta(new JSONArray()
      .put(item(-1, 3600000, "", "Viatge"))
      .put(item(0, -1000, "08:00", "Acabat"))
      .put(item(0, 7200000, "10:00", "Metge").put("color", "#FF0000"))
      .put(item(1, DIA + 3600000, "09:00", "Classe"))
      .put(item(3, 3 * DIA + 3600000, "", "Sopar")));
    // The expected title is today's date formatted with the Catalan locale, with its first letter
    // upper-cased.
    String titol = new SimpleDateFormat("EEEE d MMMM", new Locale("ca", "ES")).format(new Date(ara));
    assertEquals(titol.substring(0, 1).toUpperCase() + titol.substring(1),
      ((TextView) gestor.getViewFor(giny).findViewById(R.id.giny_titol)).getText().toString());
    assertEquals("● Viatge", f[0]);
    assertEquals("● 10:00  Metge", f[1]);
    assertEquals("DEMÀ", f[2]);
    assertEquals("● 09:00  Classe", f[3]);
    assertEquals("DIJOUS", f[4]);
    assertEquals("● Sopar", f[5]);
    assertNull(f[6]);
    Spanned metge = (Spanned) ((TextView) gestor.getViewFor(giny).findViewById(R.id.giny_f2)).getText();
    // The colour "#FF0000" shows up as ARGB 0xFFFF0000 on the first character, the bullet, of the
    // row that holds Metge.
    assertEquals(0xFFFF0000, metge.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
  }

  @Test
  public void unaCapcaleraNoOcupaLaDarreraFila() throws Exception {
    JSONArray items = new JSONArray();
    for (int i = 0; i < 6; i++) items.put(item(0, 3600000, "", "Avui " + i));
    String[] f = pinta(items.put(item(1, DIA + 3600000, "", "Demà")));
    assertEquals("● Avui 5", f[5]);
    assertNull(f[6]);
  }

  @Test
  public void senseResIRepintaQuanCanviaElDia() throws Exception {
    pinta(new JSONArray().put(item(0, 3600000, "", "Metge")));
    // Writes the widget data straight into the "giny" preferences, bypassing the plugin, so the
    // new text can only come from the date-change redraw.
    app.getSharedPreferences("giny", 0).edit().putString("dades", "{\"res\": \"Res\"}").commit();
    app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
    // Runs the queued main-looper work so the broadcast is delivered before the rows are read.
    shadowOf(Looper.getMainLooper()).idle();
    // With no items, the "res" text fills the first row and the rest are hidden.
    assertEquals("Res", files()[0]);
    assertNull(files()[1]);
  }

  @Test
  public void elsTocsObrenLApp() throws Exception {
    pinta(new JSONArray());
    View v = gestor.getViewFor(giny);
    // The "new" button starts MainActivity with accio "nou", the value CalendariPluginTest reads
    // back; the root view starts it with no extra.
    v.findViewById(R.id.giny_nou).performClick();
    Intent nou = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), nou.getComponent().getClassName());
    assertEquals("nou", nou.getStringExtra("accio"));
    v.findViewById(R.id.giny_arrel).performClick();
    Intent arrel = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), arrel.getComponent().getClassName());
    assertNull(arrel.getStringExtra("accio"));
  }
}
