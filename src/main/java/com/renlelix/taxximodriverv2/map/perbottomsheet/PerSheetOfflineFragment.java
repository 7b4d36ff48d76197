package com.renlelix.taxximodriverv2.map.perbottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.iface.IFabMenu;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.map.picktaxiservice.PickTaxiserviceFragment;
import com.renlelix.taxximodriverv2.map.pickvehicle.PickVehicleFragment;
import com.renlelix.taxximodriverv2.map.startwork.StartWorkFragment;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;

/**
 * Sheet content for a driver out of a shift, or without any taxi service. It leads to the start
 * work and change vehicle screens, or, without a taxi service, to picking one. The FAB is hidden.
 */
public class PerSheetOfflineFragment extends Fragment implements View.OnClickListener, IFabMenu {

    private UserViewModel userViewModel;

    private MaterialButton btnStartWork;
    private MaterialButton btnPickVehicle;
    private MaterialButton btnPickTaxiservice;

    public static PerSheetOfflineFragment newInstance() {
        return new PerSheetOfflineFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_persheet_offline, container, false);

        // Scoped to the activity, so the user is the one the parent map shows.
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        btnStartWork = view.findViewById(R.id.btnStartWork);
        btnPickVehicle = view.findViewById(R.id.btnPickVehicle);
        btnPickTaxiservice = view.findViewById(R.id.btnPickTaxiservice);
        btnStartWork.setOnClickListener(this::onClick);
        btnPickVehicle.setOnClickListener(this::onClick);
        btnPickTaxiservice.setOnClickListener(this::onClick);

        // The parent's views must already exist when this sheet is inflated.
        setupScreen();
        return view;
    }

    /**
     * Writes into views owned by the parent, which must be MapFragment. The map replaces this sheet
     * on every user update, so the user is read once here.
     */
    private void setupScreen() {
        UserDto user = userViewModel.getItem().getValue();
        boolean hasTaxiservice = user.getTaxiservice() != null;

        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo().setText(hasTaxiservice ? "Mimo zmeny" : "Žiadna taxislužba");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo2().setText(hasTaxiservice ? user.getTaxiservice().getName() : "");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo3().setText("");
        ((MapFragment) getParentFragment()).getProgressIndicatorDummy().setVisibility(View.INVISIBLE);
        ((MapFragment) getParentFragment()).getFab().hide();

        // A shift needs a taxi service; without one the only way on is to pick it.
        btnStartWork.setVisibility(hasTaxiservice ? View.VISIBLE : View.GONE);
        btnPickVehicle.setVisibility(hasTaxiservice ? View.VISIBLE : View.GONE);
        btnPickTaxiservice.setVisibility(hasTaxiservice ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens a screen over the map in the activity's centre container, on the back stack, as the
     * drawer items do.
     */
    private void openScreen(Fragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        transaction.add(R.id.fragmentCenter, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnStartWork) {
            openScreen(StartWorkFragment.newInstance());
        } else if (view.getId() == R.id.btnPickVehicle) {
            openScreen(PickVehicleFragment.newInstance());
        } else if (view.getId() == R.id.btnPickTaxiservice) {
            openScreen(PickTaxiserviceFragment.newInstance());
        }
    }

    @Override
    public void openFabMenu() {

    }
}
