/*
 * Shows a loading dialog with an optional message and a seconds countdown that closes it at zero.
 * The handler keeps the remaining time only in timeView's text: each tick parses it, decrements
 * it, writes it back and re-posts itself one second later. onCreate starts the first tick, and
 * dismiss and setOnDismissListener clear pending ticks.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.raltazo.acebell.R;

/**
 * 自定义对话框
 */
public class CountdownProgressDialog extends ProgressDialog {
	
	private Context context;
	/**
	 * The default of 13 is always replaced: the short constructor sets 9 and the other sets the
	 * given time. A value of 0 or less hides the timer and turns off auto-close.
	 */
	private int countdown=13;
	private String message;
	private boolean cancelable;
	private TextView timeView;
	
	/**
	 * Built with the no-argument Handler, so the dialog must be created on a thread with a Looper.
	 * With countdown 3 the text reads 3, and the immediate first tick makes it 2. It then reads 1
	 * and 0 a second apart, and the tick one second after 0 dismisses the dialog, about three
	 * seconds after onCreate.
	 */
	private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	if(timeView!=null){
        		int time=Integer.parseInt(timeView.getText().toString());
    			if(time>0){
    				time=time-1;
    				timeView.setText(String.valueOf(time));
    				this.sendMessageDelayed(handler.obtainMessage(0),1000);
    			}else{
    				try {
						if (isShowing()) {
							CountdownProgressDialog.this.dismiss();
							removeMessages(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
        	}
            super.handleMessage(msg);
        }
    };

	public CountdownProgressDialog(Context context,String message,boolean cancelable) {
		super(context, R.style.LodingDialog);
		this.context=context;
		this.message=message;
		this.cancelable=cancelable;
		countdown=9;
	}
	
	public CountdownProgressDialog(Context context,String message,boolean cancelable,int time) {
		super(context, R.style.LodingDialog);
		this.context=context;
		this.message=message;
		this.cancelable=cancelable;
		countdown=time;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		handler.removeMessages(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progressdialog_mesg);
		getWindow().setGravity(Gravity.CENTER);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
		TextView mesgText=(TextView) findViewById(R.id.tv_loading_mesg);
		timeView=(TextView) findViewById(R.id.tv_loading_time);
		if(countdown>0){
			timeView.setVisibility(View.VISIBLE);
			timeView.setText(String.valueOf(countdown));
			handler.sendMessage(handler.obtainMessage(0));
		}else{
			timeView.setVisibility(View.GONE);
			timeView.setText("0");
		}
		if(message!=null&&!"".equals(message)){
			mesgText.setVisibility(View.VISIBLE);
			mesgText.setText(message);
		}else{
			mesgText.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// Also removes pending ticks, so setting a listener after onCreate stops the countdown.
		super.setOnDismissListener(listener);
		handler.removeMessages(0);
	}
	
}
