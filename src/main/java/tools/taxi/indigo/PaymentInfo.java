/*
 * Adapts a list of strings for a list view, one row per string. Each row is a TextView inflated
 * from list_item, sized in pixels by textSize. Rows alternate dark gray and black backgrounds.
 * Inflated rows keep their TextView in a ViewHolder stored as the view's tag, so recycled rows
 * skip inflation and lookup.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentInfo extends BaseAdapter {

	private ArrayList<String> items;
	private float textSize;
	Context context;

	/**
	 * The list is stored by reference, so later changes to it show up after the adapter is
	 * notified.
	 */
	PaymentInfo(ArrayList<String> values, Context context,  float textSize) {
		super();
		this.items = values;
		this.context = context;
		this.textSize = textSize;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The item id is just the position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView.findViewById(R.id.list_item_);
			viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String data = items.get(position).toString();

		viewHolder.textView.setText(data);
		viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		viewHolder.textView.endBatchEdit();
		// Even positions (0, 2, ...) get dark gray, odd ones black.
		if (position % 2 == 0)
			viewHolder.textView.setBackgroundColor(Color.DKGRAY);
		else
			viewHolder.textView.setBackgroundColor(Color.BLACK);
		return convertView;
	}

	private class ViewHolder {
		public TextView textView;
	}
}
