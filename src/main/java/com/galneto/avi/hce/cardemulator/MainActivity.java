package com.galneto.avi.hce.cardemulator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.galneto.avi.hce.cardemulator.fragment.CardsFragment;
import com.galneto.avi.hce.cardemulator.widget.WidgetNotificationFragment;

import alletor.nedapaccess.com.AlleTor;

/**
 * Launcher: sends a user without stored credentials to the registration wizard, and shows the
 * cards screen to everyone else.
 */
public class MainActivity extends AppCompatActivity implements CardsFragment.MainActivityCallbacks {

    private CardsFragment cardsFragment;
    private boolean identitySelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AlleTor.getExistingInstance().getUserService().getUsername() == null) {
            startActivity(new Intent(this, WizardActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Set before the fragment is added: it uses the support action bar and looks up the fab.
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CardsFragment())
                    .add(new WidgetNotificationFragment(), "widget-notification")
                    .commitNow();
        }
        cardsFragment = (CardsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is left out while a card's details are open.
        if (!identitySelected) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_password_reset) {
            startActivity(new Intent(this, PasswordResetActivity.class));
            return true;
        }
        // Anything else, such as home, goes on to the fragment.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onIdentitySelected(boolean identitySelected) {
        this.identitySelected = identitySelected;
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Open details fold back first; only a back press with nothing open leaves the screen.
        if (!cardsFragment.handlesOnBackPress()) {
            super.onBackPressed();
        }
    }
}
