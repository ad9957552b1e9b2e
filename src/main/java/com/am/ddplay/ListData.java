package com.am.ddplay;

import java.util.ArrayList;

/**
 * The type codes used here are read by ListDataAdapter: 1 file, 2 page, 3 switch, 4 footer and
 * header, 5 last item.
 */
class ListData extends ArrayList<ListItem>
{
   void addCaveFile(String p_sTitle, String p_sAction)
   {
   add(new ListItem(1, p_sTitle, "", p_sAction)); // File
   }

   void addCavePage(String p_sTitle, String p_sAction)
   {
   add(new ListItem(2, p_sTitle, "", p_sAction)); // Page
   }

   void addSwitch(String p_sTitle, String p_sAction, boolean p_bChecked)
   {
   final ListItem oListItem = new ListItem(3, p_sTitle, "", p_sAction); // Switch

   oListItem.setChecked(p_bChecked);

   add(oListItem);
   }

   void addFooterHeader(String p_sFooter, String p_sHeader)
   {
   // Footer text goes to sTitle1 and header text to sTitle2.
   add(new ListItem(4, p_sFooter, p_sHeader, "" )); // Footer and header
   }

   void addLastItem(                     )
   {
   add(new ListItem(5,             "",             "",   "")); // Last item
   }

   public ListItem getListItem(int nPosition)
   {
   // Positions past the end give null.
   return nPosition < this.size() ? get(nPosition) : null;
   }
}
