/*
 * Shows the signed-in driver's call log. onViewCreated reads the current user from the
 * activity-scoped UserViewModel to decide whether phones are shown. It then builds the adapter on
 * an empty list and starts one Retrofit request, whose result fills the adapter. A create-order
 * click hands the caller's phone to MainActivity. A create-call click opens a confirmation sheet,
 * and confirming it asks the server to place a PBX call for the entry's id, with the view model's
 * loading state set during the request. The back icon is shown while the fragment lives, and the
 * hamburger icon is restored in onDestroy.
 */
package com.renlelix.taxximodriverv2.calllog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.ICallLogService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Supplies the toolbar title and icon setting through IToolbarTitle.
 */
public class CallLogFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    public interface Listener {
        void onItemClick(UUID id);
    }

    /**
     * Built when the fragment is instantiated, from the shared Retrofit instance.
     */
    private ICallLogService callLogService = RetrofitClientInstance.getRetrofitInstance().create(ICallLogService.class);
    private Listener listener;
    private UserViewModel userViewModel;

    private RecyclerView recyclerView;
    private CallLogAdapter adapter;

    public CallLogFragment() {
        // Required empty public constructor
    }

    public static CallLogFragment newInstance() {
        return new CallLogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back icon is shown only when the host is MainActivity, and onDestroy undoes it under
        // the same check.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }

        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        // Reads the LiveData value synchronously, so a user must already be loaded or the next
        // line fails.
        final UserDto user = userViewModel.getItem().getValue();

        // A user with no taxi service falls back to hiding phones.
        boolean showClientPhoneDriverDispatch = (user.getTaxiservice() != null ? user.getTaxiservice().isShowClientPhoneDriverDispatch() : false);

        recyclerView = view.findViewById(R.id.rv);

        // The adapter starts empty and is filled when getCallLogs() returns.
        adapter = new CallLogAdapter(new ArrayList<>(), new CallLogAdapter.Listener() {

            @Override
            public void onCreateOrderClick(CallLogDto item) {
                ((MainActivity) getActivity()).onCallLogCreateOrderClick(item.getCallerPhone());
            }

            @Override
            public void onCreateCall(CallLogDto item) {
                // The sheet only asks for confirmation, and nothing is sent unless btnConfirm is
                // pressed.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setCanceledOnTouchOutside(true);

                MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Loading is raised before the request, and every path of both callbacks
                        // sets it back to NONE.
                        userViewModel.setLoading(LoadingEnum.LOADING);
                        bottomSheetDialog.dismiss();

                        // The server places the call for this entry's id, and nothing is dialed on
                        // the device.
                        Call<MessageAwareSimpleResult<Void>> call = callLogService.callPbxFromCallLog(item.getId());
                        call.enqueue(new Callback<MessageAwareSimpleResult<Void>>() {

                            @Override
                            public void onResponse(Call<MessageAwareSimpleResult<Void>> call, Response<MessageAwareSimpleResult<Void>> response) {
                                // Treats a non-2xx response or a body with status FAILED as
                                // failure, and ErrorUtils builds the message from the response.
                                if (!response.isSuccessful() || response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                    // The callback can arrive after the fragment has left its
                                    // activity, so the snackbar is skipped then, but the loading
                                    // state is still reset.
                                    if (getActivity() != null) {
                                        Snackbar.make(getActivity().findViewById(android.R.id.content), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                                    }
                                    userViewModel.setLoading(LoadingEnum.NONE);
                                } else {
                                    if (getActivity() != null) {
                                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Hovor sa uskutočňuje", Snackbar.LENGTH_LONG).show();
                                    }
                                    userViewModel.setLoading(LoadingEnum.NONE);
                                }
                            }

                            @Override
                            public void onFailure(Call<MessageAwareSimpleResult<Void>> call, Throwable t) {
                                if (getActivity() != null) {
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Hovor nebude uskutočnený", Snackbar.LENGTH_LONG).show();
                                }
                                userViewModel.setLoading(LoadingEnum.NONE);
                            }
                        });
                    }
                });
                bottomSheetDialog.show();
            }

        }, getActivity(), showClientPhoneDriverDispatch);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Requested once per view creation, and a failure shows a snackbar without retrying.
        getCallLogs();

        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
    }

    /**
     * Fetches all call logs asynchronously and replaces the adapter's list with the response body
     * on success.
     */
    private void getCallLogs() {

        Call<List<CallLogDto>> getCallLogCall = callLogService.getCallLogs();
        getCallLogCall.enqueue(new Callback<List<CallLogDto>>() {

            @Override
            public void onResponse(Call<List<CallLogDto>> call, Response<List<CallLogDto>> response) {
                if (!response.isSuccessful()) {
                    // Returns quietly if the fragment is no longer attached, since there is no
                    // content view to show a snackbar in.
                    if (getActivity() == null) {
                        return;
                    }
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                } else {
                    adapter.setLocalDataSet(response.body());
                    // The adapter started empty, so the whole new list is reported as inserted
                    // from position 0; twelve logs give the range (0, 12).
                    adapter.notifyItemRangeInserted(0, response.body().size());
                }
            }

            @Override
            public void onFailure(Call<List<CallLogDto>> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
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
        // Drops the listener so the detached fragment does not keep a reference to it.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the hamburger icon that onViewCreated replaced with the back icon.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHamburgerIcon();
        }
    }

    @Override
    public String getTitle() {
        return "Zoznam hovorov";
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean showIcons() {
        return false;
    }

}
