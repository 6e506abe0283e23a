/*
 * Adapts a list of MenuItem rows for a list view. Each row shows the status name at a fixed pixel
 * size and an optional remark. It shows an arrow when hasMenu is set, and an icon loaded
 * asynchronously from iconUrl or a built-in icon for submenu rows. Rows alternate dark gray and
 * black backgrounds.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class Navigator2 extends BaseAdapter {
	float textSize=21;
	Context ctx; 
	LayoutInflater lInflater; 
	ArrayList<MenuItem> items; 
	/**
	 * pSize is applied in pixels (COMPLEX_UNIT_PX) and replaces the default of 21.
	 */
	Navigator2(Context context, ArrayList<MenuItem> pItems,float pSize) {
		ctx = context; 
		items = pItems; 
		
		lInflater = (LayoutInflater) ctx 
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		textSize=pSize;
		} 

	// кол-во элементов 
	@Override 
	public int getCount() { 
		return items.size(); 
	} 

	// элемент по позиции 
	@Override 
	public Object getItem(int position) { 
		return items.get(position); 
	} 
	// id по позиции 
	@Override 
	public long getItemId(int position) { 
		// Ids are simply the positions.
		return position; 
	} 
	// пункт списка 
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
	    // Recycled rows are reused, so each optional view below is set visible or gone in both
	    // branches to clear what the previous item left.
	    View view = convertView;
		if (view == null) {
	        view = lInflater.inflate(R.layout.list_item_mode, parent, false);
	    }
		MenuItem p = getMenuItem(position);
		((TextView) view.findViewById(R.id.tvTitle)).setText(p.statusName);
		((TextView) view.findViewById(R.id.tvTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		if("".equals(p.viewRemark)) ((TextView) view.findViewById(R.id.tvDescript)).setVisibility(View.GONE);
		else{
			((TextView) view.findViewById(R.id.tvDescript)).setText(p.viewRemark);
			((TextView) view.findViewById(R.id.tvDescript)).setVisibility(View.VISIBLE);
		}
		
		//связываем картинку с ImageView
		if(p.hasMenu){
			((ImageView) view.findViewById(R.id.ivImageRight)).setVisibility(View.VISIBLE);
		}else{
			((ImageView) view.findViewById(R.id.ivImageRight)).setVisibility(View.GONE);
		}
		
		// An empty URL shows the built-in next icon for submenu rows and hides the icon otherwise.
		// A non-empty URL starts an AsyncImageLoader bound to this row's ImageView and adapter.
		if("".equals(p.iconUrl) || p.iconUrl==null){
			if(p.hasMenu){
				((ImageView) view.findViewById(R.id.ivImage)).setImageResource(R.drawable.ic_menu_next);//внутреннее меню, ставим спец. значек
				((ImageView) view.findViewById(R.id.ivImage)).setVisibility(View.VISIBLE);
			}else{
				((ImageView) view.findViewById(R.id.ivImage)).setVisibility(View.GONE);
			}
		}else{
			new AsyncImageLoader(((ImageView) view.findViewById(R.id.ivImage)), p.iconUrl,this);
			((ImageView) view.findViewById(R.id.ivImage)).setVisibility(View.VISIBLE);
		}	
		
		// Even positions are dark gray and odd ones black, e.g. rows 0 and 2 dark gray, row 1
		// black.
		if(position%2==0){
			view.setBackgroundColor(Color.DKGRAY);
		}else{
			view.setBackgroundColor(Color.BLACK);
		}

    return view;
	} 
	// пункт меню по позиции 
	MenuItem getMenuItem(int position) { 
		return ((MenuItem) getItem(position)); 
	} 

}
