package cat.xoriguer.calendari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Actualització obligada: si aquest APK és més vell que la versió mínima que
 * el servidor encara accepta per a l'app, l'usuari no pot fer res més que
 * actualitzar. Sense resposta, l'app continua (no bloqueja sense xarxa).
 */
public class XoriguerObliga {

  // Adreça base per defecte; la configuració «servidor» la pot canviar.
  static final String SERVIDOR = "https://xoriguer.cat/versions/";

  public static void comprova(Activity act, String app) {
    String servidor = act.getSharedPreferences("xoriguer_obliga", Context.MODE_PRIVATE)
      .getString("servidor", SERVIDOR);
    // La consulta és de xarxa: fora del fil de la UI.
    new Thread(() -> {
      try {
        HttpURLConnection con = (HttpURLConnection) new URL(servidor + app + ".json").openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        if (con.getResponseCode() != 200) return;
        JSONObject r;
        try (InputStream in = con.getInputStream()) {
          r = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        if (XoriguerActualitza.codiVersio(act) >= r.getLong("minim")) return;
        String url = r.getString("url");
        act.runOnUiThread(() -> new AlertDialog.Builder(act)
          .setTitle("Cal actualitzar")
          .setMessage("Aquesta versió de l'app ja no funciona. Cal actualitzar-la per continuar.")
          .setCancelable(false)
          .setPositiveButton("Actualitza", (d, w) -> {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            act.finish();
          })
          .show());
      } catch (Exception e) {
        // Sense xarxa o resposta il·legible: l'app continua.
      }
    }).start();
  }
}
