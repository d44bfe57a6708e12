package cat.xoriguer.calendari;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {

  // Magatzem i clau on Capacitor llegeix el camí base de la web.
  private static final String CAP_PREFS = "CapWebViewSettings";
  private static final String CAP_PATH = "serverBasePath";
  // Sessions sense confirmar abans de tornar a la web de l'APK.
  private static final int INTENTS_MAX = 3;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("xoriguer_actualitza", Context.MODE_PRIVATE);
  }

  private SharedPreferences cap() {
    return getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
  }

  private File arrel() {
    return new File(getContext().getFilesDir(), "web");
  }

  /**
   * Si hi ha una versió en prova (PROVANT no és buit), compta intents i,
   * si la web nova no arriba a confirmar després de INTENTS_MAX sessions,
   * torna a la web amb què es va instal·lar l'APK.
   */
  @Override
  public void load() {
    SharedPreferences p = prefs();
    String versio = p.getString("provant", "");
    if (versio.isEmpty()) return;
    int intents = p.getInt("intents", 0) + 1;
    if (intents >= INTENTS_MAX) {
      cap().edit().putString(CAP_PATH, "").commit();
      p.edit().putString("provant", "").putInt("intents", 0)
        .putString("fallida", versio).commit();
    } else {
      p.edit().putInt("intents", intents).commit();
    }
  }

  // També el llegeix XoriguerObliga.
  static long codiVersio(Context ctx) {
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) {
      return 0L;
    }
  }

  // Estat per a la web: codi de l'APK, versió i si hi ha web baixada.
  @PluginMethod
  public void info(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("apkCodi", codiVersio(getContext()));
    try {
      PackageInfo pi = getContext().getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0);
      ret.put("apkVersio", pi.versionName);
    } catch (Exception e) {
      ret.put("apkVersio", "");
    }
    String cami = cap().getString(CAP_PATH, "");
    ret.put("baixada", cami != null && !cami.isEmpty() && new File(cami).exists());
    ret.put("fallida", prefs().getString("fallida", ""));
    call.resolve(ret);
  }

  // La web en prova ha arrencat bé: deixa de comptar intents.
  @PluginMethod
  public void confirma(PluginCall call) {
    prefs().edit().putString("provant", "").putInt("intents", 0).apply();
    call.resolve();
  }

  /** Baixa el paquet (amb progressos), en comprova la integritat, el
   *  descomprimeix en una carpeta aïllada i buida les versions velles (excepte
   *  la que estigui en ús). */
  @PluginMethod
  public void baixa(PluginCall call) {
    final String url = call.getString("url");
    final String sha256 = call.getString("sha256", "");
    final String versio = call.getString("versio", "");
    if (url == null || versio.isEmpty() || !versio.matches("[0-9A-Za-z._-]+")) {
      call.reject("dades incorrectes");
      return;
    }
    // La descàrrega i la còpia dels assets poden ser llargues: fora del fil de la UI.
    new Thread(() -> {
      File desti = new File(getContext().getCacheDir(), "web-" + versio + ".zip");
      File dir = new File(arrel(), versio);
      File tmp = new File(arrel(), versio + ".tmp");
      try {
        descarrega(url, desti);
        if (!sha256.isEmpty() && !sha256.equalsIgnoreCase(sha256(desti))) {
          throw new Exception("sha256 no coincideix");
        }
        // Parteix de la web empaquetada a l'APK; el zip hi sobreescriu els fitxers.
        esborra(tmp);
        tmp.mkdirs();
        copiaAssets(getContext().getAssets(), "public", tmp);
        descomprimeix(desti, tmp);
        if (!new File(tmp, "index.html").exists()) {
          throw new Exception("sense index.html");
        }
        esborra(dir);
        if (!tmp.renameTo(dir)) {
          throw new Exception("no es pot moure");
        }
        // Buida les versions velles, salvant la que s'estigui servint.
        String enUs = cap().getString(CAP_PATH, "");
        File[] fills = arrel().listFiles();
        if (fills != null) {
          for (File f : fills) {
            if (!f.equals(dir) && !f.getAbsolutePath().equals(enUs)) {
              esborra(f);
            }
          }
        }
        JSObject ret = new JSObject();
        ret.put("cami", dir.getAbsolutePath());
        call.resolve(ret);
      } catch (Exception e) {
        esborra(tmp);
        call.reject(String.valueOf(e.getMessage()));
      } finally {
        desti.delete();
      }
    }).start();
  }

  /** Apunta la web al camí donat i marca la versió com a PROVANT: si no
   *  arriba a confirmar després de INTENTS_MAX sessions, es torna a la de
   *  l'APK. */
  @PluginMethod
  public void aplica(PluginCall call) {
    String cami = call.getString("cami", "");
    String versio = call.getString("versio", "");
    if (cami.isEmpty() || !new File(cami, "index.html").exists()) {
      call.reject("no hi ha la versió baixada");
      return;
    }
    cap().edit().putString(CAP_PATH, cami).commit();
    prefs().edit().putString("provant", versio).putInt("intents", 0)
      .putString("fallida", "").commit();
    call.resolve();
    // Apunta la base de la WebView a la versió nova.
    getActivity().runOnUiThread(() -> getBridge().setServerBasePath(cami));
  }

  /** Torna a la web empaquetada a l'APK. */
  @PluginMethod
  public void restableix(PluginCall call) {
    cap().edit().putString(CAP_PATH, "").commit();
    prefs().edit().putString("provant", "").putInt("intents", 0).commit();
    call.resolve();
    getActivity().runOnUiThread(() -> getBridge().setServerAssetPath("public"));
  }

  // Obre una URL amb l'aplicació del sistema que la gestioni.
  @PluginMethod
  public void obre(PluginCall call) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url")));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  // ---- internes ----

  private void descarrega(String adreca, File desti) throws Exception {
    URL url = new URL(adreca);
    HttpURLConnection con = null;
    for (int redireccions = 0; redireccions < 5; redireccions++) {
      con = (HttpURLConnection) url.openConnection();
      con.setConnectTimeout(15000);
      con.setReadTimeout(30000);
      con.setUseCaches(false);
      con.setInstanceFollowRedirects(true);
      int codi = con.getResponseCode();
      if (codi >= 300 && codi < 400 && con.getHeaderField("Location") != null) {
        url = new URL(url, con.getHeaderField("Location"));
        continue;
      }
      if (codi != 200) {
        throw new Exception("HTTP " + codi);
      }
      long total = con.getContentLengthLong();
      try (InputStream in = new BufferedInputStream(con.getInputStream());
           OutputStream out = new FileOutputStream(desti)) {
        byte[] buf = new byte[64 * 1024];
        long acum = 0;
        long darrer = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          acum += n;
          if (acum - darrer > 200000) { // informa cada ~200 kB
            darrer = acum;
            JSObject ev = new JSObject();
            ev.put("bytes", acum);
            ev.put("total", total);
            notifyListeners("progres", ev);
          }
        }
      }
      return;
    }
    throw new Exception("massa redireccions");
  }

  private static String sha256(File fitxer) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(fitxer)) {
      byte[] buf = new byte[64 * 1024];
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest()) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static void descomprimeix(File zip, File desti) throws Exception {
    String arrel = desti.getCanonicalPath() + File.separator;
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
      ZipEntry e;
      byte[] buf = new byte[64 * 1024];
      while ((e = zin.getNextEntry()) != null) {
        File fitxer = new File(desti, e.getName());
        if (!fitxer.getCanonicalPath().startsWith(arrel)) {
          throw new Exception("camí no vàlid al zip"); // anti zip-slip
        }
        if (e.isDirectory()) {
          fitxer.mkdirs();
        } else {
          File pare = fitxer.getParentFile();
          if (pare != null) pare.mkdirs();
          try (OutputStream out = new FileOutputStream(fitxer)) {
            int n;
            while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
          }
        }
      }
    }
  }

  /** Còpia recursiva d'assets a disc. */
  private static void copiaAssets(AssetManager am, String origen, File desti) throws Exception {
    String[] fills = am.list(origen);
    if (fills == null || fills.length == 0) {
      InputStream obert;
      try {
        obert = am.open(origen);
      } catch (FileNotFoundException e) {
        desti.mkdirs(); // era un directori buit
        return;
      }
      try (InputStream in = obert;
           OutputStream out = new FileOutputStream(desti)) {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
    } else {
      desti.mkdirs();
      for (String fill : fills) {
        copiaAssets(am, origen + "/" + fill, new File(desti, fill));
      }
    }
  }

  private static void esborra(File fitxer) {
    if (fitxer == null || !fitxer.exists()) return;
    File[] fills = fitxer.listFiles();
    if (fills != null) for (File f : fills) esborra(f);
    fitxer.delete();
  }
}
