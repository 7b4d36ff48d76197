/*
 * Shows the chat for one order as a tab. The order's position in the shared order list arrives as
 * the "index" argument, and the fragment reads that order's messages from the activity-scoped
 * ChatViewModel. An observer on the view model refreshes the message list whenever the shared
 * MessageAllDto changes, and the same data supplies the order's board address and id. Sending
 * posts the typed text and the order id through the Retrofit message service. On success the
 * returned message is appended to the shared order's list and the value is posted again, so the
 * observer redraws the list. The three chips only fill the input field, and sending stays a
 * separate action.
 */
package com.renlelix.taxximodriverv2.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.CreateMessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.networking.IMessageService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatOrderFragment extends Fragment implements View.OnClickListener {

    private TextInputEditText etMessage;
    private TextInputLayout ilMessage;
    private RecyclerView recyclerView;
    private ChatOrderAdapter adapter;
    /**
     * Built in the constructor, so it already exists before any view is created.
     */
    private IMessageService messageService;
    private ChatViewModel chatViewModel;
    /**
     * Position of this tab's order in the view model's order list. Every lookup of the order, its
     * messages, address and id, goes through this value.
     */
    private int index;
    private TextView tvBoardAddress;
    private Chip chipOk;
    private Chip chipThx;
    private Chip chipCall;

    /**
     * The index is stored in the argument bundle rather than a field, so it comes back when the
     * framework recreates the fragment through the no-argument constructor and restores its
     * arguments.
     */
    public static ChatOrderFragment newInstance(int index) {
        ChatOrderFragment chatOrderFragment = new ChatOrderFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        chatOrderFragment.setArguments(args);
        return chatOrderFragment;
    }

    public ChatOrderFragment() {
        this.messageService = RetrofitClientInstance.getRetrofitInstance().create(IMessageService.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_order, container, false);

        Bundle bundle = getArguments();
        // Falls back to 0 when the key is absent from the bundle.
        index = bundle.getInt("index", 0);
        etMessage = view.findViewById(R.id.etMessage);
        ilMessage = view.findViewById(R.id.ilMessage);

        // The end icon of the text field serves as the send button.
        ilMessage.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        recyclerView = view.findViewById(R.id.rv);
        adapter = new ChatOrderAdapter(new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Scoped to the activity, so every chat tab and the pager adapter share one ChatViewModel
        // and see the same MessageAllDto.
        chatViewModel = new ViewModelProvider(getActivity()).get(ChatViewModel.class);
        // Tying the observer to the view lifecycle stops updates once the view is destroyed, so
        // the adapter and RecyclerView it touches belong to the current view.
        chatViewModel.getItem().observe(getViewLifecycleOwner(), new Observer<MessageAllDto>() {
            @Override
            public void onChanged(final MessageAllDto item) {
                // Skips updates when the list is empty or shorter than this tab's index. For
                // example, index 3 with two orders leaves the old messages on screen.
                if (!CollectionUtils.isEmpty(item.getOrderList()) && index < item.getOrderList().size()) {
                    adapter.setLocalDataSet(item.getOrderList().get(index).getMessageOrderList());
                    adapter.notifyDataSetChanged();
                    // New messages are appended at the end, so scrolling toward the count brings
                    // the newest one into view.
                    recyclerView.smoothScrollToPosition(adapter.getItemCount());
                }
            }
        });

        tvBoardAddress = view.findViewById(R.id.tvBoardAddress);
        // Read once when the view is created; the observer above updates only the messages, not
        // the address.
        tvBoardAddress.setText(chatViewModel.getItem().getValue().getOrderList().get(index).getBoardAddress());
        chipOk = view.findViewById(R.id.chipOk);
        chipThx = view.findViewById(R.id.chipThx);
        chipCall = view.findViewById(R.id.chipCall);

        // Each chip only replaces the input text, and the driver still taps the send icon to post
        // it.
        chipOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etMessage.setText("OK");
            }
        });
        chipThx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etMessage.setText("Ďakujem");
            }
        });
        chipCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etMessage.setText("Zavolaj prosím zákazníka");
            }
        });

        return view;
    }

    private void sendMessage() {
        // Null or empty text shows a snackbar and sends nothing.
        if (TextUtils.isEmpty(etMessage.getText())) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Zadajte text správy", Snackbar.LENGTH_LONG).show();
        } else {
            // The order id is looked up through the index at the moment of sending, from the view
            // model's current value.
            messageService.createMessageOrder(CreateMessageOrderDto.builder()
                    .message(etMessage.getText().toString())
                    .orderId(chatViewModel.getItem().getValue().getOrderList().get(index).getId())
                    .build()
            ).enqueue(new Callback<MessageOrderDto>() {

                @Override
                public void onResponse(Call<MessageOrderDto> call, Response<MessageOrderDto> response) {
                    // The reply can arrive after this tab has left its activity; the next refresh
                    // of the driver's data brings the message then.
                    if (getActivity() == null) return;
                    // The keyboard is hidden only when some view in the activity holds focus.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    if (!response.isSuccessful()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                    } else {
                        // Appends the server's copy of the message to the shared list in place.
                        // postValue then re-emits the same object, so every observer, including
                        // this tab's, redraws its list.
                        chatViewModel.getItem().getValue().getOrderList().get(ChatOrderFragment.this.index).getMessageOrderList().add(response.body());
                        chatViewModel.getItem().postValue(chatViewModel.getItem().getValue());
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Správa odoslaná", Snackbar.LENGTH_LONG).show();
                        // The text is cleared only on success, so a rejected send keeps it for
                        // another try.
                        etMessage.setText("");
                    }
                }

                @Override
                public void onFailure(Call<MessageOrderDto> call, Throwable t) {
                    // Same check as in onResponse: without an activity there is no content view to
                    // show the snackbar on.
                    if (getActivity() == null) return;
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                }

            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        switch (v.getId()) {
        }
    }

}
