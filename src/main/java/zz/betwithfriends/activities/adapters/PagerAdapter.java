/*
 * Feeds a tab pager with two pages, matches at position 0 and players at position 1. The tab count
 * comes from the constructor, and getItem returns null for any position other than 0 or 1.
 */
package zz.betwithfriends.activities.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import zz.betwithfriends.activities.fragment.FragmentHolder;
import zz.betwithfriends.activities.fragment.MatchesFragment;
import zz.betwithfriends.activities.fragment.PlayersFragment;

public class PagerAdapter extends FragmentStatePagerAdapter{
    int mNumOfTabs;

    public PagerAdapter(android.support.v4.app.FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
    }

    /**
     * Created once with the adapter, so each getItem call for a position returns the same fragment
     * instance.
     */
    MatchesFragment matchesFragment = new MatchesFragment();
    PlayersFragment playersFragment = new PlayersFragment();

    @Override
    public FragmentHolder getItem(int position) {

        FragmentHolder frag = null;
        switch (position) {
            case 0:
                if (matchesFragment != null) {
                    frag = matchesFragment;
                } else {
                    frag = new MatchesFragment();
                }

                break;
            case 1:
                if (playersFragment != null) {
                    frag = playersFragment;
                } else {
                    frag = new PlayersFragment();
                }
                break;
        }
        return frag;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
