package cat.xoriguer.calendari;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pont del giny d'escriptori. Dos usos sense estat compartit:
 *   - giny(): la web guarda a SharedPreferences el que ha de veure el giny.
 *   - accio(): diu si l'app s'ha obert des del giny amb una acció (p. ex. «nou»),
 *     perquè la web la pugui atendre.
 */
@CapacitorPlugin(name = "Calendari")
public class CalendariPlugin extends Plugin {

  @PluginMethod
  public void giny(PluginCall call) {
    String dades = call.getString("dades", "{}");
    GinyCalendari.desa(getContext(), dades);
    call.resolve();
  }

  @PluginMethod
  public void accio(PluginCall call) {
    JSObject ret = new JSObject();
    String a = null;
    Intent it = getActivity().getIntent();
    if (it != null) {
      a = it.getStringExtra("accio");
    }
    if (a != null) {
      // Es consumeix perquè no es repeteixi.
      it.removeExtra("accio");
    }
    ret.put("accio", a == null ? "" : a);
    call.resolve(ret);
  }

  // Si el giny crida mentre l'app ja està oberta. L'intent d'arrencada (que
  // BridgeActivity també passa per aquí) el respon accio().
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    String a = intent.getStringExtra("accio");
    if (a != null && intent != getActivity().getIntent()) {
      intent.removeExtra("accio");
      JSObject data = new JSObject();
      data.put("accio", a);
      notifyListeners("accio", data);
    }
  }
}
