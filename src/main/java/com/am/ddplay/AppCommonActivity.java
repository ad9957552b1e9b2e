/*
 * Base for the app's screens. It makes the window full screen without a title bar and sets the
 * layout the subclass names. It then installs the toolbar with id toolbar_common as the action
 * bar, with an empty title and, if the subclass asks, an up button. Subclasses use m_oActionBar
 * after calling this onCreate.
 */
package com.am.ddplay;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

abstract class AppCommonActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle oInstanceState)
    {
        super.onCreate(oInstanceState);

        // The title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getContentViewResourceID());

        Toolbar oToolbar = findViewById(R.id.toolbar_common);
        if (oToolbar != null)
        {
            setSupportActionBar(oToolbar);
            //работаем с ActionBar
            m_oActionBar = getSupportActionBar();
            if (m_oActionBar != null)
            {
                m_oActionBar.setTitle("");
                if (hasToolbarBackButton())
                {
                    m_oActionBar.setDisplayHomeAsUpEnabled(true); //добавляем кнопку "_back" для закрытия текущей активности
                    m_oActionBar.setDisplayShowHomeEnabled(true);
                }
            } else
            {
                Assert.False();
            }
        } else
        {
            Assert.False();
        }
    }

    /**
     * Stays null if the layout has no toolbar; that failure is only logged.
     */
    protected ActionBar m_oActionBar;

    protected abstract int getContentViewResourceID();
    protected abstract boolean hasToolbarBackButton();
}
