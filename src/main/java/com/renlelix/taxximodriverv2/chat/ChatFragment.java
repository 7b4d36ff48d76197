/*
 * Hosts the chat tabs in a ViewPager2 paired with a TabLayout whose labels come from tabLabels.
 * setup rebuilds the labels, two fixed tabs followed by one tab per order in the shared
 * ChatViewModel, and then refreshes the pager adapter. It runs once while the view is built and
 * again on every change in the view model. While the chat is open, MainActivity shows a back icon,
 * and onDestroy puts the hamburger icon back.
 */
package com.renlelix.taxximodriverv2.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment implements View.OnClickListener {

    private ChatViewModel chatViewModel;
    private ViewPager2 chatViewPager;
    private TabLayout chatTabLayout;
    private ChatViewPagerAdapter chatViewPagerAdapter;
    private List<String> tabLabels = new ArrayList<>();

    public static ChatFragment newInstance() {
        ChatFragment fragment = new ChatFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).showBackIcon();

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        chatTabLayout = view.findViewById(R.id.tab_layout);

        // pri zmene správ sa prepočítajú záložky
        chatViewModel = new ViewModelProvider(getActivity()).get(ChatViewModel.class);
        // An observer registered with the view lifecycle owner fires only after that lifecycle
        // starts, so the pager adapter created below already exists by the time setup runs from
        // here.
        chatViewModel.getItem().observe(getViewLifecycleOwner(), new Observer<MessageAllDto>() {
            @Override
            public void onChanged(MessageAllDto messageAllDto) {
                setup();
            }
        });

        chatViewPagerAdapter = new ChatViewPagerAdapter(this);
        chatViewPager = view.findViewById(R.id.pager);
        chatViewPager.setAdapter(chatViewPagerAdapter);
        // tabLabels must be filled before the mediator attaches, because onConfigureTab reads a
        // label for every pager position.
        setup();

        // The mediator calls onConfigureTab for each position, and it does so again whenever the
        // pager adapter reports a change, so the tab texts follow tabLabels.
        TabLayoutMediator mediator = new TabLayoutMediator(chatTabLayout, chatViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabLabels.get(position));
            }
        });
        chatTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() != 0) {
                    tab.getPosition();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mediator.attach();
        return view;
    }


   public void setup() {

        // The list is cleared and rebuilt each time, so repeated calls never leave duplicate
        // labels.
        tabLabels.clear();
        tabLabels.add("Disp");
        tabLabels.add("Oznam");
       // Until the view model has its first value, only the two fixed tabs exist.
       if ((chatViewModel.getItem().getValue() != null)) {
           if (!CollectionUtils.isEmpty(chatViewModel.getItem().getValue().getOrderList())) {
               for(int i = 0; i < chatViewModel.getItem().getValue().getOrderList().size(); i++) {
                   // Order tabs are numbered from 1 after the two fixed ones; with two orders, the
                   // tabs read Disp, Oznam, 1.obj, 2.obj.
                   tabLabels.add((i+1) + ".obj");
               }
           }
       }
       chatViewPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }


    /**
     * Each index is a tab position. DISPATCH is the first fixed tab, and ACTUAL_ORDER at 2 is the
     * first order tab after the two fixed ones.
     */
    public enum TabType {
        ACTUAL_ORDER(2),
        DISPATCH(0);

        int index;

        public int getIndex() {
            return index;
        }

        TabType(int index) {
            this.index = index;
        }

    }

    public void openOrderTab(TabType tabType){
        try {
            // getTabAt returns null for a position that does not exist, for example ACTUAL_ORDER
            // when there are no orders. The exception this causes is caught, so in that case the
            // call does nothing.
            chatTabLayout.getTabAt(tabType.getIndex()).select();
        }catch (Exception e){

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).showHamburgerIcon();
        super.onDestroy();
    }

}
