/*
 * Shows the driver's chat with dispatching and sends new messages to it. The messages come from
 * the activity-scoped ChatViewModel: each MessageAllDto it emits replaces the adapter's list and
 * scrolls the view toward the end. A message is sent only from the end icon of the input; the
 * chips just fill the input with a ready-made text. A successful send appends the returned message
 * to the view model's list and posts the same object again, so every observer of the view model
 * rebinds. Empty input ends with a snackbar before any network call is made.
 */
package com.renlelix.taxximodriverv2.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.CreateMessageDispatchingDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.networking.IMessageService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Komunikácia s dispatchingom
 */
public class ChatDispDriverFragment extends Fragment implements View.OnClickListener {

    private OrderHistoryDetailDto order;
    private IMessageService messageService;
    private RecyclerView recyclerView;
    private TextInputEditText etMessage;
    private TextInputLayout ilMessage;
    private ChatDispDriverAdapter adapter;
    private ChatViewModel chatViewModel;
    private Chip chipOk, chipThx, chipCall;

    public ChatDispDriverFragment() {
        // The Retrofit service is built in the constructor, so it is ready before any view exists
        // and every instance holds its own service.
        this.messageService = RetrofitClientInstance.getRetrofitInstance().create(IMessageService.class);
    }

    public static ChatDispDriverFragment newInstance() {
        ChatDispDriverFragment fragment = new ChatDispDriverFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_dispatching, container, false);

        etMessage = view.findViewById(R.id.etMessage);

        ilMessage = view.findViewById(R.id.ilMessage);
        // The end icon of the text layout works as the send button; Enter on the keyboard sends
        // nothing.
        ilMessage.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            };
        });

        recyclerView = view.findViewById(R.id.rv);
        // The adapter starts with an empty list and shows nothing until the view model emits a
        // value.
        adapter = new ChatDispDriverAdapter(new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The view model is scoped to the activity, so this tab, the tab host and the other tabs
        // all share one MessageAllDto.
        chatViewModel = new ViewModelProvider(getActivity()).get(ChatViewModel.class);
        chatViewModel.getItem().observe(getViewLifecycleOwner(), new Observer<MessageAllDto>() {
            @Override
            public void onChanged(MessageAllDto messageAllDto) {
                // The adapter takes the view model's own list, so a message that sendMessage
                // appends to that list is the same one the adapter shows.
                adapter.setLocalDataSet(messageAllDto.getMessageDispDriverList());
                adapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(adapter.getItemCount());

            }
        });

        chipOk = view.findViewById(R.id.chipOk);
        chipThx = view.findViewById(R.id.chipThx);
        chipCall = view.findViewById(R.id.chipCall);

        // The chips only change the input text; the driver still has to press the send icon.
        chipOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etMessage.setText("OK");
            }
        });
        chipThx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etMessage.setText("Ďakujem");
            }
        });
        chipCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etMessage.setText("Zavolaj prosím zákazníka");
            }
        });

        return view;
    }

    private void sendMessage() {
        // TextUtils.isEmpty counts null and zero-length text as empty, so input made only of
        // spaces still gets sent.
        if (TextUtils.isEmpty(etMessage.getText())) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Zadajte text správy", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Only the message text goes into the request; the builder is given no order or recipient.
        messageService.createMessageDispatching(CreateMessageDispatchingDto.builder()
                .message(etMessage.getText().toString())
                .build()).enqueue(new Callback<MessageDispDriverDto>() {
            @Override
            public void onResponse(Call<MessageDispDriverDto> call, Response<MessageDispDriverDto> response) {
                // The reply can arrive after this tab has left its activity; the next refresh of
                // the driver's data brings the message then.
                if (getActivity() == null) return;
                // Skryť klávesnicu po odoslaní správy
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    // Flag 0 hides the keyboard without any extra conditions. This runs on both
                    // success and error responses.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (response.isSuccessful()) {
                    // pridať do recyclerView !!!
                    chatViewModel.getItem().getValue().getMessageDispDriverList().add(response.body());
                    // LiveData notifies its observers on every post, even when the object is the
                    // same. This rebinds this list and also makes ChatFragment rebuild its tabs.
                    chatViewModel.getItem().postValue(chatViewModel.getItem().getValue());
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Správa odoslaná", Snackbar.LENGTH_LONG).show();
                    // po poslaní zmaž správu
                    etMessage.setText("");
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<MessageDispDriverDto> call, Throwable t) {
                // Same guard as in onResponse: without an activity there is no content view for
                // the snackbar.
                if (getActivity() == null) return;
                Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
            }
        });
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
