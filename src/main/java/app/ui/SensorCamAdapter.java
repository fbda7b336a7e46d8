/*
 * Lists camera channels as radio-style rows for choosing which camera a sensor is linked to. The
 * sensor is looked up once by did in the constructor. If none is found, rows are inflated but get
 * no name, mark or background. Until setSelectedPosition is called, the mark follows the sensor's
 * stored link. After that it follows the chosen position. lastSelected exposes the row that
 * matched the stored link. Callers must notify the adapter after changing the selection.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.SensorListActivity;
import com.raltazo.acebell.bean.SensorBaseBean;

import app.util.ProtocolMessages;

import java.util.List;

public class SensorCamAdapter extends BaseAdapter {

    private List<ProtocolMessages.ChannelInfo> cams;
    private SensorBaseBean sensor;
    private Context context;
    /**
     * -1 means nothing has been chosen yet, so the stored link on the sensor decides the mark.
     */
    private int selectedPosition = -1;
    /**
     * Stays -1 unless a row matched the sensor's stored link during a bind in that mode. It is
     * never cleared afterwards.
     */
    public int lastSelected = -1;

    public SensorCamAdapter(Context context, List<ProtocolMessages.ChannelInfo> cams, String did) {
        this.context = context;
        this.cams = cams;
        sensor = SensorListActivity.findSensorByDid(did);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * setCompoundDrawables draws using the drawable's bounds, so the bounds are set to its minimum
     * size first. Without them the icon would have zero size.
     */
    public void setLeftDrawable(TextView textView,int id){
        Drawable mDrawable = context.getResources().getDrawable(id);
        mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
        textView.setCompoundDrawables(mDrawable,null,null,null);
    }

    @Override
    public int getCount() {
        return cams.size();
    }

    @Override
    public Object getItem(int i) {
        return cams.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        SensorCamHolder holder;
        if (view == null) {
            holder = new SensorCamHolder();
            view = View.inflate(context, R.layout.sensor_setting_item, null);
            holder.parentLayout = (RelativeLayout) view.findViewById(R.id.sensor_setting_cam_parent);
            holder.nameText = (TextView) view.findViewById(R.id.tv_link_cam_name);
            view.setTag(holder);
        } else {
            holder = (SensorCamHolder) view.getTag();
        }

        ProtocolMessages.ChannelInfo scam = cams.get(position);
        Log.i("Sensor11", "scam.channel =" + scam.channel);

        if (sensor != null) {
            //设置传感器关联显示
            if (selectedPosition == -1) {
                //尚未选择时，按传感器已关联的摄像头显示
                int link_id = sensor.getLinkCamera();
                // The stored link is one higher than the channel number. For example, a linkCamera
                // of 1 matches channel 0, and a linkCamera of 0 matches no row.
                if (scam.channel == link_id - 1) {
                    // The first row uses the background variant without the top line.
                    if (position == 0) {
                        holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_no_top_line_bg);
                    } else {
                        holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_bg);
                    }
                    setLeftDrawable(holder.nameText, R.mipmap.sensor_set_item_radio_select_bg);
                    lastSelected = position;
                } else {
                    if (position == 0) {
                        holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_no_top_line_bg);
                    } else {
                        holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_bg);
                    }
                    // Because the background is set again on the next line, an unmatched row ends
                    // with the no-select background.
                    setLeftDrawable(holder.nameText, R.mipmap.sensor_set_item_radio_no_select_bg);
                    holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_no_select_bg);
                }
            } else {
                //按已选位置显示
                if (position == selectedPosition) {

                    if(position == 0){
                        holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_no_top_line_bg);
                    }else{
                        holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_bg);
                    }
                    setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                } else {
                    setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_no_select_bg);
                }
            }
            // Only rows with a sensor get a name, decoded from the channel's username field.
            holder.nameText.setText(ProtocolMessages.decodeUtf8(scam.username));   //显示名称

        }


        return view;
    }

    class SensorCamHolder {
        RelativeLayout parentLayout;
        TextView nameText;
    }

}
