package fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.HostDevBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.recode.HostFragment;
import app.ui.MessageDialog;

/**
 * Photo album tab: every picture the app saved from a device's live view or playback
 * (.png/.jpg in each device's image directory, without the list thumbnails "snapshot.*"),
 * newest first. A tap shows the picture; a long press offers to delete it. The list is read
 * again each time the tab shows.
 */
public class ImageAlbumFragment extends Fragment {

    private final List<Photo> photos = new ArrayList<>();
    private PhotoAdapter adapter;
    private View noDataView;

    static class Photo {
        String path;
        String from;
        long time;
    }

    public static ImageAlbumFragment newInstance() {
        ImageAlbumFragment fragment = new ImageAlbumFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_album, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(R.string.album_image);
        noDataView = view.findViewById(R.id.ll_no_data);
        ListView listView = (ListView) view.findViewById(R.id.lv_photos);
        adapter = new PhotoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showPhoto(photos.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                confirmDelete(photos.get(position));
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPhotos();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter != null) {
            loadPhotos();
        }
    }

    private void loadPhotos() {
        if (getActivity() == null) {
            return;
        }
        photos.clear();
        for (HostDevBean dev : new ArrayList<>(HostFragment.hostDevices)) {
            String dir = AppUtils.getImageDirPath(getActivity(), dev.did);
            File[] files = dir == null ? null : new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (!f.isFile() || !(name.endsWith(".png") || name.endsWith(".jpg")) || name.startsWith("snapshot.")) {
                    continue;
                }
                Photo p = new Photo();
                p.path = f.getPath();
                p.from = dev.name != null && !dev.name.isEmpty() ? dev.name : dev.did;
                p.time = timeOf(f);
                photos.add(p);
            }
        }
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo a, Photo b) {
                return Long.compare(b.time, a.time);
            }
        });
        adapter.notifyDataSetChanged();
        if (noDataView != null) {
            noDataView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Saved pictures are named "<name>_<milliseconds>.png"; other names use the file's date. */
    private static long timeOf(File f) {
        String name = f.getName();
        int us = name.lastIndexOf('_');
        int dot = name.lastIndexOf('.');
        if (us >= 0 && dot > us + 1) {
            try {
                long t = Long.parseLong(name.substring(us + 1, dot));
                // seconds or milliseconds
                return Long.toString(t).length() < 11 ? t * 1000L : t;
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return f.lastModified();
    }

    private void showPhoto(Photo photo) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(photo.path));
        dialog.setContentView(imageView);
        final Dialog shown = dialog;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shown.dismiss();
            }
        });
        dialog.show();
    }

    private void confirmDelete(final Photo photo) {
        final MessageDialog dialog = new MessageDialog();
        dialog.showConfirmDialog(getActivity(), getString(R.string.dialog_hint), getString(R.string.album_delete_photo_tip),
                getString(R.string.cancel), getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new File(photo.path).delete();
                        loadPhotos();
                    }
                });
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_albumphoto_list, parent, false);
                view.findViewById(R.id.ibtn_share).setVisibility(View.GONE);
                view.findViewById(R.id.iv_select).setVisibility(View.GONE);
            }
            Photo photo = photos.get(position);
            ((TextView) view.findViewById(R.id.tv_time)).setText(LanguageUtil.formatFullTime(photo.time, false));
            ((TextView) view.findViewById(R.id.tv_from)).setText(getString(R.string.event_from) + " " + photo.from);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 8;
            Bitmap thumb = BitmapFactory.decodeFile(photo.path, opts);
            ((ImageView) view.findViewById(R.id.iv_img_thumb)).setImageBitmap(thumb);
            return view;
        }
    }
}
