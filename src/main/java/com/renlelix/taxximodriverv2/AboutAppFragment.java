/*
 * Fetches the about-the-app HTML from the server and shows it as styled text with tappable links,
 * under a fixed toolbar title. onCreateView switches MainActivity to the back icon, binds the
 * views and starts the request. The Retrofit callback either renders the body or shows the error
 * in a snackbar, hiding the loading indicator in both cases. onDestroy puts the hamburger icon
 * back, so the two icon calls bracket the fragment's life.
 */
package com.renlelix.taxximodriverv2;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.dto.AboutAppDto;
import com.renlelix.taxximodriverv2.networking.IAboutAppService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the about-the-app text from the server. The content is HTML.
 */
public class AboutAppFragment extends Fragment implements IToolbarTitle {

    private IAboutAppService aboutAppService;
    private TextView tvContent;
    private View loadingIndicator;

    public AboutAppFragment() {
        // Built in the constructor, so the service exists before onCreateView starts the request.
        aboutAppService = RetrofitClientInstance.getRetrofitInstance().create(IAboutAppService.class);
    }

    public static AboutAppFragment newInstance() {
        return new AboutAppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with showHamburgerIcon in onDestroy.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }

        View view = inflater.inflate(R.layout.fragment_about_app, container, false);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        tvContent = view.findViewById(R.id.tvContent);
        // Links in the content open when tapped.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Called only after both views are found, because the callback writes to tvContent and
        // loadingIndicator.
        getAboutApp();

        return view;
    }

    /**
     * No language is sent, so the server picks it.
     */
    private void getAboutApp() {
        // Stays visible until a response or a failure arrives.
        loadingIndicator.setVisibility(View.VISIBLE);

        aboutAppService.getAboutApp(null).enqueue(new Callback<AboutAppDto>() {
            @Override
            public void onResponse(Call<AboutAppDto> call, Response<AboutAppDto> response) {
                if (!response.isSuccessful()) {
                    // Without the activity there is no content view to anchor the snackbar.
                    if (getActivity() == null) return;
                    Snackbar.make(getActivity().findViewById(android.R.id.content), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                    loadingIndicator.setVisibility(View.GONE);
                    return;
                }
                // A missing body or null content leaves the text empty instead of failing.
                String content = response.body() == null ? null : response.body().getContent();
                // fromHtml turns the tags into spans, and the LinkMovementMethod set above makes
                // the link spans respond to taps.
                tvContent.setText(content == null ? "" : Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<AboutAppDto> call, Throwable t) {
                if (getActivity() == null) return;
                // A failed call, such as one to an unreachable server, leaves tvContent untouched,
                // so it stays empty.
                Snackbar.make(getActivity().findViewById(android.R.id.content), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHamburgerIcon();
        }
    }

    @Override
    public String getTitle() {
        // Read through IToolbarTitle; showIcons keeps its default, so the toolbar icons stay
        // visible.
        return "O aplikácii";
    }
}
