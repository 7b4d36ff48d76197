package com.renlelix.taxximodriverv2.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;

import java.util.ArrayList;

/**
 * Public notices of the taxi service. Read only: the driver cannot write here.
 */
public class ChatPublicFragment extends Fragment {

    private RecyclerView recyclerView;
    private ChatPublicAdapter adapter;
    private ChatViewModel chatViewModel;

    public static ChatPublicFragment newInstance() {
        return new ChatPublicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_public, container, false);

        recyclerView = view.findViewById(R.id.rv);
        adapter = new ChatPublicAdapter(new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Scoped to the activity, so the notices come from the same MessageAllDto as the other chat
        // tabs. Observed for the view's lifetime, like ChatFragment.
        chatViewModel = new ViewModelProvider(getActivity()).get(ChatViewModel.class);
        chatViewModel.getItem().observe(getViewLifecycleOwner(), new Observer<MessageAllDto>() {
            @Override
            public void onChanged(MessageAllDto messageAllDto) {
                // New notices are appended, so scrolling to the end shows the newest one.
                adapter.setLocalDataSet(messageAllDto.getMessagePublicList());
                adapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(adapter.getItemCount());
            }
        });

        return view;
    }
}
