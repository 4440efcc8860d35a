/*
 * Abstract activity base that installs a crash handler, picks the toolbar view, and helps with the
 * home button and the title. onCreate wraps the current default uncaught exception handler in a
 * CrashHandler and finds the toolbar by the subclass's id or by the default id. setToolbarTitle
 * and hideToolbarTitle switch between the text title and the title icon. Both end by recoloring
 * the toolbar from the account region or the saved branch region, through applyToolbarColor,
 * resolveColor and applyToolbarStyle.
 */
package com.es.CEdev.fragments3;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.es.Baker.R;
import com.es.CEdev.enums.BusinessUnit;
import com.es.CEdev.logging.CrashHandler;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.thirdparty.Region;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

public abstract class ToolbarActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private Context appContext;

    protected abstract int getToolbarResId();
    protected abstract void initToolbar(Toolbar toolbar);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Each onCreate wraps whatever handler is current at that moment, so every activity
        // creation adds another CrashHandler around the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        appContext = getApplicationContext();

        // A return value of 1 or less, such as 0, selects the view with id default_toolbar.
        if (getToolbarResId() > 1)
        {
            toolbar = (Toolbar) findViewById(getToolbarResId());
        }
        else
        {
            toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        }
    }

    /**
     * Needs a support action bar to be set; getSupportActionBar returns null otherwise, and these
     * calls throw NullPointerException.
     */
    protected void enableHomeAsUp()
    {
        this.getSupportActionBar().setHomeAsUpIndicator(AppUtils.selectByApiLevel(R.drawable.chevron_back, R.drawable.chevron_left_grey));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    protected void disableHomeAsUp()
    {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Shows the text title and hides the title icon, and hideToolbarTitle does the reverse; any
     * view missing from the layout is skipped.
     */
    protected void setToolbarTitle(String title)
    {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        ImageView toolbarTitleIcon = (ImageView) findViewById(R.id.toolbar_title_icon);

        if (toolbarTitle != null)
        {
            toolbarTitle.setTypeface(RobotoTypefaces.getRegular(this));
            toolbarTitle.setText(title);
            toolbarTitle.setVisibility(View.VISIBLE);
        }

        if (toolbarTitleIcon != null)
        {
            toolbarTitleIcon.setVisibility(View.GONE);
        }

        applyToolbarColor();
    }

    protected void hideToolbarTitle()
    {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        ImageView toolbarTitleIcon = (ImageView) findViewById(R.id.toolbar_title_icon);

        if (toolbarTitle != null)
        {
            toolbarTitle.setText("");
            toolbarTitle.setVisibility(View.GONE);
        }

        if (toolbarTitleIcon != null)
        {
            toolbarTitleIcon.setVisibility(View.VISIBLE);
        }

        applyToolbarColor();
    }

    /**
     * Only inside the business unit check does this pick a region code and restyle the toolbar;
     * otherwise it returns null and changes nothing. Both title methods discard the returned
     * value.
     */
    protected Integer applyToolbarColor()
    {
        String regionCode = null;

        if( AppConfig.businessUnit.equalsIgnoreCase(BusinessUnit.CE.toString()) || "BK".equalsIgnoreCase(BusinessUnit.HM.toString()) ) {
            Region accountRegion = AppServiceLocator.getInstance().getSessionManager().getAccountRegion(appContext);
            Branch selectedBranch = AppServiceLocator.getInstance().getCartService(appContext).getSavedBranchModel();

            // the account region wins over the region of the selected branch
            if( accountRegion != null && accountRegion.regionCode != null && !accountRegion.regionCode.isEmpty() )
            {
                regionCode = accountRegion.regionCode;
            }
            else if( selectedBranch != null && selectedBranch.regionCode != null && !selectedBranch.regionCode.isEmpty() )
            {
                regionCode = selectedBranch.regionCode;
            }

            // With neither region set, regionCode stays null and resolveColor applies no style, so
            // the toolbar keeps its current look.
            return resolveColor(regionCode);
        }

        return null;
    }

    private Integer resolveColor(String regionCode)
    {
        // The returned id does not depend on the region: it is homans_background unless the last
        // check below matches. It is a color resource id, not a color value.
        int toolbarColor = R.color.homans_background;

        if (regionCode != null && !regionCode.isEmpty())
        {
            // NAT matches in any case, such as nat, and gets the CE background and icon.
            if( regionCode.equalsIgnoreCase("NAT") )
            {
                applyToolbarStyle(R.color.ce_background, R.drawable.bu_toolbar_icon_ce);
            }
            else if( "BK".equals(BusinessUnit.CE.toString()) )
            {
                applyToolbarStyle(R.color.ce_background, R.drawable.bu_toolbar_icon_ce);
            }
            else
            {
                applyToolbarStyle(R.color.homans_background, R.drawable.bu_toolbar_icon_homans);
            }
        }

        if( "BK".equals(BusinessUnit.CE.toString()) )
        {
            toolbarColor = R.color.ce_background;
        }

        return toolbarColor;
    }

    private void applyToolbarStyle( int toolbarColor, int drawable )
    {
        // Both views are looked up by fixed ids and skipped if absent. The toolbar recolored is
        // always default_toolbar, even when getToolbarResId chose a different toolbar.
        ImageView toolbarTitleIcon = (ImageView) findViewById(R.id.toolbar_title_icon);

        if ( toolbarTitleIcon != null )
        {
            toolbarTitleIcon.setImageResource(drawable);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.default_toolbar);

        if ( toolbar != null )
        {
            // getColor turns the resource id into the actual color value here.
            toolbar.setBackgroundColor(getResources().getColor(toolbarColor));
        }
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }
}
