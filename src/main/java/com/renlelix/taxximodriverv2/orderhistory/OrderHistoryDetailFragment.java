/*
 * Shows the details of a single past order. The order id goes into the fragment's arguments in
 * newInstance and is read back in onCreate. onCreateView binds the views and starts an
 * asynchronous IOrderService request. When the reply arrives, the order is stored and setupViews
 * fills the text fields, translated chips and a list of completed transit stops. Any failed or
 * unsuccessful call only shows a snackbar and leaves the fields empty.
 */
package com.renlelix.taxximodriverv2.orderhistory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderHistoryDetailFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    private View rootView;

    private TextInputEditText etOrderId, etCreatedAt, etFinishedAt, etBoardAddress, etDestAddress, etPrice;
    private Chip chipType, chipStatus, chipPaymentType, chipSource;
    private RecyclerView recyclerView;
    private WaypointAdapter adapter;

    /**
     * Built when the fragment object is constructed, so this may be the point that first creates
     * the shared Retrofit instance.
     */
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    private UUID orderIdArgs;
    private OrderHistoryDetailDto order;

    /**
     * Using arguments rather than a constructor parameter keeps the id available when the system
     * recreates the fragment. The "orderId" key must match the one read in onCreate.
     */
    public static OrderHistoryDetailFragment newInstance(UUID orderId) {
        OrderHistoryDetailFragment fragment = new OrderHistoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("orderId", orderId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment was created without arguments, which is why newInstance is the
        // expected way to create it.
        orderIdArgs = (UUID) getArguments().getSerializable("orderId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_history_detail, container, false);
        rootView = view.findViewById(R.id.rootView);

        etOrderId = view.findViewById(R.id.etOrderId);
        etPrice = view.findViewById(R.id.etPrice);
        etCreatedAt = view.findViewById(R.id.etCreatedAt);
        etFinishedAt = view.findViewById(R.id.etFinishedAt);
        etBoardAddress = view.findViewById(R.id.etBoardAddress);
        etDestAddress = view.findViewById(R.id.etDestAddress);

        chipStatus = view.findViewById(R.id.chipStatus);
        chipType = view.findViewById(R.id.chipType);
        chipPaymentType = view.findViewById(R.id.chipPaymentType);
        chipSource = view.findViewById(R.id.chipSource);

        recyclerView = view.findViewById(R.id.rvWaypoint);
        adapter = new WaypointAdapter(getActivity(), new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The request starts only after every view field is bound, because the callback fills
        // them. It runs each time the view is recreated, so returning from the back stack fetches
        // the order again.
        getOrder(orderIdArgs);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Requires order to be set. Retrofit delivers enqueue callbacks on Android's main thread, so
     * these view updates run on the UI thread.
     */
    private void setupViews() {
        etOrderId.setText(order.getId());
        etCreatedAt.setText(order.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
        etFinishedAt.setText(order.getFinishedAt() != null ? order.getFinishedAt().withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) : "");

        // Has no else branch: when the price is hidden or missing, the field keeps whatever text
        // the layout gives it.
        if (order.getShowPrice() != TaxiserviceSettingsEnum.ShowPrice.HIDDEN && order.getFinalPriceTotal() != null) {
            etPrice.setText(order.getFinalPriceTotal() + " €");
        }

        String boardWaypointAddress = order.getWaypointList().stream().filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.BOARD))
                .findFirst()
                .map(WaypointDto::getAddress).orElse("-NONE-");
        etBoardAddress.setText(boardWaypointAddress);

        String destinationWaypointAddress = order.getWaypointList().stream().filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.DESTINATION))
                .findFirst()
                .map(WaypointDto::getAddress).orElse("-NONE-");
        etDestAddress.setText(destinationWaypointAddress);

        chipStatus.setText(TranslateUtils.translate(getActivity(), order.getStatus().name()));
        chipType.setText(TranslateUtils.translate(getActivity(), order.getType().name()));
        chipPaymentType.setText(TranslateUtils.translate(getActivity(), order.getPaymentType().name()));
        chipSource.setText(TranslateUtils.translate(getActivity(), order.getSource().name()));

        // Lists only transit stops already marked COMPLETED, sorted by ordering in reverse, so
        // stops ordered 1, 2, 3 appear as 3, 2, 1. Board and destination appear only in the fields
        // above.
        List<WaypointDto> waypointList = order.getWaypointList().stream().filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.TRANSIT) && dto.getStatus() == WaypointEnum.StatusEnum.COMPLETED).sorted(Comparator.comparing(WaypointDto::getOrdering).reversed()).collect(Collectors.toList());
        adapter.setFeedList(waypointList);
        adapter.notifyDataSetChanged();
    }

    private void getOrder(UUID orderId) {
        Call<OrderHistoryDetailDto> orderCall = orderService.getOrderHistoryDetail(orderId);

        orderCall.enqueue(new Callback<OrderHistoryDetailDto>() {
            @Override
            public void onResponse(Call<OrderHistoryDetailDto> call, Response<OrderHistoryDetailDto> response) {
                // The reply can arrive after the driver has left this screen.
                if (getActivity() == null) return;
                // A reply with an error HTTP status is handled like a network failure: a snackbar
                // is shown and order stays unset.
                if (!response.isSuccessful()) {
                    Snackbar mySnackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG);
                    mySnackBar.show();
                    return;
                }

                order = response.body();
                setupViews();
            }

            @Override
            public void onFailure(Call<OrderHistoryDetailDto> call, Throwable t) {
                if (getActivity() == null) return;
                Snackbar mySnackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG);
                mySnackBar.show();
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
    public void onClick(View view) {
        int id = view.getId();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "Detail jazdy";
    }
}
