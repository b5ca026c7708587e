/*
 * Hosts two message pages, conversations and system notifications, in a ViewPager tied to a
 * TabLayout. onCreateView only inflates, registers with EventBus and binds the views. The pager,
 * its adapter and the tab linkage are built when lazyLoad runs. An EventBus event with tag 80001
 * moves the pager to the second page. The fragment stays subscribed until onDestroy.
 */
package com.qf.mayijingbang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseFragment;
import com.qf.mayijingbang.bean.EventBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessageListFragment extends BaseFragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * fragments and titles are paired by index: page 0 is shown with the first title and page 1
     * with the second.
     */
    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    private View rootView;

    private void bindViews(View rootView) {
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.message_view_pager);
    }

    /**
     * Needs bindViews to have run first, because it uses viewPager and tabLayout. Each call
     * appends two new page fragments to fragments.
     */
    private void setupTabs() {
        titles = Arrays.asList("会话消息", "系统消息");
        fragments.add(ConversationListFragment.newInstance());
        fragments.add(NotificationFragment.newInstance());
        // The adapter is given the activity's fragment manager, not this fragment's child manager,
        // so the activity's manager tracks the page fragments.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return super.instantiateItem(container, position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
        };

        viewPager.setAdapter(adapter);

        // MODE_FIXED gives the two tabs equal widths. setupWithViewPager takes the tab labels from
        // getPageTitle and keeps the selected tab and the current page in step.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        // A limit of 1 keeps one neighbouring page alive, and with only two pages that means both
        // stay in memory.
        viewPager.setOffscreenPageLimit(1);
    }


    /**
     * Building the tabs happens here rather than in onCreateView, so the pages are created only
     * when lazyLoad is triggered.
     */
    @Override
    public void lazyLoad() {
        setupTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(2131492990, null);
        // The fragment is registered here and unregistered in onDestroy, so onEvent receives
        // events from view creation until destruction.
        EventBus.getDefault().register(this);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventBean eventBean){
        if (eventBean.getTag() == 80001){ //切换tabLayout
            // viewPager stays null until bindViews has run. Index 1 is the second page in
            // fragments.
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }
        }
    }


}
