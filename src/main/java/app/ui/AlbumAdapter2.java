/*
 * Lists groups of album photos, each group a map whose first key is the heading and whose value is
 * that group's photos. Each group is drawn as a heading above a non-scrolling grid. Each bind
 * gives the grid a new AlbumPhotoAdapter and remembers it, so refresh redraws only the grid bound
 * most recently. setCheckState writes a state into every photo bean but triggers no redraw by
 * itself.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AlbumBean;
import com.raltazo.acebell.ui.NoScrollGridView;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumAdapter2 extends BaseAdapter {
    private Context context;
    private List<Map<String, List<AlbumBean>>> groups;

    /**
     * Only the last inner adapter is kept, so grids bound earlier are not reached by refresh.
     */
    AlbumPhotoAdapter currentAdapter;

    public AlbumAdapter2(Context context, List<Map<String, List<AlbumBean>>> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void refresh() {
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    public void setCheckState(int state) {
        for (Map<String, List<AlbumBean>> map : groups) {
            Set<String> key = map.keySet();
            // Each map must hold at least one key, since iterator().next() on an empty key set
            // throws NoSuchElementException; keys after the first are ignored.
            List<AlbumBean> beans = map.get(key.iterator().next());
            for (AlbumBean bean : beans) {
                bean.setIsCheckOrVisi(state);
            }
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int index) {
        return groups.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        AlbumViewHolder holder = null;
        View layout = null;
        if (convertView == null) {
            holder = new AlbumViewHolder();
            layout = View.inflate(context, R.layout.item_ablum_photo, null);
            holder.titleView = (TextView) layout.findViewById(R.id.tv_time);
            holder.gridView = (NoScrollGridView) layout.findViewById(R.id.gv_image);
            layout.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
            layout = convertView;
        }
        Map<String, List<AlbumBean>> map = groups.get(index);
        Set<String> key = map.keySet();
        String k = key.iterator().next();
        List<AlbumBean> albumBeans = map.get(k);

        // A group with a null or empty list collapses both its heading and its grid.
        if (albumBeans != null && albumBeans.size() > 0) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.gridView.setVisibility(View.VISIBLE);
            holder.titleView.setText(k);

            // A new inner adapter is built on every bind, including when a recycled row is rebound
            // to another group.
            AlbumPhotoAdapter photoAdapter = new AlbumPhotoAdapter(context, albumBeans, index);
            holder.gridView.setAdapter(photoAdapter);
            currentAdapter = photoAdapter;

        } else {
            holder.titleView.setVisibility(View.GONE);
            holder.gridView.setVisibility(View.GONE);
        }

        return layout;
    }

    class AlbumViewHolder {
        TextView titleView;
        NoScrollGridView gridView;

    }
}
