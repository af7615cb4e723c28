/*
 * Fills the rows of an airport list or spinner with a waypoint's name, its description and its
 * distance from the current position. The distance is shown in the unit held in the shared
 * settings. getView and getDropDownView both go through bindView, which reuses a recycled row
 * through the ViewHolder stored in its tag. setItems swaps the whole data set at once.
 */
package org.belvovia.altimeterpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.Waypoint;
import org.belvovia.altimeterpro.util.UnitConverter;

public class AirportAdapter extends ArrayAdapter<Waypoint> {

	private static final String TAG = AirportAdapter.class.getSimpleName();

	private Context context;

	public AirportAdapter(Context context, int resource, int textViewResourceId, List<Waypoint> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
	}

	/**
	 * Caches the three text views of a row, so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView codeView;
		TextView nameView;
		TextView distanceView;
	}

	public View bindView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when none is handed back for reuse; its holder is stored as
		// the tag that the else branch reads back.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.airport_item, null);
			holder = new ViewHolder();
			holder.codeView = (TextView) convertView.findViewById(R.id.code);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Waypoint item = getItem(position);
		if (item != null) {
			holder.codeView.setText(item.getName());
			holder.nameView.setText(item.getDescription());

			// The distance is taken as meters and stays in meters when the unit matches none of
			// the three branches below.
			float dist = item.distanceFromCurrent();
			String unit = Settings.getInstance().distanceUnit;

			if (context.getString(R.string.default_distance_unit).equals(unit)) {
				dist /= 1000.0f; // Convert from meters to kilometers
			} else if (context.getString(R.string.nm_unit).equals(unit)) {
				dist = (float) UnitConverter.toNauticalMiles(dist);
			} else if (context.getString(R.string.mi_unit).equals(unit)) {
				dist = (float) UnitConverter.toMiles(dist);
			}

			// The cast truncates rather than rounds, so 1999 m in kilometers shows as 1, followed
			// directly by the unit string with no space.
			holder.distanceView.setText(String.format("%1$d%2$s", (int) dist, unit));

		}

		return convertView;
	}

	/**
	 * Replaces every row at once; the notify call makes the attached list redraw.
	 */
	public void setItems(List<Waypoint> items) {
		// Refresh data in current adapter
		clear();
		addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

}
