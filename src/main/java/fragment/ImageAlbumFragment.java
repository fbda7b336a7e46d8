/*
 * Shows HostFragment.hostDevices in a vertical RecyclerView through AlbumAdapter. A tap starts
 * AlbumPhotoActivity with that device's did as "_did". The fragment registers with EventBus in
 * onViewCreated and unregisters in onDestroyView, so it listens only while its view exists. On
 * each DeviceListChangedEvent it hands the adapter the static list again and redraws all rows. The
 * device list is shared static state that this fragment only reads.
 */
package fragment;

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
import com.raltazo.acebell.activity.AlbumPhotoActivity;
import com.raltazo.acebell.bean.HostDevBean;

import com.jaeger.library.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.event.DeviceListChangedEvent;
import app.recode.HostFragment;
import app.ui.AlbumAdapter;

/**
 * Lists the cached host devices and opens a device's picture album on tap; the twin of
 * VideoAlbumFragment. It rebinds the list when a DeviceListChangedEvent arrives.
 */
public class ImageAlbumFragment extends Fragment implements AlbumAdapter.OnItemClickListener {
    private Toolbar toolbar;
    private View offsetView;
    private TextView titleView;
    /**
     * Public, and null until onCreateView runs.
     */
    public AlbumAdapter adapter;
    private RecyclerView photoList;

    /**
     * The arguments bundle is empty; all the data comes from HostFragment.hostDevices.
     */
    public static ImageAlbumFragment newInstance() {
        ImageAlbumFragment fragment = new ImageAlbumFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(int i) {
        // Positions index HostFragment.hostDevices, the same list the adapter is given.
        HostDevBean hostDevBean = HostFragment.hostDevices.get(i);
        Intent intent = new Intent(getActivity(), AlbumPhotoActivity.class);
        // The device is passed under the extra key "_did".
        intent.putExtra("_did", hostDevBean.did);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View localView = paramLayoutInflater.inflate(R.layout.fragment_three, paramViewGroup, false);
        // The adapter gets the shared static list itself, not a copy made here.
        adapter = new AlbumAdapter(getActivity(), HostFragment.hostDevices);
        adapter.setOnItemClickListener(this);
        photoList = (RecyclerView) localView.findViewById(R.id.rv_photos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        photoList.setLayoutManager(linearLayoutManager);
        // VERTICAL is already LinearLayoutManager's default, so setting it after setLayoutManager
        // changes nothing visible.
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        photoList.setAdapter(adapter);
        // With no item animator, the rows change without change animations when
        // notifyDataSetChanged runs.
        photoList.setItemAnimator(null);
        return localView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register at the end of onViewCreated. The check covers a view destroyed
        // before that register ran.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        offsetView = view.findViewById(R.id.view_need_offset);
        // Makes the status bar see-through with alpha 0 and uses offsetView to keep the content
        // below it.
        StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 0, offsetView);
        toolbar = view.findViewById(R.id.toolbar);
        // An empty toolbar title leaves tv_title as the only title text.
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(R.string.album_image);
        // Registered only once the views exist; from here on, events may call
        // refreshAdapterWhenDeleteDevice, which uses adapter.
        EventBus.getDefault().register(this);
    }

    /** Delivered on the main thread, so the adapter is updated there. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshAdapterWhenDeleteDevice(DeviceListChangedEvent event) {
        Log.i("aaaa", "image album hosts:" + HostFragment.hostDevices.size());
        // The event carries no details of what changed, so the whole list is handed over again and
        // every row is rebound.
        adapter.setData(HostFragment.hostDevices);
        adapter.notifyDataSetChanged();
    }
}
