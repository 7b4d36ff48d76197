/*
 * Feeds an autocomplete dropdown with address suggestions fetched from one of two remote services.
 * Typing runs the filter from getFilter, which calls searchAddress. That method picks the local
 * place service or the geocoding service from the switch or checkbox and enqueues an asynchronous
 * Retrofit call. Its callback replaces mData and notifies the view. The filter itself returns the
 * list held at that moment, so the rows shown come from the last completed reply, and getCount,
 * getItem and getView all read mData rather than the ArrayAdapter's own storage.
 */
package com.renlelix.taxximodriverv2.map.addresschange;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.MyApplication;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.PlaceDto;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;
import com.renlelix.taxximodriverv2.networking.IGeocodeService;
import com.renlelix.taxximodriverv2.networking.IPlaceService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AutoCompleteAddressAdapter extends ArrayAdapter<GeocodeResponse.AddressResult> implements Filterable {
    /**
     * Current suggestions, replaced wholesale by each successful reply and never edited in place;
     * it starts empty, so getCount is 0 before the first reply.
     */
    private List<GeocodeResponse.AddressResult> mData;
    /**
     * Both service proxies are built once per adapter from the shared Retrofit instance.
     */
    private IGeocodeService geocodeService = RetrofitClientInstance.getRetrofitInstance().create(IGeocodeService.class);
    private IPlaceService placeService = RetrofitClientInstance.getRetrofitInstance().create(IPlaceService.class);

    private Context context;
    /**
     * Optional bias point for the geocoding search; when null the request carries no coordinates.
     */
    private Location lastLocation;
    /**
     * Either control may be null; searchAddress reads whichever is present to choose the service.
     */
    private CheckBox chbLocalAddress;
    private SwitchMaterial switchLocalAddress;

    public AutoCompleteAddressAdapter(Context context, Location lastLocation, CheckBox chbLocalAddress, SwitchMaterial switchLocalAddress) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        this.lastLocation = lastLocation;
        mData = new ArrayList<>();
        this.chbLocalAddress = chbLocalAddress;
        this.switchLocalAddress = switchLocalAddress;
    }


    @Override
    public int getCount() {
        // Overridden so the dropdown sizes itself from mData instead of the ArrayAdapter's
        // internal list, which this class never fills.
        return mData.size();
    }

    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        GeocodeResponse.AddressResult addressResult = getItem(i);
        // Reuses a row the list hands back; only when none is given is a fresh row inflated.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_address, viewGroup, false);
        MaterialTextView tvAddress = view.findViewById(R.id.tvAddress);
        tvAddress.setText(addressResult.getText());
        return view;
    }

    @Nullable
    @Override
    public GeocodeResponse.AddressResult getItem(int i) {
        // A position past the end of mData throws IndexOutOfBoundsException rather than returning
        // null.
        return mData.get(i);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint yields empty results and starts no request.
                if (constraint != null) {
                    // Reports the list already held, since the request below completes later; the
                    // network reply reaches the view through notifyDataSetChanged in the callbacks
                    // of searchAddress.
                    filterResults.values = mData;
                    filterResults.count = mData.size();
                    searchAddress(constraint.toString());
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {
                // Any count above zero just refreshes the rows; zero or missing results invalidate
                // the data set.
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }


    private void searchAddress(String value) {
        // Empty text sends no request and leaves mData as it is.
        if (value.isEmpty()) {
            return;
        }
        boolean isLocalAddressSearch;
        // The switch wins when present; with no switch the checkbox decides, and with neither
        // control the local service is used. Example: switch null and checkbox null gives true.
        if (switchLocalAddress != null)
            isLocalAddressSearch = switchLocalAddress.isChecked();
        else
            isLocalAddressSearch = chbLocalAddress == null || chbLocalAddress.isChecked();

        if (isLocalAddressSearch) {
            placeService.findGeo(value).enqueue(new Callback<List<PlaceDto>>() {
                @Override
                public void onResponse(Call<List<PlaceDto>> call, Response<List<PlaceDto>> response) {
                    try {
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        List<PlaceDto> placeDtos = response.body();
                        // Converts each place into the geocoding result type so both services fill
                        // the same list; a null body throws here and is caught below, keeping the
                        // old suggestions.
                        List<GeocodeResponse.AddressResult> geocodeResults = placeDtos.stream().map(placeDto -> {
                            GeocodeResponse.AddressResult addressResult = new GeocodeResponse.AddressResult();
                            addressResult.setLatitude(placeDto.getLatitude());
                            addressResult.setLongitude(placeDto.getLongitude());
                            addressResult.setText(placeDto.getDisplayName());
                            return addressResult;
                        }).collect(Collectors.toList());

                        // Replaces the whole list at once, then redraws the dropdown with the new
                        // rows.
                        mData = geocodeResults;
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                    }

                }

                @Override
                public void onFailure(Call<List<PlaceDto>> call, Throwable t) {
                    try {
                        // The toast is wrapped so a failure to show it cannot escape the callback.
                        Toast.makeText(context, "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            // The key is read from the application singleton on every search.
            String apiKey = MyApplication.getInstance().getGeocodeKeyApi();
            Call<GeocodeResponse> call;
            // Without a known location the shorter overload is used; otherwise latitude and
            // longitude are sent as strings by concatenation, so 48.15 becomes "48.15".
            if (lastLocation == null)
                call = geocodeService.search(apiKey, value);
            else
                call = geocodeService.search(apiKey, value, lastLocation.getLatitude() + "", lastLocation.getLongitude() + "");
            call.enqueue(new Callback<GeocodeResponse>() {
                @Override
                public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response) {
                    try {
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The service's result list is taken as is, already in the adapter's item
                        // type, with no conversion.
                        mData = response.body().getData();
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                    }

                }

                @Override
                public void onFailure(Call<GeocodeResponse> call, Throwable t) {
                    try {
                        Toast.makeText(context, "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
