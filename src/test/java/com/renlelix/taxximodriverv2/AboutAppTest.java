/*
 * Drives MainActivity against a stub server. Each test opens the about screen from the drawer,
 * waits for it and then checks what it shows: once with the server answering, and once after the
 * server is stopped.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.renlelix.taxximodriverv2.networking.IAboutAppService;

import org.junit.Test;

import stubserver.StubServer;

/**
 * Job 7: the about-the-app screen from the drawer.
 */
public class AboutAppTest extends AppTestBase {

    /** Job 7: the drawer item opens the screen, which shows the content of GET /driver/aboutapp. */
    @Test
    public void aboutAppShowsTheServersContent() {
        MainActivity main = openMain();
        click(main, R.id.menu_about_app);
        // The view is checked too, since the fragment is added before its view exists.
        waitFor("the about screen", () -> center(main) instanceof AboutAppFragment && center(main).getView() != null);
        View screen = center(main).getView();
        waitFor("the content", () -> screen.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE);
        // The expected text is fetched from the same endpoint directly, so the test does not fix
        // the stub's content.
        assertEquals(call(api(IAboutAppService.class).getAboutApp(null)).getContent(),
                ((TextView) screen.findViewById(R.id.tvContent)).getText().toString());
        assertEquals("O aplikácii", main.getToolbar().getTitle().toString());
    }

    /** Job 7: without the server the screen stops loading and says so. */
    @Test
    public void serverDownShowsTheError() {
        MainActivity main = openMain();
        // Stopped after MainActivity is open but before the click, so the about request is the
        // call that fails.
        StubServer.stop();
        click(main, R.id.menu_about_app);
        waitFor("the error", () -> snackbarText(main) != null);
        assertEquals("Skontrolujte internetové pripojenie", snackbarText(main));
        View screen = center(main).getView();
        assertEquals(View.GONE, screen.findViewById(R.id.loadingIndicator).getVisibility());
        assertEquals("", ((TextView) screen.findViewById(R.id.tvContent)).getText().toString());
    }
}
