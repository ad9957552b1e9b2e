/*
 * Lists one page of the cave menu built by CaveConfigHelper, looked up by the page title passed in
 * the intent. Tapping a cave file opens the preview screen for that cave. Tapping a page link
 * opens another instance of this screen for that page. Both are started with the play request
 * code. An OK result is handed back up and this screen finishes, so a cave chosen several pages
 * deep returns through every selection screen to whatever started the first one.
 */
package com.am.ddplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

public class CaveSelectionActivity extends AppCommonActivity implements AdapterView.OnItemClickListener
{
    @Override //implements AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> oParent, View oView, int nPos, long lnId)
    {
        if (oParent == m_oListView)
        {
            Adapter oAdapter = m_oListView.getAdapter();
            // The adapter also holds header, footer and last rows; only ListItem rows act, and
            // other rows are logged.
            Object oObject = oAdapter.getItem(nPos);
            if (oObject instanceof ListItem)
            {
                ListItem oItem = (ListItem)oObject;
                switch (oItem.nType)
                {
                    case ListItem.nTypeCaveFile:
                    {
                        // The file must be known to PlayContext.File. The Cave handed to the
                        // preview carries its path and its title.
                        if (PlayContext.File.hasFile(oItem.sAction))
                        {
                            Intent oIntent = new Intent(
                                this, CavePreviewActivity.class);
                            PlayContext.Cave oCave = new PlayContext.
                                Cave(oItem.sAction, oItem.sTitle1, 0, 0);
                            oIntent.putExtra(CavePreviewActivity.sKeyParcelCave, oCave);
                            startActivityForResult(oIntent, MainActivity.nRequestCodePlay);
                        } else
                        {
                            Assert.False();
                        }
                        break;
                    }
                    case ListItem.nTypeCavePage:
                    {
                        PlayContext oContext = PlayContext.getInstance();
                        // Looked up here so that a link to a page missing from the config logs
                        // instead of opening an empty screen.
                        CaveConfigHelper.Page pPage = oContext.getCaveConfigPage(oItem.sAction);
                        if (pPage != null)
                        {
                            Intent oIntent = new Intent(
                                this, CaveSelectionActivity.class);
                            // The new screen receives only the page title and looks the page up
                            // again in its onCreate.
                            oIntent.putExtra(sKeyPageTitle, pPage.sTitle);
                            startActivityForResult(oIntent, MainActivity.nRequestCodePlay);
                        } else
                        {
                            Assert.False();
                        }
                        break;
                    }
                    default:
                    {
                        Assert.False();
                    }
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

    @Override //enables usage of up-button
    public boolean onSupportNavigateUp()
    {
        // The up arrow acts as back. No result is set, so the parent screen sees a cancel and
        // stays open.
        onBackPressed();
        return true;
    }

    /**
     * Builds the rows from a page. Each section header is added together with the previous
     * section's footer. Sections A and B give: ("", A header), A's rows, (A footer, B header), B's
     * rows, (B footer, ""), then the last row.
     */
    public static class CaveSelectionAdapter extends ListDataAdapter
    {
        /* package */ CaveSelectionAdapter(Context oContext, CaveConfigHelper.Page pPage)
        {
            super(oContext);
            if (pPage != null)
            {
                String sFooterLast = "";  //добавление заголовков (секций)
                for (CaveConfigHelper.Section oSection: pPage.aSection)
                {
                    m_aListData.addFooterHeader(sFooterLast, oSection.sHeader);
                    for (CaveConfigHelper.Action oAction: oSection.aAction)
                    {
                        // File actions and page links become different row kinds, which
                        // onItemClick tells apart by nType.
                        switch (oAction.nAction)
                        {
                            case CaveConfigHelper.Action.nActionFile:
                            {
                                m_aListData.addCaveFile(oAction.sTitle, oAction.sAction);
                                break;
                            }
                            case CaveConfigHelper.Action.nActionPage:
                            {
                                m_aListData.addCavePage(oAction.sTitle, oAction.sAction);
                                break;
                            }
                            default:
                            {
                                Assert.False();
                            }
                        }
                    }
                    sFooterLast = oSection.sFooter;
                }
                m_aListData.addFooterHeader(sFooterLast, ""); //just last footer
                m_aListData.addLastItem();
            } else
            {
                // A null page is logged and no rows are added.
                Assert.False();
            }
        }
    }

    @Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent oCaveData)
    {
        // A cancelled child leaves this screen open for another choice.
        if (RESULT_OK == nResultCode)
        {
            if (MainActivity.nRequestCodePlay == nRequestCode)
            {
                Assert.Check(oCaveData);
                // Passes the child's intent on unchanged, so the chosen cave reaches the first
                // caller however deep the chain was.
                setResult(RESULT_OK, oCaveData);
                finish();
            } else
            {
                Assert.False();
            }
        }
        super.onActivityResult(nRequestCode, nResultCode, oCaveData);
    }

    @Override
    protected int getContentViewResourceID()
    {
        return R.layout.activity_cave_selection;
    }

    @Override
    protected boolean hasToolbarBackButton()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle oInstanceState)
    {
        super.onCreate(oInstanceState);
        // The starter must put the page title under sKeyPageTitle in the intent's extras.
        String sPageTitle = getIntent().getExtras().getString(sKeyPageTitle);
        // m_oActionBar was set by the base onCreate just above.
        m_oActionBar.setTitle(sPageTitle);

        Assert.Check(m_oListView =
            findViewById(R.id.cave_selection_listView));

        PlayContext oPlayContext = PlayContext.getInstance();
        // A title missing from the config gives a null page, and the list stays empty.
        CaveConfigHelper.Page pPage = oPlayContext.getCaveConfigPage(sPageTitle);
        CaveSelectionAdapter oAdapter = new CaveSelectionAdapter(this, pPage);
        m_oListView.setAdapter(oAdapter);
        m_oListView.setOnItemClickListener(this);
    }

    private ListView m_oListView;

    /* package */ final static String sKeyPageTitle = "page::title";
}
