/*
 * Holds the rows of a cave config list, with one add method per row type; each builds a ListItem
 * of that type with the unused text fields left empty. getListItem returns null for an index at or
 * past the end instead of throwing.
 */
package com.am.ddplay;

import java.util.ArrayList;

class ListData extends ArrayList<ListItem>
{
   void addCaveFile(String p_sTitle, String p_sAction)
   {
   add(new ListItem(ListItem.nTypeCaveFile, p_sTitle, "", p_sAction));
   }

   void addCavePage(String p_sTitle, String p_sAction)
   {
   add(new ListItem(ListItem.nTypeCavePage, p_sTitle, "", p_sAction));
   }

   void addSwitch(String p_sTitle, String p_sAction, boolean p_bChecked)
   {
   final ListItem oListItem = new ListItem(ListItem.nTypeSwitch, p_sTitle, "", p_sAction);

   oListItem.setChecked(p_bChecked);

   add(oListItem);
   }

   void addFooterHeader(String p_sFooter, String p_sHeader)
   {
   // The footer goes in the first text field and the header in the second, the order in which
   // ListDataAdapter reads them.
   add(new ListItem(ListItem.nTypeFooterHeader, p_sFooter, p_sHeader, "" ));
   }

   void addLastItem(                     )
   {
   add(new ListItem(ListItem.nTypeLastItem, "", "", ""));
   }

   public ListItem getListItem(int nPosition)
   {
   return nPosition < this.size() ? get(nPosition) : null;
   }
}
