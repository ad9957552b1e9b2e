/*
 * Shows a settings list whose rows are switches bound to flags on the shared PlayContext
 * singleton. The nested adapter builds the rows from the current flag values and tags each switch
 * with one of the SwitchId keys. A tap flips the matching flag in memory, and onPause passes the
 * flags to applyGameSettings(true) whenever the screen is left.
 */
package com.am.ddplay;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

public class SettingsActivity extends AppCommonActivity implements AdapterView.OnItemClickListener
{
	private ListView m_oListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        m_oActionBar.setTitle("Settings");
		
        Assert.Check(m_oListView = findViewById(R.id.settings_listView));
		SettingsAdapter oSettingsAdapter = new SettingsAdapter(this);
		m_oListView.setAdapter(oSettingsAdapter);
		m_oListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Diagnostic.here();
		
        // Сохранить настройки
        PlayContext oPlayContext = PlayContext.getInstance();
        // Runs on every pause, not only on back navigation, so flags toggled in onItemClick are
        // applied even if the user leaves another way.
        oPlayContext.applyGameSettings(true);
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
	    onBackPressed();
	    return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> oParent, View oView, int nPosition, long lID)
	{
		// Each guard returns right after its assertion, so a click on a non-switch row, or on a
		// row without its Switch view, changes nothing.
		if (oParent != m_oListView) { Assert.False(); return; }
		
		Object oItem = m_oListView.getAdapter().getItem(nPosition);
		if (! (oItem instanceof ListItem)) { Assert.False(); return; }
		ListItem oListItem = (ListItem) oItem;
		if (oListItem.nType != ListItem.nTypeSwitch) { Assert.False(); return; }
		
		Switch oSwitch = null;
		View oList_Switch = oView.findViewById(R.id.listitem_swSwitch);        
		if (oList_Switch != null)
		{
			if (oList_Switch instanceof Switch) oSwitch = (Switch) oList_Switch;
			else { Assert.False(); return; }
		}
		else { Assert.False(); return; }
		
		PlayContext oPlayContext = PlayContext.getInstance();
		
		// The new value comes from the row's visible Switch, not from PlayContext: a checked
		// switch gives false, so one tap turns an on flag off and an off flag on.
		boolean bValue = !oSwitch.isChecked();
		// sAction holds the key passed to addSwitch in SettingsAdapter. The flag, the Switch and
		// the ListItem are all set so the adapter's stored item matches what is shown.
		if (SwitchId_IsSafeImpactOn.equals(oListItem.sAction))
		{
			oPlayContext.bIsSafeImpactOn = bValue;
			oSwitch.setChecked(bValue);
			oListItem.setChecked(bValue);
		}
		else if (SwitchId_IsSafeFlyTouch.equals(oListItem.sAction))
		{
			oPlayContext.bIsSafeFlyTouch = bValue;
			oSwitch.setChecked(bValue);
			oListItem.setChecked(bValue);
		}
		else if (SwitchId_PushImmediatly.equals(oListItem.sAction))
		{
			oPlayContext.bPushImmediatly = bValue;
			oSwitch.setChecked(bValue);
			oListItem.setChecked(bValue);
		}
		else Assert.False();
	}

	@Override
	protected int getContentViewResourceID()
	{
		return R.layout.activity_settings;
	}

	@Override
	protected boolean hasToolbarBackButton() { return true; }
	
    /**
     * These keys link the adapter rows to onItemClick, so a new switch needs its key handled in
     * both places.
     */
    private static final String SwitchId_IsSafeImpactOn = "SwitchId.IsSafeImpactOn";
    private static final String SwitchId_IsSafeFlyTouch = "SwitchId.IsSafeFlyTouch";
    private static final String SwitchId_PushImmediatly = "SwitchId.PushImmediatly";

	static class SettingsAdapter extends ListDataAdapter
	{
		SettingsAdapter(Context oContext)
		{
			super(oContext);
			
	        // Switch states are read from PlayContext once, when the adapter is built in onCreate.
	        PlayContext oPlayContext = PlayContext.getInstance();
			m_aListData.addFooterHeader("", "IN-GAME SETTINGS");
			m_aListData.addSwitch("Safe boulders and diamonds drop on", SwitchId_IsSafeImpactOn, oPlayContext.bIsSafeImpactOn);
			m_aListData.addSwitch("Safe touch to fireflies and butterflies", SwitchId_IsSafeFlyTouch, oPlayContext.bIsSafeFlyTouch);
			m_aListData.addSwitch("Push boulder immediately", SwitchId_PushImmediatly, oPlayContext.bPushImmediatly);
			m_aListData.addFooterHeader("These tricks can help you pass hard to play levels", "");
			m_aListData.addLastItem();
		}
	}
}
