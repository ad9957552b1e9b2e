/*
 * Turns a JSON cave menu into a tree of Root, Page, Section and Action objects. A root lists pages
 * under "root::list" and names the start page in "root::page". A page has a title and sections
 * under "page::items". A section has header and footer text and actions under "section::items". An
 * action either links to another page by that page's title or names a cave file. Each level drops
 * any child that comes out empty and logs an assertion, so a built tree holds only pages with
 * sections and sections with actions.
 */
package com.am.ddplay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/* package */ class CaveConfigHelper
{
    /* package */ static class Action
    {
        /* package */ static final int nActionNone = 0;
        /* package */ static final int nActionFile = 1;
        /* package */ static final int nActionPage = 2;

        /**
         * One of the three kinds above. It stays nActionNone when the JSON gives neither a page
         * link nor a usable file.
         */
        int nAction = nActionNone;
        String sAction = new String();
        String sTitle = new String();

        boolean isEmpty()
        {
            // An empty action is dropped by its parent section.
            return (nAction == nActionNone) || (sAction.isEmpty());
        }

        Action(JSONObject pConfig)
        {
            if (pConfig != null)
            {
                // optString gives "" for a missing key, so the empty checks below also cover
                // absent keys.
                String sPage = pConfig.optString(sPageTitle);
                String sFile = pConfig.optString(sFileTitle);
                String sPath = pConfig.optString(sFilePath);
                // A page link wins when both a page title and a file path are present; the page
                // title then serves as both target and label.
                if (!sPage.isEmpty())
                {
                    nAction = nActionPage;
                    sAction = sPage;
                    sTitle = sPage;
                } else
                if (!sPath.isEmpty())
                {
                    // A file action is kept only when PlayContext.File.loadFile accepts the path;
                    // otherwise the action stays empty.
                    if (PlayContext.File.loadFile(sPath))
                    {
                        nAction = nActionFile;
                        sAction = sPath;
                        sTitle = sFile;
                        // Without a "file::title", the path itself becomes the label.
                        if (sFile.isEmpty())
                        {
                            Assert.False();
                            sTitle = sAction;
                        }
                    } else
                    {
                        Assert.False();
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
    }

    /* package */ static class Section
    {
        String sHeader = new String();
        String sFooter = new String();
        ArrayList<Action> aAction = new ArrayList<>();

        boolean isEmpty()
        {
            return aAction.isEmpty();
        }

        Section(JSONObject pConfig)
        {
            if (pConfig != null)
            {
                sHeader = pConfig.optString(sSectionHeader);
                sFooter = pConfig.optString(sSectionFooter);
                // optJSONArray returns null for a missing key or a value that is no array: the
                // section then has no actions. The same holds for "page::items" and "root::list".
                JSONArray pConfigList = pConfig.optJSONArray(sSectionItems);
                for (int nIndex = 0; (pConfigList != null) && (nIndex < pConfigList.length()); nIndex++)
                {
                    // optJSONObject yields null for an entry that is not an object; the Action
                    // constructor logs it and leaves it empty, so it is dropped here.
                    Action pAction = new Action(pConfigList.optJSONObject(nIndex));
                    if (!pAction.isEmpty())
                    {
                        aAction.add(pAction);
                    } else
                    {
                        Assert.False();
                    }
                }
            } else
            {
                Assert.False();
            }
        }
    }

    /* package */ static class Page
    {
        String sTitle = new String();
        ArrayList<Section> aSection = new ArrayList<>();

        boolean isEmpty()
        {
            return aSection.isEmpty();
        }

        Page(JSONObject pConfig)
        {
            if (pConfig != null)
            {
                // This is the same key an action uses for a page link, so an action reaches a page
                // by matching this title.
                sTitle = pConfig.optString(sPageTitle);
                JSONArray pConfigList = pConfig.optJSONArray(sPageItems);
                for (int nIndex = 0; (pConfigList != null) && (nIndex < pConfigList.length()); nIndex++)
                {
                    Section pSection = new Section(pConfigList.optJSONObject(nIndex));
                    if (!pSection.isEmpty())
                    {
                        aSection.add(pSection);
                    } else
                    {
                        Assert.False();
                    }
                }
            } else
            {
                Assert.False();
            }
        }
    }

    /* package */ static class Root
    {
        ArrayList<Page> aPageList = new ArrayList<>();
        Page oRootPage = null;

        boolean isEmpty()
        {
            // A root whose pages contain none titled as "root::page" also counts as empty.
            return aPageList.isEmpty() || (oRootPage == null);
        }

        Root(JSONObject pConfig)
        {
            if (pConfig != null)
            {
                String sRootTitle = pConfig.optString(sRootPage);
                JSONArray pConfigList = pConfig.optJSONArray(sRootList);
                for (int nIndex = 0; (pConfigList != null) && (nIndex < pConfigList.length()); nIndex++)
                {
                    Page pPage = new Page(pConfigList.optJSONObject(nIndex));
                    if (!pPage.isEmpty())
                    {
                        aPageList.add(pPage);
                        // The first kept page whose title equals "root::page" becomes the start
                        // page. A later page with the same title stays in the list and is only
                        // logged.
                        if (sRootTitle.equals(pPage.sTitle))
                        {
                            if (oRootPage == null)
                            {
                                oRootPage = pPage;
                            } else
                            {
                                Assert.False();
                            }
                        }
                    } else
                    {
                        Assert.False();
                    }
                }
            } else
            {
                Assert.False();
            }
        }
    }

    private final static String sRootPage = "root::page";
    private final static String sRootList = "root::list";
    private final static String sPageTitle = "page::title";
    private final static String sPageItems = "page::items";
    private final static String sSectionHeader = "section::header";
    private final static String sSectionFooter = "section::footer";
    private final static String sSectionItems = "section::items";
    private final static String sFilePath = "file::path";
    private final static String sFileTitle = "file::title";
}
