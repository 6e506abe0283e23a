/*
 * Binds a shared list of Tariff items to order rows in an Android list. buildItemText turns one
 * item's text fields into a two-line summary of time, distance, tariff and address. getView fills
 * a recycled row with that summary plus the item's cost, tariff text, rating, color flags and sort
 * order. Every access to items in this class locks on the list itself, so other threads changing
 * it must hold the same lock. Text sizes are in pixels and all scale from one base value set in
 * the constructor or in setTextSize.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import android.support.v4.content.ContextCompat;

public class OrderListAdapter extends BaseAdapter {
    private ArrayList<Tariff> items;
    Context context;
    /**
     * Base title size in pixels; the tariff and cost lines use 0.8 and 0.9 of it.
     */
    private float textSize;


    OrderListAdapter(ArrayList<Tariff> items, Context context, float textSize) {
        this.items = items;
        this.context = context;
        this.textSize = textSize;
        new StringBuilder()
                .append("constructor text size in adapter: ")
                .append(textSize);
    }

    /**
     * Builds an optional "На time, " prefix, then distance, tariff name and optional dist in km,
     * then a line break and the city plus pick-up address.
     */
    private String buildItemText(int position) {
        String result = "", tariffName = "";
        int distance = -1;
        String distLabel = "Дист: ", distUnit = " м, ", distText = "";

        synchronized (items) {
            // An out-of-range position leaves the text empty and the distance at -1, which blanks
            // the distance part below.
            if (items.size() > position) {
                result = items.get(position).toString();
                distance = items.get(position).position;
                tariffName = items.get(position).getPayGroupTitle();
            }
        }


        // Above 1000 m the distance is shown in km with one decimal, so 2500 gives 2.5 km, while
        // exactly 1000 stays as 1000 m.
        if (distance > 1000) {
            distUnit = " км, ";
        }

        distText = "" + distance;
        if (distance > 1000) {
            // Uses the default locale, so the decimal and grouping separators follow the device
            // language.
            distText = String.format("%1$,.1f", distance / 1000d);
        }

        if (distance < 0) {
            distLabel = distUnit = distText = "";
        }

        // city, adrFrom, dist and timeL are read from the item's toString() text through
        // AppUtils.getParam; each is used only when it is not the empty string.
        String city = AppUtils.getParam(result, "city"),
                fin = AppUtils.getParam(result, "adrFrom"),
                dis = AppUtils.getParam(result, "dist"),
                se = AppUtils.getParam(result, "timeL");

        if (!city.equals("")) {
            fin = city + " " + fin;
        }

        String text = distLabel + distText + distUnit + "тариф: " + tariffName;


        if (!se.equals("")) {
            try {
                // Two input formats are accepted: dd.MM.yyyy HH:mm first, then
                // yyyy-MM-dd'T'HH:mm:ss as a fallback.
                SimpleDateFormat despatchTimeDateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                Date date;
                try {
                    date = despatchTimeDateformat
                            .parse(se);
                } catch (Exception e) {
                    despatchTimeDateformat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
                    date = despatchTimeDateformat
                            .parse(se);
                }


                Calendar timeAppoinBuff = Calendar.getInstance();
                timeAppoinBuff.setTime(date);

                // 43200000 ms is 12 h: a time less than 12 h ahead, past times included, shows
                // only the clock, such as 14:30, and a later one adds the date in brackets.
                if (timeAppoinBuff.getTimeInMillis() - AppUtils.currentTimeMillis() < 43200000) {
                    despatchTimeDateformat.applyPattern("HH:mm");
                    se = despatchTimeDateformat.format(date);
                } else {
                    despatchTimeDateformat.applyPattern("HH:mm (dd.MM.yyyy)");
                    se = despatchTimeDateformat.format(date);
                }
            } catch (Exception ignored) {
            }

            // If neither format parses, the raw timeL text is shown unchanged after "На ".
            text = "На " + se + ", " + text;
        }

        if (!dis.equals("")) {
            text += " " + dis + " км";
        }

        text += "\r\n" + fin;

        return text;
    }

    public void setTextSize(float s) {
        textSize = s;
        new StringBuilder()
                .append("setTextSizeItem text size in adapter: ")
                .append(textSize);
    }

    @Override
    public int getCount() {
        // Locked so the count matches a list that another thread may be editing.
        synchronized (items) {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null past the end instead of throwing.
        synchronized (items) {
            if (position < items.size())
                return items.get(position);
            else return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        ViewHolder holder;

        try {
            // Only new rows are inflated and have their views looked up; recycled rows reuse the
            // ViewHolder stored as their tag.
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_item_order, null);

                holder = new ViewHolder();

                holder.titleView = (TextView) v.findViewById(R.id.list_item_order_);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                new StringBuilder()
                        .append("text size in getView1: ")
                        .append(textSize);
                holder.ratingBar = (RatingBar) v.findViewById(R.id.ratingBarItem);
                holder.tariffView = (TextView) v.findViewById(R.id.list_item_order_tariff);
                holder.costView = (TextView) v.findViewById(R.id.list_costAboutDescript);

                // Layers 0, 1 and 2 of a RatingBar's progress drawable are the background,
                // secondary progress and progress, tinted blue, pink and gold.
                LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(ContextCompat.getColor(context, R.color.gold), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(ContextCompat.getColor(context, R.color.pink), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(ContextCompat.getColor(context, R.color.BLUE), PorterDuff.Mode.SRC_ATOP);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            String itemText = buildItemText(position);
            // The size is set again on every bind so that a setTextSize change also reaches
            // recycled rows.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            new StringBuilder()
                    .append("text size in getView2: ")
                    .append(textSize);
            holder.titleView.setText(itemText);
            holder.titleView.endBatchEdit();

            synchronized (items) {

                if ("".equals(items.get(position).getCostAddText()) && "".equals(items.get(position).getTariffText()))
                    holder.tariffView.setVisibility(View.GONE);
                else {
                    holder.tariffView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize * 0.8f));
                    holder.tariffView.setVisibility(View.VISIBLE);
                    holder.tariffView.setText(items.get(position).getCostAddText() + " \t " + items.get(position).getTariffText());
                }

                holder.tariffView.endBatchEdit();

                if ("".equals(items.get(position).getCostText()))
                    holder.costView.setVisibility(View.GONE);
                else {
                    holder.costView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize * 0.9f));
                    holder.costView.setVisibility(View.VISIBLE);
                    holder.costView.setText(items.get(position).getCostText());
                }

                holder.costView.endBatchEdit();

                // INVISIBLE, unlike GONE, keeps the bar's space in the layout; the star count is
                // the parsed rating string truncated to int.
                if (items.get(position).getRatingBar().equals("")) {
                    holder.ratingBar.setVisibility(View.INVISIBLE);
                } else {
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBar.setNumStars((int) AppUtils.toDouble(items.get(position).getRatingBar()));
                    holder.ratingBar.setRating((float) AppUtils.toDouble(items.get(position).getRatingFillBar()));
                    holder.ratingBar.setIsIndicator(true);
                }

                // The first true flag in the order red, green, blue, orange, purple, yellow picks
                // the color, otherwise gray; colorItemPrev holds a darker shade of the same
                // choice.
                int colorItem = (items.get(position).isRed() ? Color.parseColor("#EF5350") :
                                (items.get(position).isGreen() ? Color.parseColor("#43A047") :
                                        (items.get(position).isBlue() ? Color.parseColor("#3F51B5") :
                                                (items.get(position).isOrange() ? Color.parseColor("#FF5722") :
                                                        (items.get(position).isPurple()) ? Color.parseColor("#AB47BC") :
                                                                (items.get(position).isYellow()) ? Color.parseColor("#ffd11a") :
                                                                        (Color.DKGRAY)))));

                int colorItemPrev = (items.get(position).isRed() ? Color.parseColor("#D32F2F") :
                                (items.get(position).isGreen() ? Color.parseColor("#2E7D32") :
                                        (items.get(position).isBlue() ? Color.parseColor("#283593") :
                                                (items.get(position).isOrange() ? Color.parseColor("#D84315") :
                                                        (items.get(position).isPurple()) ? Color.parseColor("#9C27B0") :
                                                                (items.get(position).isYellow()) ? Color.parseColor("#ffcc00") :
                                                                        (Color.BLACK)))));

                // Even rows take the lighter shade and odd rows the darker one, giving alternating
                // stripes.
                int colorFinal = (position % 2 == 0) ? colorItem : colorItemPrev;
                v.setBackgroundColor(colorFinal);

                // sortOrder holds the position the item was last drawn at. When it differs the row
                // animates, down_from_top if it moved down (from 2 to 5, say) and up_from_bottom
                // if it moved up or is new at -1, and then the new position is stored.
                if (items.get(position).sortOrder != position) {
                    Animation an = AnimationUtils.loadAnimation(v.getContext(),
                            (position >= items.get(position).sortOrder && items.get(position).sortOrder != -1) ? R.anim.down_from_top : R.anim.up_from_bottom);
                    v.startAnimation(an);
                    items.get(position).sortOrder = position;
                }
            }
        } catch (Exception ex) {
            new StringBuilder()
                    .append(" ошибка в отображении списка ")
                    .append(ex.getLocalizedMessage());
        }

        return v;
    }


    /**
     * Cached child views of one row, kept as the row's tag.
     */
    private class ViewHolder {
        public TextView titleView;
        public RatingBar ratingBar;
        public TextView tariffView;
        public TextView costView;

    }
}
