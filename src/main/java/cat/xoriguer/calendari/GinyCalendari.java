/*
 * Draws a home-screen widget from a JSON string that the web layer stores in SharedPreferences
 * through desa. desa saves the string and refresca repaints every placed instance, and so do
 * onUpdate and the date, time and time-zone broadcasts. vista reads the stored JSON, or an empty
 * object if it does not parse. It then writes a localized, capitalised date title and fills up to
 * seven rows with day headers and item lines. Finally it hides the unused rows and attaches the
 * two launch intents.
 */
package cat.xoriguer.calendari;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El giny: mostra la data d'avui i els pròxims elements en un nombre fix de
 * files. Les dades les desa la web a SharedPreferences (CalendariPlugin).
 */
public class GinyCalendari extends AppWidgetProvider {

  static final String PREFS = "giny";

  @Override
  public void onUpdate(Context ctx, AppWidgetManager gestor, int[] ids) {
    for (int id : ids) {
      gestor.updateAppWidget(id, vista(ctx));
    }
  }

  /**
   * Uses a fixed-width yyyy-MM-dd pattern with the ROOT locale, so plain string comparison follows
   * date order; the check against today relies on this, and each item's "dia" must use the same
   * format.
   */
  static String dia(long ms) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms));
  }

  static RemoteViews vista(Context ctx) {
    RemoteViews vistes = new RemoteViews(ctx.getPackageName(), R.layout.giny);

    JSONObject d;
    try {
      d = new JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("dades", "{}"));
    } catch (Exception e) {
      d = new JSONObject();
    }

    long ara = System.currentTimeMillis();
    String avui = dia(ara);
    Calendar c = Calendar.getInstance();
    // Adding one day through Calendar handles month and year rollover, so 31 December gives 1
    // January.
    c.add(Calendar.DAY_OF_YEAR, 1);
    String dema = dia(c.getTimeInMillis());

    JSONObject dies = d.optJSONObject("dies");
    Locale loc = Locale.forLanguageTag(d.optString("locale", "ca-ES"));

    String sencer = new SimpleDateFormat("EEEE d MMMM", loc).format(new Date(ara));
    vistes.setTextViewText(R.id.giny_titol, sencer.substring(0, 1).toUpperCase(loc)
      + sencer.substring(1));

    JSONArray items = d.optJSONArray("items");
    String capDia = null;
    int fila = 0;
    for (int i = 0; items != null && i < items.length() && fila < FILES.length; i++) {
      JSONObject it = items.optJSONObject(i);
      // Skips items whose "fi" end time in milliseconds has passed, and any item with no "fi",
      // which reads as 0.
      if (it == null || it.optLong("fi") <= ara) continue;

      String fila_dia = it.optString("dia");
      if (fila_dia.compareTo(avui) < 0) fila_dia = avui; // començat abans → es mostra a avui
      if (!fila_dia.equals(capDia)) {
        // A header is written only when the day changes after an earlier group, or when the first
        // group is not today. For example, two items today and then one tomorrow fill four rows:
        // item, item, the tomorrow header, item.
        if (capDia != null || !fila_dia.equals(avui)) {
          // Una capçalera de dia no pot ocupar l'última fila.
          if (fila >= FILES.length - 1) break;
          String lbl;
          if (fila_dia.equals(avui)) lbl = d.optString("avui");
          else if (fila_dia.equals(dema)) lbl = d.optString("dema");
          else lbl = dies != null ? dies.optString(fila_dia, fila_dia) : fila_dia;
          SpannableStringBuilder sp = new SpannableStringBuilder(lbl.toUpperCase(loc));
          sp.setSpan(new ForegroundColorSpan(TARONJA), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          fila(vistes, fila++, sp);
        }
        capDia = fila_dia;
      }

      SpannableStringBuilder sp = new SpannableStringBuilder("● ");
      int color;
      // The default applies only when "color" is absent; a malformed value makes parseColor throw,
      // and the row falls back to TARONJA.
      try { color = Color.parseColor(it.optString("color", "#FFA82E")); }
      catch (Exception e) { color = TARONJA; }
      // Only the bullet, at index 0, takes the item colour; the time is dimmed and the title keeps
      // the layout's style.
      sp.setSpan(new ForegroundColorSpan(color), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      String hora = it.optString("hora");
      if (!hora.isEmpty()) {
        int ini = sp.length();
        sp.append(hora).append("  ");
        sp.setSpan(new ForegroundColorSpan(SUAU), ini, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      sp.append(it.optString("titol"));
      fila(vistes, fila++, sp);
    }
    // When no row was written, a single dimmed row shows the "res" text, or a dash if it is
    // missing.
    if (fila == 0) {
      SpannableStringBuilder sp = new SpannableStringBuilder(d.optString("res", "—"));
      sp.setSpan(new ForegroundColorSpan(SUAU), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      fila(vistes, fila++, sp);
    }
    // Rows this pass did not fill are set GONE explicitly so that they do not show.
    while (fila < FILES.length) {
      vistes.setViewVisibility(FILES[fila++], android.view.View.GONE);
    }

    Intent main = new Intent(ctx, MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The distinct request codes 21 and 22 keep the two PendingIntents apart, because intents that
    // differ only in extras match each other, and FLAG_UPDATE_CURRENT would then overwrite one
    // with the other's extras.
    vistes.setOnClickPendingIntent(R.id.giny_arrel, PendingIntent.getActivity(ctx, 21, main,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

    // CalendariPlugin reads this "accio" extra, through accio() on launch and through
    // handleOnNewIntent while the app is open.
    Intent nou = new Intent(ctx, MainActivity.class).putExtra("accio", "nou").addFlags(
      Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    vistes.setOnClickPendingIntent(R.id.giny_nou, PendingIntent.getActivity(ctx, 22, nou,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

    return vistes;
  }

  // Pinta una fila de text: la fa visible i n'estableix el contingut.
  static void fila(RemoteViews v, int i, CharSequence text) {
    v.setTextViewText(FILES[i], text);
    v.setViewVisibility(FILES[i], android.view.View.VISIBLE);
  }

  // Desa les dades de la web i repinta els ginys.
  static void desa(Context ctx, String dades) {
    // apply() updates the in-memory preferences at once, so the repaint that follows already reads
    // the new data.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("dades", dades).apply();
    refresca(ctx);
  }

  static void refresca(Context ctx) {
    AppWidgetManager gestor = AppWidgetManager.getInstance(ctx);
    for (int id : gestor.getAppWidgetIds(new ComponentName(ctx, GinyCalendari.class))) {
      gestor.updateAppWidget(id, vista(ctx));
    }
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // The superclass routes widget update broadcasts to onUpdate. Date and time changes also
    // repaint, because the title and the today and tomorrow labels depend on the current date.
    super.onReceive(ctx, intent);
    String a = intent.getAction();
    if (Intent.ACTION_DATE_CHANGED.equals(a) || Intent.ACTION_TIME_CHANGED.equals(a)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(a)) {
      refresca(ctx);
    }
  }

  static final int TARONJA = Color.parseColor("#FFA82E");
  static final int SUAU = Color.parseColor("#B9B2A5");
  /**
   * The length of this array sets the row limit in vista, including the room reserved for headers.
   */
  static final int[] FILES = {
    R.id.giny_f1, R.id.giny_f2, R.id.giny_f3, R.id.giny_f4,
    R.id.giny_f5, R.id.giny_f6, R.id.giny_f7
  };
}
