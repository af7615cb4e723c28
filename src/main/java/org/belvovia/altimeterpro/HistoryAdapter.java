/*
 * Turns track summaries into list rows showing the name, start date and time with duration,
 * highest and lowest altitude, and total gain and loss. getView and getDropDownView both delegate
 * to populateView, which inflates a row once and reuses it through a ViewHolder kept in the view's
 * tag. replaceItems swaps the whole list and tells the list view to redraw.
 */
package org.belvovia.altimeterpro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.TrackSummary;
import org.belvovia.altimeterpro.util.UnitConverter;

public class HistoryAdapter extends ArrayAdapter<TrackSummary> {

  private static final String TAG = HistoryAdapter.class.getSimpleName();
  private Context context;
  private DateFormat dateFormat;
  private DateFormat timeFormat;

  public HistoryAdapter(Context context, int textViewResourceId, int textViewFieldId
      , List<TrackSummary> objects) {
    super(context, textViewResourceId, textViewFieldId, objects);
    this.context = context;

    // These come from the platform and follow the user's locale and 12/24-hour settings.
    dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
    timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
  }

  /**
   * Caches the child lookups so a recycled row skips findViewById.
   */
  static class ViewHolder {
    TextView nameView;
    TextView dateView;
    TextView maxAltitudeView;
    TextView minAltitudeView;
    TextView gainView;
    TextView lossView;
  }

  public View populateView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    // A null convertView gets a new row and holder; otherwise the holder is taken from the tag, so
    // every recycled view must come from this method.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.history_item, null);

      holder = new ViewHolder();
      holder.nameView = (TextView) convertView.findViewById(R.id.name);
      holder.dateView = (TextView) convertView.findViewById(R.id.date);
      holder.maxAltitudeView = (TextView) convertView.findViewById(R.id.max_altitude);
      holder.minAltitudeView = (TextView) convertView.findViewById(R.id.min_altitude);
      holder.gainView = (TextView) convertView.findViewById(R.id.gain);
      holder.lossView = (TextView) convertView.findViewById(R.id.loss);
      convertView.setTag(holder);

    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    TrackSummary track = getItem(position);

    // For a null item the row is returned unchanged and keeps any text from its previous use.
    if (track != null) {
      String altitudeUnit = Settings.getInstance().altitudeUnit;
      double maxAltitude = track.maxAltitude;
      double minAltitude = track.minAltitude;
      double totalGain = track.totalGain;
      double totalLoss = track.totalLoss;

      // Any unit other than the default resource counts as feet, and all four values are
      // converted.
      if (!altitudeUnit.equals(context.getString(R.string.default_altitude_unit))) {
        maxAltitude = UnitConverter.toFeet(maxAltitude);
        minAltitude = UnitConverter.toFeet(minAltitude);
        totalGain = UnitConverter.toFeet(totalGain);
        totalLoss = UnitConverter.toFeet(totalLoss);
      }

      // Duration is in whole seconds and printed as h:mm:ss; 3725 s gives 1, 62 % 60 = 2 and 5,
      // shown as 1:02:05.
      long duration = (track.endTime - track.startTime) / 1000;
      String durationText =
          String.format("%1$s %2$s (%3$d:%4$02d:%5$02d)", dateFormat.format(new Date(track.startTime))
              , timeFormat.format(new Date(track.startTime)), duration / 3600
              , (duration / 60) % 60, duration % 60);

      holder.nameView.setText(track.name);
      holder.dateView.setText(durationText);
      // The int cast truncates toward zero, so 123.9 shows as 123.
      holder.maxAltitudeView.setText(
          String.format("%1$d%2$s", (int) maxAltitude, altitudeUnit));
      holder.minAltitudeView.setText(
          String.format("%1$d%2$s", (int) minAltitude, altitudeUnit));
      holder.gainView.setText(
          String.format("+%1$d%2$s", (int) totalGain, altitudeUnit));
      // The minus sign comes from the format string, so the loss is printed as stored, after that
      // sign.
      holder.lossView.setText(
          String.format("-%1$d%2$s", (int) totalLoss, altitudeUnit));
    }

    return convertView;
  }

  /**
   * Clears, adds all tracks, then notifies once, so the list view reloads with the new items.
   */
  public void replaceItems(List<TrackSummary> tracks) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "changeDataSet()");
    }
    clear();
    addAll(tracks);
    notifyDataSetChanged();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // Drop-down rows use the same layout and binding as normal rows.
    return populateView(position, convertView, parent);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("getView(%1$d, .., ..)", position));
    }

    return populateView(position, convertView, parent);
  }

}
