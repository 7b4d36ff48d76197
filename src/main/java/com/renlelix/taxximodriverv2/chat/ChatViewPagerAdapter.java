/*
 * Supplies the pages of the chat pager. Positions 0 and 1 are the two fixed chat screens, and each
 * later position is the chat for one order. The page count follows the activity-scoped
 * ChatViewModel: two plus the number of orders, or just two when there is no value or the order
 * list is empty.
 */
package com.renlelix.taxximodriverv2.chat;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.gms.common.util.CollectionUtils;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;

public class ChatViewPagerAdapter extends FragmentStateAdapter {
    private ChatViewModel chatViewModel;

    public ChatViewPagerAdapter(Fragment fragment) {
        super(fragment);
        // The activity scope gives this adapter the same view model instance as the order chat
        // tabs.
        chatViewModel = new ViewModelProvider(fragment.getActivity()).get(ChatViewModel.class);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return ChatDispDriverFragment.newInstance();
            case 1:
                return ChatPublicFragment.newInstance();
            default:
                // Shifts past the two fixed pages: position 2 opens order index 0, position 5
                // opens index 3.
                return ChatOrderFragment.newInstance(position - 2);
        }
    }

    @Override
    public int getItemCount() {
        // Both a missing value and an empty order list fall through to the two fixed pages.
        if (chatViewModel.getItem().getValue() != null && !CollectionUtils.isEmpty(chatViewModel.getItem().getValue().getOrderList()))
            return 2 + chatViewModel.getItem().getValue().getOrderList().size();

        return 2;
    }
}
