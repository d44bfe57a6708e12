/*
 * Exercises XoriguerActualitza through the bridge. It downloads a zip of web files from a local
 * server through a redirect, checks its SHA-256 and unpacks it under files/web/<versio>. It
 * applies that folder as the bridge's base path and resets it with restableix. It also checks the
 * trial rule: an applied version that is never confirmed is dropped after some restarts. Finally,
 * it opens a URL with the system app.
 */
package cat.xoriguer.calendari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XoriguerActualitzaTest {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Downloaded versions are unpacked here, one subfolder per version name.
   */
  final File web = new File(app.getFilesDir(), "web");

  // Un zip amb els fitxers donats (nom, contingut, nom, contingut...).
  static byte[] zip(Object... fitxers) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      for (int i = 0; i < fitxers.length; i += 2) {
        z.putNextEntry(new ZipEntry((String) fitxers[i]));
        z.write(fitxers[i + 1] instanceof String ? ((String) fitxers[i + 1]).getBytes() : (byte[]) fitxers[i + 1]);
      }
    }
    return b.toByteArray();
  }

  static String sha256(byte[] b) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Lower-case hex with two digits per byte, 64 characters in total.
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  JSONObject baixa(Pont p, byte[] zip, String sha256, String versio) throws Exception {
    // The client requests "/redirigeix", which answers 302 with Location "/web.zip", so the
    // download must follow a redirect.
    String url = Pont.serveix("/web.zip", zip) + "redirigeix";
    return p.crida("XoriguerActualitza", "baixa", new JSONObject().put("url", url)
      .put("sha256", sha256).put("versio", versio).toString());
  }

  JSONObject crida(Pont p, String metode, String opcions) throws Exception {
    return p.crida("XoriguerActualitza", metode, opcions);
  }

  @Test
  public void baixaAplicaIRestableix() throws Exception {
    Pont p = new Pont();
    // Una versió vella i la que està en ús.
    new File(web, "0").mkdirs();
    new File(web, "1").mkdirs();
    app.getSharedPreferences("CapWebViewSettings", 0).edit()
      .putString("serverBasePath", new File(web, "0").getAbsolutePath()).commit();
    // 300,000 seeded random bytes barely compress, so the zip stays large; the first progress
    // event the listener receives reports more than 200,000 bytes.
    byte[] gran = new byte[300000];
    new Random(1).nextBytes(gran);
    byte[] zip = zip("index.html", "<h1>Nova</h1>", "gran.bin", gran);
    String escolta = p.envia("XoriguerActualitza", "addListener", "{\"eventName\": \"progres\"}");
    // The hash is passed in upper case, so the comparison must ignore case.
    JSONObject r = baixa(p, zip, sha256(zip).toUpperCase(), "2");
    assertTrue(p.espera(escolta).getJSONObject("data").getLong("bytes") > 200000);
    String cami = r.getJSONObject("data").getString("cami");
    assertEquals(new File(web, "2").getAbsolutePath(), cami);
    assertEquals("<h1>Nova</h1>", new String(Files.readAllBytes(new File(cami, "index.html").toPath())));
    assertArrayEquals(gran, Files.readAllBytes(new File(cami, "gran.bin").toPath()));
    // After the download, folder "1" is gone while "0", the one in use, and the new "2" remain.
    assertEquals(Set.of("0", "2"), Set.of(web.list()));

    assertTrue(crida(p, "aplica", new JSONObject().put("cami", cami).put("versio", "2").toString())
      .getBoolean("success"));
    p.drena();
    // aplica switches the running bridge, and a fresh start sees the same path, so the choice is
    // stored.
    assertEquals(cami, p.act.getBridge().getServerBasePath());
    Pont seguent = new Pont();
    assertEquals(cami, seguent.act.getBridge().getServerBasePath());
    assertTrue(crida(seguent, "info", "{}").getJSONObject("data").getBoolean("baixada"));

    crida(seguent, "restableix", "{}");
    seguent.drena();
    // restableix goes back to "public", and info then reports baixada false.
    assertEquals("public", seguent.act.getBridge().getServerBasePath());
    assertFalse(crida(seguent, "info", "{}").getJSONObject("data").getBoolean("baixada"));
  }

  @Test
  public void rebutjaElQueNoVal() throws Exception {
    Pont p = new Pont();
    byte[] bo = zip("index.html", "<h1>Nova</h1>");
    // The hash of empty input cannot match, so the download is refused with this message.
    assertEquals("sha256 no coincideix", baixa(p, bo, sha256(new byte[0]), "2")
      .getJSONObject("error").getString("message"));
    // The entry "../fora.html" would land outside the target folder; the download is refused and
    // nothing is written under web.
    assertEquals("camí no vàlid al zip", baixa(p, zip("index.html", "x", "../fora.html", "x"), "", "2")
      .getJSONObject("error").getString("message"));
    assertFalse(new File(web, "fora.html").exists());
    // Refused downloads leave no version folder behind.
    assertEquals(0, web.list().length);
    // A request with no url fails.
    assertFalse(crida(p, "baixa", "{\"versio\": \"2\"}").getBoolean("success"));
    // A version name containing ".." is refused.
    assertFalse(baixa(p, bo, "", "../2").getBoolean("success"));
    new File(web, "buida").mkdirs();
    // An empty folder cannot be applied.
    assertFalse(crida(p, "aplica", new JSONObject().put("cami", new File(web, "buida")).put("versio", "3")
      .toString()).getBoolean("success"));
    // None of these failures leave files in the cache directory.
    assertEquals(0, app.getCacheDir().list().length);
  }

  // Una web baixada i aplicada que no arriba a confirmar torna a la de l'APK a la tercera arrencada.
  @Test
  public void semprovaIEsConfirmaOEsDesfa() throws Exception {
    // Trace: after aplica and confirma, three restarts keep the folder; after a second aplica with
    // no confirma, two restarts keep it and the next one falls back to "public".
    File dir = new File(web, "2");
    dir.mkdirs();
    Files.write(new File(dir, "index.html").toPath(), "<h1>Nova</h1>".getBytes());
    String aplica = new JSONObject().put("cami", dir.getAbsolutePath()).put("versio", "2").toString();
    Pont p = new Pont();
    crida(p, "aplica", aplica);
    crida(p, "confirma", "{}");
    for (int i = 0; i < 3; i++) p = new Pont();
    assertEquals(dir.getAbsolutePath(), p.act.getBridge().getServerBasePath());

    crida(p, "aplica", aplica);
    for (int i = 0; i < 2; i++) p = new Pont();
    assertEquals(dir.getAbsolutePath(), p.act.getBridge().getServerBasePath());
    p = new Pont();
    assertEquals("public", p.act.getBridge().getServerBasePath());
    JSONObject info = crida(p, "info", "{}").getJSONObject("data");
    // info reports the dropped version as "fallida", and baixada as false.
    assertEquals("2", info.getString("fallida"));
    assertFalse(info.getBoolean("baixada"));
  }

  @Test
  public void obreLAdrecaAmbLAppDelSistema() throws Exception {
    Pont p = new Pont();
    // "obre" sends an ACTION_VIEW intent carrying the URL, which is read back as the application's
    // next started activity.
    crida(p, "obre", "{\"url\": \"https://xoriguer.cat/\"}");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://xoriguer.cat/", i.getDataString());
  }
}
