/*
 * Starts MainActivity through Pont and checks that it registers the Calendari plugin, serves its
 * web from "public" and reports the APK version through XoriguerActualitza. It also checks that
 * the forced-update dialog from XoriguerObliga appears only when the version server's "minim" is
 * above the APK version code. Version servers are local Pont.serveix instances.
 */
package cat.xoriguer.calendari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void arrencaAmbElsConnectorsIRespon() throws Exception {
    Pont p = new Pont();
    assertNotNull(p.act.getBridge().getPlugin("Calendari"));
    // "public" is the base path when no downloaded web has been applied.
    assertEquals("public", p.act.getBridge().getServerBasePath());
    JSONObject r = p.crida("XoriguerActualitza", "info", "{}").getJSONObject("data");
    // The test build reports version code 1; the forced-update tests compare "minim" against it.
    assertEquals(1, r.getLong("apkCodi"));
    assertEquals("1.0", r.getString("apkVersio"));
  }

  // Arrenca amb un servidor de versions que respon json (cap, si és null) i dona temps a la consulta.
  private Pont arrenca(String json) throws Exception {
    // Clears any server left by an earlier call, so with json null Pont falls back to its closed
    // local port and the check gets no answer.
    SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
      .getSharedPreferences("xoriguer_obliga", 0).edit().remove("servidor");
    // The check fetches base + app name + ".json", so the path served is "/calendari.json" and the
    // returned base ends in "/".
    if (json != null) e.putString("servidor", Pont.serveix("/calendari.json", json.getBytes()));
    e.commit();
    Pont p = new Pont();
    // Polls up to 200 times, 10 ms apart, because the check runs on its own thread and posts the
    // dialog to the main looper, which must be idled; when no dialog is expected the loop runs in
    // full.
    for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return p;
  }

  @Test
  public void unApkMesVellNomesPotActualitzar() throws Exception {
    // minim 2 is above version code 1, so the dialog must appear.
    Pont p = arrenca("{\"minim\": 2, \"url\": \"https://xoriguer.cat/calendari.apk\"}");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(shadowOf(d).isCancelable());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent obert = shadowOf(p.act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, obert.getAction());
    assertEquals("https://xoriguer.cat/calendari.apk", obert.getDataString());
    // The button opens the update URL and also finishes the activity.
    assertTrue(p.act.isFinishing());
  }

  @Test
  public void alDiaOSenseServidorNoDiuRes() throws Exception {
    // minim 1 equals the version code, which does not count as older; the second start gets no
    // answer at all.
    arrenca("{\"minim\": 1, \"url\": \"https://xoriguer.cat/calendari.apk\"}");
    arrenca(null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
