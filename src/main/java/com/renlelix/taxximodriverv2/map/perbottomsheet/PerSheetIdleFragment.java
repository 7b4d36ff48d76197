/*
 * Shows the idle bottom-sheet state when there are no orders, inside a parent MapFragment. While
 * the view is created, it gets the activity-scoped UserViewModel. It then sets the parent's first
 * info line to the no-orders text, clears the other two lines, and shows the progress indicator
 * and the FAB. The FAB menu hook opens a FabActionBottomSheetDialog for the parent.
 */
package com.renlelix.taxximodriverv2.map.perbottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.ncorti.slidetoact.SlideToActView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.iface.IFabMenu;
import com.renlelix.taxximodriverv2.map.FabActionBottomSheetDialog;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

public class PerSheetIdleFragment extends Fragment implements View.OnClickListener, IFabMenu {


    private UserViewModel userViewModel;

    private SlideToActView swipeConfirmOnlineBtn;
    private MaterialButton bntPickTaxi;
    private MaterialButton btnStartWorkBtn;
    private BottomSheetDialog fabDialog;

    public static PerSheetIdleFragment newInstance() {
        return new PerSheetIdleFragment();
    }

    /**
     * Retrofit user service proxy created once per fragment instance.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);

    public PerSheetIdleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_persheet_idle, container, false);
        // Activity-scoped, so this is the same UserViewModel instance the other sheets of this
        // activity use.
        userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);
        // setupScreen writes only to the parent's views, so it can run before the inflated view is
        // returned; it casts getParentFragment to MapFragment, so this sheet must be hosted by
        // one.
        setupScreen();
        return result;
    }

    private void setupScreen() {
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo().setText("Žiadne objednávky");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo2().setText("");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo3().setText("");
        ((MapFragment) getParentFragment()).getProgressIndicatorDummy().setVisibility(View.VISIBLE);
        ((MapFragment) getParentFragment()).getFab().show();
    }


    @Override
    public void openFabMenu() {
        // Each call builds a new FAB action sheet for the activity and the parent fragment.
        new FabActionBottomSheetDialog(getActivity(), getParentFragment()).show();
    }


    @Override
    public void onAttach(@NonNull Context context) {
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

    private void confirmGoOffline() {
    }
}
