/*
 * Abstract fragment base that gives subclasses two hooks: reload content for a round through a
 * Volley queue, and prompt the user.
 */
package zz.betwithfriends.activities.fragment;

import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;

import zz.betwithfriends.data.Round;

abstract public class FragmentHolder extends Fragment {
    public abstract void refresh(Round round, RequestQueue queue);
    public abstract void alertUser();
}
