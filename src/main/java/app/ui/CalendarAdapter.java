/*
 * Renders a seven-column month grid from comma-separated day entries, marking today, the selected
 * day and whether each day has its flag set. In selectedOnly mode flagged days are highlighted and
 * the rest greyed; otherwise future days are greyed by comparing against today's date. updateDays
 * swaps the entries and the selection together and redraws.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.codec.LanguageUtil;
import com.raltazo.acebell.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
	private Context				context;
	private List<String> days;
	/**
	 * Computed once when the class loads, in the same yyyy-MM-dd form built from each entry so
	 * plain string comparison works; it is not recomputed afterwards.
	 */
	private static String today;
	static{
		today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
	String selectedDay;
	boolean selectedOnly;
	public CalendarAdapter(Context context, List<String> days,String selectedDay,boolean selectedOnly) {
		this.context = context;
		this.days = days;
		this.selectedDay = selectedDay;
		this.selectedOnly =selectedOnly;
		Log.i("aaaa","selday:"+selectedDay);
	}

	@Override
	public String getItem(int position) {
		return days.get(position);
	}
	public void updateDays(List<String> days,String selectedDay,boolean selectedOnly){
		this.days = days;
		this.selectedDay = selectedDay;
		this.selectedOnly = selectedOnly;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.common_calendar_gridview_item,null);
			holder.calendarText = (TextView) view.findViewById(R.id.tv_calendar);
			holder.dayText = (TextView) view.findViewById(R.id.tv_calendar_day);
			view.setTag(holder);

		}else{
			holder = (ViewHolder) view.getTag();
		}
		// Entry fields: month, day of month, flag
		String[] tt = days.get(position).split(",");

		holder.dayText.setText(tt[1]);
		// Positions 0, 6, 7, 13 and so on are the first and last columns of a seven-wide grid.
		if((position+1)%7 == 0||position%7 == 0){
			holder.dayText.setTextColor(context.getResources().getColor(R.color.color_default));
		}
		// A blank first field marks a padding cell outside the month, which gets no label and a
		// transparent background.
		if (tt[0].equals(" ")){
			holder.calendarText.setText("");
			holder.calendarText.setBackgroundResource(R.color.translate);
		}else {
			if(tt[2].equals("1")){
				if(selectedOnly){
					holder.calendarText.setBackgroundResource(R.color.color_red_theme_us);
				}else{
					holder.calendarText.setBackgroundResource(R.color.translate);
				}
				holder.dayText.setTextColor(context.getResources().getColor(R.color.color_default));
			}else{
				if(selectedOnly){
					holder.dayText.setTextColor(context.getResources().getColor(R.color.gray));
				}else{
					// The first field is joined with the zero-padded day (day 7 becomes -07) to
					// form a full date. That date is parsed and compared to today in milliseconds,
					// so the day must be numeric here.
					Date iterDate = LanguageUtil.parseDate(String.format("%s-%02d", tt[0],Integer.parseInt(tt[1])));
					Date todayDate = LanguageUtil.parseDate(today);
					if(iterDate.getTime() > todayDate.getTime()){
						holder.dayText.setTextColor(context.getResources().getColor(R.color.gray));
					}else{
						holder.dayText.setTextColor(context.getResources().getColor(R.color.color_default));
					}
				}
				holder.calendarText.setBackgroundResource(R.color.translate);
			}
		}

		// Padding cells with a blank day skip these checks. For other cells the day is padded to
		// two digits so the joined key matches the yyyy-MM-dd form of today and selectedDay.
		if (!tt[1].equals(" ")){
			String dayTemp=tt[1];
			if(Integer.parseInt(tt[1])<10)
				dayTemp="0"+tt[1];
			// The today label replaces the number only when the app language is ch.
			if((tt[0]+"-"+dayTemp).equals(today)&& LanguageUtil.getLanguage(context).equals("ch")){
				holder.dayText.setText(R.string.today);
			}
			if((tt[0]+"-"+dayTemp).equals(selectedDay)){
				holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
				holder.dayText.setBackgroundResource(R.color.red);
			}else{
				holder.dayText.setBackgroundResource(R.color.translate);
			}
		}
		return view;
	}

	static class ViewHolder{
		TextView dayText;
		TextView calendarText;
	}
}
