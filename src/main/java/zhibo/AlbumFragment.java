/*
 * Fragment that only inflates the album layout, without attaching it to the container, and keeps
 * the activity passed to its constructor.
 */
package zhibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.raltazo.acebell.R;

/** The first page of the streamer sign-up (ZhiboRegisterActivity): the album page, made with its activity. */
public class AlbumFragment extends Fragment {
    private Activity activity;

    /**
     * The empty constructor lets Android re-create the fragment after a configuration change or
     * process restart; the activity field is then null.
     */
    public AlbumFragment() {
    }

    public AlbumFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zhibo_album, container, false);
    }
}
