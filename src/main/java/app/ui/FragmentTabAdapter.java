/*
 * Feeds a fixed list of fragments to a FragmentPagerAdapter, one page per list entry in list
 * order, with the page count tied to the list size.
 */
package app.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private List<String> titles;
    private Context context;

    public FragmentTabAdapter(FragmentManager fm, Context context, List<Fragment> fragments,
                              List<String> titles) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Every page returns a null title, so a tab strip bound to this pager gets no text from it.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

}
