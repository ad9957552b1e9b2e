/*
 * Holds one list entry as a type code from the constants below, two title strings and an action
 * string; for switch entries sTitle2 also stores the checked state as "1" or "0".
 */
package com.am.ddplay;

class ListItem
{
	int
		nType = nTypeNone;
	
	String
		sTitle1 = "",
		sTitle2 = "",
		sAction = "";
	static
		final int
		nTypeNone = 0,
		nTypeCaveFile = 1,
		nTypeCavePage = 2,
		nTypeSwitch = 3,
		nTypeFooterHeader = 4,
		nTypeLastItem = 5;
	
	ListItem ( int nType, final String sTitle1, final String sTitle2, final String sAction )
	{
		this.nType = nType;
		this.sTitle1 = sTitle1;
		this.sTitle2 = sTitle2;
		this.sAction = sAction;
	}
	
	/**
	 * Only switch entries answer this; the result is true only when sTitle2 is exactly "1", so any
	 * other text reads as unchecked.
	 */
	boolean getChecked ()
	{
		if ( nTypeSwitch == nType )
		{
			if ( null != sTitle2 )
				return sTitle2.equals( "1" );
			else
				Assert.False();
		}
		else
			Assert.False();
		return false;
	}
	
	void setChecked ( boolean bChecked )
	{
		if ( nTypeSwitch == nType )
		{
			sTitle2 = bChecked ? "1" : "0";
		}
		else
			Assert.False();
	}
	
}
