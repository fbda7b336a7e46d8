/*
 * Lists the hosts of HostFragment.hostDevices in a vertical RecyclerView and opens
 * AlbumVideoActivity for the tapped host, passing its ID as "_did". onCreateView builds the list,
 * and onViewCreated sets up the toolbar and title and registers with EventBus, which onDestroyView
 * undoes. Each DeviceListChangedEvent hands the adapter the current host list again and redraws it
 * on the main thread.
 */
package app.recode;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.activity.AlbumVideoActivity;
import com.raltazo.acebell.bean.HostDevBean;

import com.jaeger.library.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AlbumAdapter;

import app.event.DeviceListChangedEvent;

public class VideoAlbumFragment extends Fragment implements AlbumAdapter.OnItemClickListener {
    private Toolbar toolbar;
    private View offsetView;
    private TextView titleView;
    public AlbumAdapter adapter;
    private RecyclerView photoList;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static VideoAlbumFragment newInstance() {
        VideoAlbumFragment fragment = new VideoAlbumFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(int i) {
        // Positions index HostFragment.hostDevices, the same list the adapter is given.
        HostDevBean hostDevBean = HostFragment.hostDevices.get(i);
        Intent intent = new Intent(getActivity(), AlbumVideoActivity.class);
        intent.putExtra("_did", hostDevBean.did);
        startActivity(intent);
    }


    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View localView = paramLayoutInflater.inflate(R.layout.fragment_three, paramViewGroup, false);
        adapter = new AlbumAdapter(getActivity(), HostFragment.hostDevices);
        adapter.setOnItemClickListener(this);
        photoList = (RecyclerView) localView.findViewById(R.id.rv_photos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        photoList.setLayoutManager(linearLayoutManager);
        // The value 1 is the vertical orientation, so hosts are stacked top to bottom.
        linearLayoutManager.setOrientation(0x1);
        photoList.setAdapter(adapter);
        // With no item animator, refreshes redraw the rows without change animations.
        photoList.setItemAnimator(null);
        return localView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registration is done in onViewCreated, so it is undone here together with the view; the
        // check skips unregistering when no registration is in place.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        offsetView = view.findViewById(R.id.view_need_offset);
        // Makes the status bar translucent with alpha 0 and offsets offsetView so the content
        // clears the bar.
        StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 0, offsetView);
        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar title is left empty, so only tv_title shows the album heading.
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(R.string.album_video);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshAdapterWhenDeleteDevice(DeviceListChangedEvent event) {

        Log.i("aaaa", "44----mHostDatas.size:" + HostFragment.hostDevices.size());
        adapter.setData(HostFragment.hostDevices);
        adapter.notifyDataSetChanged();
    }
}
