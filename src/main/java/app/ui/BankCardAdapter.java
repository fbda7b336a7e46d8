/*
 * Shows bank cards in a list, one row per BankBean. The card's bank type picks the background, a
 * fixed bank name label and the icon, and its card type picks a card-kind label. Rows are recycled
 * through a ViewHolder kept in the view tag.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.BankBean;

import java.util.List;

public class BankCardAdapter extends BaseAdapter {
	private Context context;
	private List<BankBean> banks;
	/**
	 * Indexed directly by bank type, so the type must be 0, 1 or 2, and the order has to match the
	 * branches in getView.
	 */
	private int[] bankIcons = { R.mipmap.ccb_icon,
			 R.mipmap.cbc_icon, R.mipmap.abc_icon};

	private DisplayMetrics    displayMetrics;
	/**
	 * One quarter of the screen width in pixels, read once at construction (for example 270 on a
	 * 1080-pixel-wide screen); itemSize equals it.
	 */
	private final int         itemWidth, itemSize;

	public BankCardAdapter(Context context, List<BankBean> banks) {
		super();
		this.context = context;
		this.banks = banks;
		this.displayMetrics = context.getResources().getDisplayMetrics();
		this.itemWidth = displayMetrics.widthPixels / 4;
		this.itemSize = itemWidth;
	}

	@Override public int getCount() {
		return banks.size();
	}

	@Override public Object getItem(int position) {
		return banks.get(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.item_bank, null);
			holder.parentLayout = (LinearLayout)view.findViewById(R.id.ll_parent);
			holder.bankIcon = (ImageView) view.findViewById(R.id.iv_bank_icon);
			holder.bankNameText = (TextView) view.findViewById(R.id.tv_bank_name);
			holder.cardTypeText = (TextView) view.findViewById(R.id.tv_card_type);
			holder.cardNumberText = (TextView) view.findViewById(R.id.tv_card_number);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		BankBean bankBean = banks.get(position);
		int bankType=bankBean.getBankType();
		// Types 0, 1 and 2 each set a background and a fixed name label; another value would leave
		// the recycled row's previous background and name.
		if(bankType==0){
			holder.parentLayout.setBackgroundResource(R.drawable.juxing_ccb);
			holder.bankNameText.setText("中国建设银行");
		}else if(bankBean.getBankType()==1){
			holder.parentLayout.setBackgroundResource(R.drawable.juxing_cbc);
			holder.bankNameText.setText("中国工商银行");
		}else if(bankBean.getBankType()==2){
			holder.parentLayout.setBackgroundResource(R.drawable.juxing_abc);
			holder.bankNameText.setText("中国农业银行");
		}

		// A card type of exactly "0" gets the first label; anything else, including null, gets the
		// second.
		if("0".equals(bankBean.getCardType())){
			holder.cardTypeText.setText("存储卡");
		}else{
			holder.cardTypeText.setText("信用卡");
		}
		holder.bankIcon.setImageResource(bankIcons[bankType]);
		holder.cardNumberText.setText(bankBean.getCardNumber());

		return view;

	}

	class ViewHolder {
		LinearLayout parentLayout;
		ImageView bankIcon;
		TextView bankNameText;
		TextView cardTypeText;
		TextView cardNumberText;
	}
}
