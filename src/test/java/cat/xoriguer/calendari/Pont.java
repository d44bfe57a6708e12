package cat.xoriguer.calendari;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Per a les proves: arrenca MainActivity com ho fa el llançador i fa de pàgina
 * web davant del pont de Capacitor (envia missatges i n'arreplega les respostes).
 */
class Pont {

  final ActivityController<MainActivity> ctl;
  final MainActivity act;
  final List<JSONObject> respostes = new ArrayList<>();
  private String darrer;
  private int n;

  Pont() {
    this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  Pont(Intent intent) {
    // Cap prova no crida el servidor de l'app: -Dservidor=..., o un port tancat d'aquesta màquina.
    SharedPreferences p = RuntimeEnvironment.getApplication()
      .getSharedPreferences("xoriguer_obliga", 0);
    if (!p.contains("servidor")) {
      p.edit().putString("servidor", System.getProperty("servidor", "http://127.0.0.1:1/")).commit();
    }
    ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
    act = ctl.get();
  }

  // Un servidor web en aquesta màquina que respon cos a cami; torna la seva adreça base.
  static String serveix(String cami, byte[] cos) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext(cami, x -> {
      x.sendResponseHeaders(200, cos.length);
      x.getResponseBody().write(cos);
      x.close();
    });
    s.createContext("/redirigeix", x -> {
      x.getResponseHeaders().add("Location", cami);
      x.sendResponseHeaders(302, -1);
      x.close();
    });
    s.start();
    return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
  }

  WebView web() {
    return act.getBridge().getWebView();
  }

  // Envia un missatge com la pàgina web; torna el callbackId.
  String envia(String plugin, String metode, String opcions) {
    String id = String.valueOf(++n);
    ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
      + metode + "\",\"options\":" + opcions + "}");
    return id;
  }

  JSONObject crida(String plugin, String metode, String opcions) throws Exception {
    return espera(envia(plugin, metode, opcions));
  }

  // La primera resposta encara no llegida per a callbackId.
  JSONObject espera(String id) throws Exception {
    for (int i = 0; i < 1500; i++) {
      drena();
      for (JSONObject r : respostes) {
        if (r.getString("callbackId").equals(id)) {
          respostes.remove(r);
          return r;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("sense resposta a " + id);
  }

  // Buida els fils de Capacitor i el de la UI, i desa cada resposta que arriba a la WebView.
  void drena() throws Exception {
    for (Looper l : ShadowLooper.getAllLoopers()) {
      if (l.getThread().getName().equals("CapacitorPlugins") && l.getThread().isAlive()) shadowOf(l).idle();
    }
    ShadowLooper ui = shadowOf(Looper.getMainLooper());
    while (!ui.isIdle()) {
      ui.runOneTask();
      String js = shadowOf(web()).getLastEvaluatedJavascript();
      if (js != darrer && js.startsWith("window.Capacitor.fromNative(")) {
        respostes.add(new JSONObject(js.substring(28, js.length() - 1)));
      }
      darrer = js;
    }
  }
}
