/*
 * Registers the two bridge plugins, lets the bridge activity start, and then calls
 * XoriguerObliga.comprova with this activity and the key "calendari".
 */
package cat.xoriguer.calendari;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Els connectors s'han de registrar abans de super.onCreate.
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(XoriguerActualitza.class);
    registerPlugin(CalendariPlugin.class);
    super.onCreate(savedInstanceState);
    XoriguerObliga.comprova(this, "calendari");
  }
}
